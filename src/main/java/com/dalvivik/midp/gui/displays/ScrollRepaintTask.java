/*
 * Timer task that asks an ItemMenuCanvas to repaint one rectangle, used to step a selected label
 * that is too wide. run cancels the timer it was built with, so it fires once; the paint that
 * follows schedules the next task on a fresh timer.
 */
package com.dalvivik.midp.gui.displays;

import java.util.Timer;
import java.util.TimerTask;

public final class ScrollRepaintTask extends TimerTask {

    protected int regionX;
    protected int regionY;
    protected int regionWidth;
    protected int regionHeight;
    private final ItemMenuCanvas parent;
    // the timer the parent made for this task; a later paint makes its own
    private final Timer timer;

    public ScrollRepaintTask(final ItemMenuCanvas parent, final int regionX, final int regionY, final int regionWidth, final int regionHeight) {
        this.parent = parent;
        this.timer = parent.scrollTimer;
        this.regionX = regionX;
        this.regionY = regionY;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;
    }

    public final void run() {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (IllegalStateException e) {
                // Ignore.
            }
        }

        parent.repaint(regionX, regionY, regionWidth, regionHeight);
    }
}
