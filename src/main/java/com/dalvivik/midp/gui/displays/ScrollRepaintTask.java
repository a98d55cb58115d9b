package com.dalvivik.midp.gui.displays;

import java.util.TimerTask;

public final class ScrollRepaintTask extends TimerTask {

    protected int regionX;
    protected int regionY;
    protected int regionWidth;
    protected int regionHeight;
    private final ItemMenuCanvas parent;

    public ScrollRepaintTask(final ItemMenuCanvas parent, final int regionX, final int regionY, final int regionWidth, final int regionHeight) {
        this.parent = parent;
        this.regionX = regionX;
        this.regionY = regionY;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;
    }

    public final void run() {
        if (parent.scrollTimer != null) {
            try {
                parent.scrollTimer.cancel();
            } catch (IllegalStateException e) {
                // Ignore.
            }

            parent.scrollTimer = null;
        }

        parent.repaint(regionX, regionY, regionWidth, regionHeight);
    }
}
