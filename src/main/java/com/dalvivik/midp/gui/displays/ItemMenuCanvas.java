/*
 * Draws a vertical menu of text items below an optional bar, and moves the selection with the up
 * and down keys. paint lays the items out in one of two ways: downwards from firstVisible, or,
 * when fromTop is false, upwards from firstVisible at the bottom edge. It switches between the two
 * and repaints whenever the selected item would not fit. A key press changes selectedIndex and the
 * items' selected flags, then restarts a timer that shows and later hides the selected item's
 * tooltip. While the selected text is wider than the screen, each paint schedules a
 * ScrollRepaintTask whose partial repaint steps that text along.
 */
package com.dalvivik.midp.gui.displays;

import com.dalvivik.midp.gui.bars.Bar;
import com.dalvivik.midp.gui.bars.TextBar;
import com.dalvivik.midp.gui.items.TextItem;
import com.dalvivik.midp.gui.tooltip.Tooltip;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemMenuCanvas extends Canvas {

    protected Bar bar;
    protected TextItem[] items;
    protected int backgroundColor;
    protected Image backgroundImage;
    /**
     * Index into items of the highlighted entry, or -1 when there are no items; the item at this
     * index is the one whose selected flag is set.
     */
    protected int selectedIndex;
    /**
     * With fromTop true, the index of the item drawn as the top row; with fromTop false, the index
     * of the item drawn lowest, sitting on the bottom edge.
     */
    protected int firstVisible;
    /**
     * Chooses the layout direction that paint uses; both paint and keyPressed change it.
     */
    protected boolean fromTop;
    protected Image moreBelowIcon;
    protected Image moreAboveIcon;
    /**
     * Set by the tooltip task and cleared by each move; paint draws the tooltip only while it is
     * true.
     */
    protected boolean tooltipShown;
    protected Timer tooltipTimer;
    protected TimerTask tooltipTask;
    protected int screenId;
    /**
     * Package-private because ScrollRepaintTask reads it in its constructor, so the new Timer must
     * be stored here before the task is built.
     */
    Timer scrollTimer;
    private TimerTask scrollTask;

    public ItemMenuCanvas() {
        this(null, null, 0xffffff, null);
    }

    /**
     * Marks the first item selected, so a non-empty menu opens with item 0 highlighted at the top;
     * with null or empty items, selectedIndex is -1 and getSelectedItem returns null.
     */
    public ItemMenuCanvas(final TextBar bar, final TextItem[] items, final int backgroundColor, final Image backgroundImage) {
        this.bar = bar;
        this.items = items;
        this.backgroundColor = backgroundColor;
        this.backgroundImage = backgroundImage;

        selectedIndex = 0;
        if (items == null || items.length == 0) {
            selectedIndex = -1;
        } else {
            items[selectedIndex].setSelected(true);
        }

        firstVisible = 0;
        fromTop = true;
    }

    protected void paint(final Graphics g) {

        int y = g.getTranslateY();
        final int width = getWidth();
        final int height = getHeight();

        final TextItem selectedItem = getSelectedItem();

        // A repaint whose clip starts below the top edge is handled as the scroll task's request
        // for the selected row only. Just the background image and the selected item are redrawn,
        // then the next scroll step is scheduled, skipping the full layout.
        if (g.getClipY() > 0) {
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            if (selectedItem != null) {
                selectedItem.draw(g);

                // Drawing advances the item's scroll offset, so while the text is still too wide
                // another step is scheduled 750 ms later, replacing any pending one.
                if (selectedItem.getTextWidth() > width) {
                    if (scrollTimer != null) {
                        scrollTimer.cancel();
                    }

                    // Stored before the task is constructed, because ScrollRepaintTask takes its
                    // timer from this field.
                    scrollTimer = new Timer();

                    if (scrollTask != null) {
                        scrollTask.cancel();
                    }

                    scrollTask = new ScrollRepaintTask(this, 0, g.getClipY(), width, selectedItem.getHeight());

                    scrollTimer.schedule(scrollTask, 750, 750);
                }
            }

            return;
        }

        // Full repaint: clear to the background colour, then draw the bar, the items, the arrows
        // and the tooltip, and finally restart scrolling.
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);

        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        if (bar != null) {
            // top bar
            final int barHeight = bar.getHeight();
            g.setClip(0, y, width, barHeight);

            bar.paint(g);
            // One pixel gap below the bar; y now marks the top of the item area.
            y += barHeight + 1;
        }

        // top of the item area, below the bar
        final int top = y;

        boolean selectedItemReached = false;

        if (items != null && items.length > 0) {
            // Both stay -1 until the selected item is drawn; the tooltip and the scroll region are
            // placed relative to it.
            int tooltipY = -1;
            int scrollingY = -1;

            if (fromTop) {
                int index;
                // Each item takes its height plus a 2 pixel gap, and the loop stops at the first
                // item whose top lies below height.
                for (index = firstVisible; index < items.length; index++) {
                    if (y <= height) {
                        if (items[index] == null) {
                            continue;
                        }

                        final int itemHeight = items[index].getHeight();
                        // Items draw relative to the clip rectangle, so the clip is what tells
                        // each item where it sits.
                        g.setClip(0, y, width, itemHeight);

                        items[index].draw(g);

                        if (index == selectedIndex) {
                            // The selected item would be cut off at the bottom, for example at y
                            // 150 with height 20 reaching 170 on a 160 pixel screen. The layout
                            // switches to bottom-up anchored on it and repaints, so it becomes the
                            // lowest, fully visible row.
                            if ((y + itemHeight) > height) {
                                firstVisible = selectedIndex;
                                fromTop = false;

                                repaint();
                                break;
                            } else {
                                tooltipY = y + itemHeight;
                                scrollingY = y;
                            }
                        }

                        y += itemHeight + 2;
                    } else {
                        if (moreBelowIcon != null) {
                            g.setClip(0, top, width, height);
                            g.drawImage(moreBelowIcon, width - 4, height - 4, Graphics.RIGHT | Graphics.BOTTOM);
                        }

                        // Space ran out before the selected item was reached, so it lies off the
                        // bottom; the same switch to bottom-up puts it on the last row.
                        if (index <= selectedIndex) {
                            fromTop = false;
                            repaint();
                            firstVisible = selectedIndex;
                        }

                        break;
                    }
                }

                // Items before firstVisible are hidden above, so the up arrow goes in the top
                // right corner of the item area.
                if (firstVisible > 0 && moreAboveIcon != null) {
                    g.setClip(0, top, width, height);
                    g.drawImage(moreAboveIcon, width - 4, top + 4, Graphics.RIGHT | Graphics.TOP);
                }
            } else {
                // lay the items out upwards from the bottom, starting at firstVisible
                for (int index = firstVisible, bottom = height - 2; index >= 0; index--) {
                    if (items[index] == null) {
                        continue;
                    }

                    final int itemHeight = items[index].getHeight();

                    // The anchor item is drawn even if it is taller than the space; other items
                    // only while their top stays below top. For example, with top 20, bottom 60
                    // and an item 30 tall, 60 - 30 = 30 > 20, so it is drawn and bottom becomes
                    // 28.
                    if (index == firstVisible || (bottom - itemHeight) > top) {
                        g.setClip(0, bottom - itemHeight, width,
                                itemHeight);

                        items[index].draw(g);

                        if (index == selectedIndex) {
                            selectedItemReached = true;
                            // bottom is still the lower edge of the selected item here, because it
                            // moves up only after this.
                            tooltipY = bottom;
                            scrollingY = bottom;
                        }

                        bottom -= itemHeight + 2;

                        // Item 0 is drawn and the space left above it is more than its own height,
                        // so the list starts at the top; the layout switches back to top-down from
                        // item 0 and repaints.
                        if (index == 0 && (bottom - itemHeight + 2) > top) {

                            firstVisible = 0;
                            fromTop = true;

                            repaint();
                            break;
                        }
                    } else {
                        // The selected item was not among the rows that fit, so the layout
                        // switches to top-down with the selected item as the first row.
                        if (!selectedItemReached) {
                            fromTop = true;
                            firstVisible = selectedIndex;
                            repaint();
                        }

                        if (moreAboveIcon != null) {
                            g.setClip(0, top, width, height);
                            g.drawImage(moreAboveIcon, width - 4, top + 4, Graphics.RIGHT | Graphics.TOP);
                        }

                        break;
                    }
                }

                // Items after firstVisible lie below the bottom anchor, so the down arrow is
                // shown.
                if (firstVisible < items.length - 1 && moreBelowIcon != null) {
                    g.setClip(0, top, width, height);
                    g.drawImage(moreBelowIcon, width - 4, height - 4, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }

            // The tooltip's clip starts 5 pixels above the selected item's lower edge and 25
            // pixels in from the left, and runs to the bottom of the screen; the tooltip paints
            // into that clip.
            if (tooltipShown && tooltipY >= 0 && items[selectedIndex] != null) {
                final Tooltip tooltip = items[selectedIndex].getTooltip();

                if (tooltip != null) {
                    tooltipY -= 5;
                    g.setClip(25, tooltipY, width - 25, height - tooltipY);
                    tooltip.paint(g);
                }
            }

            // Any pending scroll step is dropped, and a new one is scheduled for the selected row
            // at scrollingY if its text is still wider than the screen.
            if (scrollTask != null) {
                scrollTask.cancel();
            }

            if (scrollTimer != null) {
                scrollTimer.cancel();
            }

            if (selectedItem != null && selectedItem.getTextWidth() > width) {
                scrollTimer = new Timer();
                scrollTask = new ScrollRepaintTask(this, 0, scrollingY, width, getSelectedItem().getHeight());
                scrollTimer.schedule(scrollTask, 750, 750);
            }
        }
    }

    /**
     * Returns null for no items, for -1 and for an index past the end; otherwise it returns the
     * stored element, which paint also allows to be null.
     */
    public final TextItem getSelectedItem() {
        if (items == null || selectedIndex == -1 || selectedIndex >= items.length) {
            return null;
        }

        return items[selectedIndex];
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    protected void keyPressed(final int keyCode) {
        // Stops the pending scroll step; the repaint after a move schedules a new one if the new
        // selection needs it.
        if (scrollTask != null) {
            scrollTask.cancel();
        }

        // no items, nothing selected: there is nothing to move to
        if (getSelectedItem() == null) {
            return;
        }

        // the arrow keys by their game action, whatever their key codes on this phone
        final int action = getGameAction(keyCode);
        // Other keys are matched by raw key code, so number keys 2 and 8 and the raw codes -1 and
        // -2 also move the selection.
        switch (action == UP || action == DOWN ? action : keyCode) {
            case UP:
            case KEY_NUM2:
            case -1:
                items[selectedIndex].setSelected(false);
                selectedIndex--;
                // Moving up from the first item wraps to the last one, shown anchored at the
                // bottom.
                if (selectedIndex < 0) {
                    selectedIndex = items.length - 1;
                    firstVisible = selectedIndex;
                    fromTop = false;
                } else if (fromTop) {
                    if (selectedIndex < firstVisible) {
                        firstVisible = selectedIndex;
                    }
                }
                items[selectedIndex].setSelected(true);
                repaint();

                // Each move hides the tooltip and restarts its timer. The task runs after 500 ms
                // and shows the tooltip; 4500 ms later it hides it and cancels its own timer, so
                // the tooltip appears once per move for about 4.5 seconds.
                tooltipShown = false;

                if (tooltipTimer != null) {
                    tooltipTimer.cancel();
                }

                tooltipTimer = new Timer();

                if (tooltipTask != null) {
                    tooltipTask.cancel();
                }

                tooltipTask = new TimerTask() {
                    // the timer made just above for this task; a later key press makes its own
                    private final Timer timer = tooltipTimer;

                    public final void run() {
                        if (tooltipShown) {
                            try {
                                timer.cancel();
                            } catch (IllegalStateException e) {
                                // Ignore, but at least we tried.
                            }

                            tooltipShown = false;
                        } else {
                            tooltipShown = true;
                        }

                        repaint();
                    }
                };

                tooltipTimer.schedule(tooltipTask, 500, 4500);
                break;
            case DOWN:
            case KEY_NUM8:
            case -2:
                items[selectedIndex].setSelected(false);
                selectedIndex++;
                // Moving down from the last item wraps to the first one, shown from the top.
                if (selectedIndex >= items.length) {
                    selectedIndex = 0;
                    firstVisible = 0;
                    fromTop = true;
                } else if (!fromTop) {
                    if (selectedIndex > firstVisible) {
                        firstVisible = selectedIndex;
                    }
                }

                items[selectedIndex].setSelected(true);
                repaint();

                tooltipShown = false;

                if (tooltipTimer != null) {
                    tooltipTimer.cancel();
                }

                tooltipTimer = new Timer();

                if (tooltipTask != null) {
                    tooltipTask.cancel();
                }

                tooltipTask = new TimerTask() {
                    // the timer made just above for this task; a later key press makes its own
                    private final Timer timer = tooltipTimer;

                    public final void run() {
                        if (tooltipShown) {
                            try {
                                timer.cancel();
                            } catch (IllegalStateException e) {
                                // Ignore, but at least we tried.
                            }

                            tooltipShown = false;
                        } else {
                            tooltipShown = true;
                        }

                        repaint();
                    }
                };

                tooltipTimer.schedule(tooltipTask, 500, 4500);
            // After scheduling, the DOWN case falls through to here and simply returns.
            default:
                return;
        }
    }

    public final void setMoreBelowIcon(final Image moreBelowIcon) {
        this.moreBelowIcon = moreBelowIcon;
    }

    public final void setMoreAboveIcon(final Image moreAboveIcon) {
        this.moreAboveIcon = moreAboveIcon;
    }

    public final int getScreenId() {
        return screenId;
    }

    public final void setScreenId(final int screenId) {
        this.screenId = screenId;
    }
}
