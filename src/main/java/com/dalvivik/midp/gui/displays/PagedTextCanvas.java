/*
 * Shows a long text one screen at a time, scrolling by wrapped lines: page is the number of
 * wrapped lines skipped from the top. paint splits the text on newlines and spaces, and wraps each
 * line to the number of space widths that fit in the clip width. It then draws the lines from page
 * onward under an optional title bar, and records in hasMore whether drawing reached the bottom.
 * keyPressed uses hasMore and page to move one line down or up and repaint, and setText goes back
 * to the first line.
 */
package com.dalvivik.midp.gui.displays;

import com.dalvivik.midp.gui.bars.TextBar;
import com.dalvivik.string.StringSplitter;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedTextCanvas extends Canvas {

    protected final static Font textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected Image background;
    protected String text;
    protected TextBar titleBar;
    protected int page;
    protected boolean hasMore;
    protected Image nextIcon;
    protected Image prevIcon;

    public PagedTextCanvas(final int screenId, final Image background, final TextBar titleBar) {
        this.background = background;
        this.titleBar = titleBar;
    }

    protected final void paint(final Graphics g) {
        // Sizes come from the clip rectangle, so the layout fills whatever area is being
        // repainted.
        final int width = g.getClipWidth();
        final int height = g.getClipHeight();

        g.setColor(0xffffff);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        int y = g.getClipY();

        if (titleBar != null) {
            // title bar
            final int titleBarHeight = titleBar.getHeight();
            g.setClip(0, y, width, titleBarHeight);

            titleBar.paint(g);

            y += (titleBarHeight + 1);

            g.setClip(0, y, width, height - titleBarHeight - 1);
        }

        final int textStartY = y;



        g.setColor(0x000000);
        g.setFont(textFont);
        final int space_width = textFont.charWidth(' ');
        final int line_height = textFont.getHeight();
        // Widths are counted in characters, which works because the font is monospaced; for
        // example, a 176 pixel width with 5 pixel characters gives 35 characters per line.
        final int max_chars = width / space_width;

        final String[] lines = StringSplitter.split(text, "\n");
        final String[][] words = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            words[i] = StringSplitter.split(lines[i], " ");
        }

        final String[][] wrapped = new String[words.length][];
        for (int i = 0; i < words.length; i++) {
            wrapped[i] = wrapLines(words[i], max_chars);
        }

        // the first "page" wrapped lines are skipped
        int iteration = 0;
        // iteration counts every wrapped line across all paragraphs; lines below page are counted
        // but not drawn, and drawing stops once y reaches height.
        for (int i = 0; i < wrapped.length && y < height; i++) {
            for (int j = 0; j < wrapped[i].length && y < height; j++) {
                if (page <= iteration) {
                    g.drawString(wrapped[i][j], 0, y, Graphics.LEFT | Graphics.TOP);
                    y += line_height;
                }

                iteration++;
            }
        }

        if (page > 0 && prevIcon != null) {
            g.setClip(0, textStartY, width, height);
            g.drawImage(prevIcon, width - 4, textStartY + 4, Graphics.RIGHT | Graphics.TOP);
        }


        hasMore = false;
        // Reaching the bottom edge is taken to mean there is more text below, which enables the
        // next downward step.
        if (y >= height) {
            hasMore = true;

            if (nextIcon != null) {
                g.setClip(0, textStartY, width, height);
                g.drawImage(nextIcon, width - 4, height - 4, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }

    // Joins the words into lines of at most max_chars characters.
    private static String[] wrapLines(final String[] words, final int max_chars) {
        final Vector vec = new Vector();
        for (int i = 0; i < words.length; i++) {
            String line = words[i];
            // Greedy: each line starts with the next word and takes the following words while the
            // joined length stays within max_chars, and i skips each word taken. A word longer
            // than max_chars gets a line of its own, unbroken. For example, ab, cd, efg with a
            // limit of 5 give "ab cd" (length 5) and "efg".
            for (int j = i + 1; j < words.length; j++) {
                final String joined = line + " " + words[j];
                if (joined.length() > max_chars) {
                    break;
                }
                line = joined;
                i++;
            }
            vec.addElement(line);
        }
        final String[] ret = new String[vec.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (String) vec.elementAt(i);
        }
        return ret;
    }

    public final void setText(final String text) {
        this.text = text;
        // Back to the first line, since the old offset may lie past the end of the new text.
        page = 0;
    }

    protected final void keyPressed(final int keyCode) {
        // the arrow keys by their game action, whatever their key codes on this phone
        final int action = getGameAction(keyCode);
        switch (action == UP || action == DOWN ? action : keyCode) {
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
            case -2:
                if (hasMore) {
                    page++;
                } else {
                    return;
                }

                break;
            case Canvas.UP:
            case -1:
            case Canvas.KEY_NUM2:
                if (page > 0) {
                    page--;
                } else {
                    return;
                }
                break;
            default:
                return;
        }

        repaint();
    }
}
