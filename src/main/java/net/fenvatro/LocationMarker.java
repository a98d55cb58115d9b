/*
 * Draws the current-position marker on the map: a white shadow one pixel left and two pixels down,
 * then the marker itself, green with a fix or grey with a warning box without one. The accuracy
 * figure goes in the lower-right corner. Position and arrow geometry come from public fields set
 * elsewhere. drawArrow draws an arrow or a ring depending on whether heading is NaN.
 */
package net.fenvatro;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import net.fenvatro.map.MapCanvas;

public final class LocationMarker {
    private MapCanvas owner;
    public int originX;
    public int originY;
    /**
     * A NaN accuracy hides the corner figure; otherwise it is truncated to an int, so 12.9 shows
     * as 12.
     */
    public double accuracy;
    public double altitude;
    public double speed;
    public double heading;
    public int offsetX;
    public int offsetY;
    /**
     * One wing of the arrow is (sideX, sideY) and the other is that vector turned a quarter turn,
     * (-sideY, sideX); both triangles share the tip at (offsetX, offsetY).
     */
    public int sideX;
    public int sideY;
    public boolean hasFix;

    public LocationMarker(MapCanvas owner) {
        this.owner = owner;
    }

    /**
     * Screen position is the screen center plus the offset from the view center, divided by
     * 2^zoom. With width 176, originX 1000 past centerX and zoom 3, x = 88 + 125 = 213.
     */
    public final void drawMarker(Graphics g, int centerX, int centerY, int screenWidth, int screenHeight, int zoom) {
        int x = screenWidth / 2 + (this.originX - centerX) / (1 << zoom);
        int y = screenHeight / 2 + (this.originY - centerY) / (1 << zoom);
        g.setColor(16777215);
        this.drawArrow(g, x - 1, y + 2, 0);
        if (this.hasFix) {
            this.drawArrow(g, x, y, 0xff00);
        } else {
            this.drawArrow(g, x, y, 8421504);
            this.owner.drawLabelBox(g, "No valid positionning data", 10, 10, 0xff0000, 16777215);
        }

        if (!Double.isNaN(this.accuracy)) {
            String s = Integer.toString((int) this.accuracy);
            g.setColor(0);
            Font old = g.getFont();
            g.setFont(MapCanvas.getTitleFont());
            // Drawn twice, black in the title font at the corner and white in the label font one
            // pixel up and left, then the caller's font is restored.
            g.drawString(s, this.owner.width, this.owner.height, Graphics.RIGHT | Graphics.BASELINE);
            g.setColor(16777215);
            g.setFont(MapCanvas.getLabelFont());
            g.drawString(s, this.owner.width - 1, this.owner.height - 1, Graphics.RIGHT | Graphics.BASELINE);
            g.setFont(old);
        }

    }

    private void drawArrow(Graphics g, int x, int y, int color) {
        g.setColor(color);
        if (!Double.isNaN(this.heading)) {
            g.fillTriangle(x, y, x + this.sideX, y + this.sideY, x + this.offsetX, y + this.offsetY);
            g.fillTriangle(x, y, x - this.sideY, y + this.sideX, x + this.offsetX, y + this.offsetY);
            g.setColor(0);
            g.drawLine(x, y, x + this.sideX, y + this.sideY);
            g.drawLine(x, y, x - this.sideY, y + this.sideX);
            g.drawLine(x + this.offsetX, y + this.offsetY, x - this.sideY, y + this.sideX);
            g.drawLine(x + this.offsetX, y + this.offsetY, x + this.sideX, y + this.sideY);
        } else {
            // With no heading, circles of 39 and 40 pixels form a ring of about 20 pixels radius
            // around the point.
            g.drawArc(x - 20, y - 20, 39, 39, 0, 360);
            g.drawArc(x - 20, y - 20, 40, 40, 0, 360);
        }

    }
}
