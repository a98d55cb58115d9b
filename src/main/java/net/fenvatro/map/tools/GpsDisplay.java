/*
 * Draws a full-screen GPS view in one of three modes chosen by `mode`: the inherited map, a
 * dashboard, or a satellite view. The dashboard shows boxes for altitude, latitude, speed,
 * longitude and, when a target is set, its distance. It also draws a compass dial that turns
 * against the current bearing, and the time of the last fix. The satellite view plots SNR bars and
 * a sky chart from `satellites`, or an error or no-GPS message. The public fields are filled from
 * outside and read on each paint; `cycleMode` and `setRoute` change the mode and repaint.
 */
package net.fenvatro.map.tools;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import net.fenvatro.map.LocationInfo;
import net.fenvatro.map.MapCanvas;
import net.fenvatro.util.ImageUtils;

public final class GpsDisplay extends MapCanvas implements Runnable {
	/**
	 * Canvas width and height, refreshed from `getWidth`/`getHeight` at the start of every
	 * dashboard paint.
	 */
	public int width2;
	public int height2;
	/**
	 * 0 is the map, 1 the dashboard (the start value), 2 the satellite view; `paint` draws nothing
	 * for any other value.
	 */
	public int mode = 1;

	// Compass/Dashboard fields
	public double bearing = 0.0;
	public double speed = 0.0;
	public double latitude = 0.0;
	public double longitude = 0.0;
	public double altitude = 0.0;
	/**
	 * -1 means no fix yet, and the dashboard then shows dash placeholders; any other value is read
	 * as milliseconds since the epoch.
	 */
	public long fixTime = -1L;
	/**
	 * When null, the satellite view shows the error text or "No GPS used" instead of the plot.
	 */
	public SatelliteList satellites;
	/**
	 * -1 means no error; any other value makes the satellite view show `errorText` and this code
	 * when `satellites` is null.
	 */
	public int errorCode = -1;
	public String errorText = null;

	/**
	 * Sets the mode to (count + direction) mod count, where count is 3 with GPS enabled and 2
	 * without. With GPS on, direction 0 gives 0, 1 gives 1 and -1 gives 2.
	 */
	public final void cycleMode(int direction) {
		int count = ImageUtils.gpsEnabled ? 3 : 2;
		this.mode = (count + direction) % count;
		this.repaint();
	}

	public final void paint(Graphics g) {
		if (ImageUtils.debug)
			System.out.println("GPS Display..paint");
		switch (this.mode) {
		case 0:
			super.paint(g);
			break;
		case 1:
			drawDashboard(g);
			break;
		case 2:
			this.drawSatellites(g);
			break;
		}
	}

	/**
	 * Lays out the value boxes and the compass, then draws the fix time, the status bar and the
	 * menu over them.
	 */
	private void drawDashboard(Graphics g) {
		this.width2 = this.getWidth();
		this.height2 = this.getHeight();
		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		int rowHeight = f.getHeight() + 5;
		Font f2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font valueFont = f;
		boolean twoColumns = true;
		int headerHeight = f.getHeight() * 2 + 10;
		int colWidth = this.width2 / 2;
		// Uses two columns of boxes above the compass unless the space below the header is
		// narrower than width minus 100. For example, at 240x320 with a 20 px font, the header is
		// 50 and 270 >= 140, so two columns of 120 px are used.
		if (this.height2 - headerHeight < this.width2 - 100)
			twoColumns = false;
		int boxCount = 4;
		// an extra box shows the distance to the target
		if (this.target != null) {
			// Reserves one more row for the target box so the compass starts below it.
			headerHeight += rowHeight;
			boxCount++;
		}

		int centerX;
		int centerY;
		int diameter;
		if (twoColumns) {
			centerX = this.width2 / 2;
			centerY = (this.height2 - headerHeight) / 2 + headerHeight;
			diameter = this.width2 < this.height2 - headerHeight ? this.width2 : this.height2 - headerHeight;
			// If the sample "Sp:000m" in the large bold font is wider than half the screen, the
			// value boxes use the medium font instead.
			if (f.charsWidth("Sp:000m".toCharArray(), 0, 7) > colWidth)
				valueFont = f2;
		} else {
			// In one column, the boxes take the width left of a height-sized square, at least 100
			// px, and the compass is centred in the space to their right.
			colWidth = this.width2 - this.height2;
			if (colWidth < 100)
				colWidth = 100;
			centerX = colWidth + (this.width2 - colWidth) / 2;
			centerY = this.height2 / 2;
			diameter = this.width2 < this.height2 - headerHeight ? this.width2 : this.height2 - headerHeight;
		}
		g.setColor(0x00A0A0FF);
		g.fillRect(0, 0, this.width2, this.height2);
		int x = 0;
		int y = 0;
		for (int i = 0; i < boxCount; i++) {
			int boxWidth = colWidth;
			int boxHeight = rowHeight;
			// The fifth, target box spans the full width in two columns, or takes two rows in one
			// column so the name fits under the distance.
			if (i == 4) {
				if (twoColumns)
					boxWidth = this.width2;
				else
					boxHeight *= 2;
			}
			g.setColor(0);
			// A black rectangle inset by one pixel under a white one gives each box a two-tone
			// frame.
			g.drawRect(x * colWidth + 1, y * rowHeight + 1, boxWidth - 2, boxHeight - 2);
			g.setColor(0x00FFFFFF);
			g.drawRect(x * colWidth, y * rowHeight, boxWidth, boxHeight);
			g.setColor(0);
			int textX = 4 + x * colWidth;
			int textY = 2 + y * rowHeight;
			switch (i) {
			case 0:
				g.setFont(valueFont);
				g.drawString("Alt:" + (int) this.altitude + "m", textX, textY, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				g.setFont(f2);
				drawValue(g, textX, textY, true, this.latitude, true);
				break;
			case 2:
				g.setFont(valueFont);
				// Speed is shown with one truncated decimal: 12.37 gives ws 12, wd 123 % 10 = 3,
				// so the text is "Sp:12.3km".
				int ws = (int) (this.speed);
				int wd = (int) (this.speed * 10);
				wd = wd % 10;
				g.drawString("Sp:" + ws + "." + wd + "km", textX, textY, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				g.setFont(f2);
				drawValue(g, textX, textY, false, this.longitude, true);
				break;
			case 4:
				int p = super.getTargetDistanceMeters();
				g.drawString("Dist:" + MapCanvas.formatDistance(p), textX, textY, Graphics.TOP | Graphics.LEFT);
				if (!twoColumns)
					textY += rowHeight;
				g.drawString(this.target.name, boxWidth - 2, textY, Graphics.TOP | Graphics.RIGHT);
				break;
			}
			// In two columns x alternates 0,1 and y advances only after x wraps, filling a 2x2
			// grid; in one column every box gets its own row.
			if (twoColumns) {
				if (++x != 2)
					continue;
				x = 0;
			}
			y++;
		}

		// The black disc is drawn first and a white disc 6 px smaller over it, leaving a 3 px
		// black ring.
		diameter -= 5;
		g.setColor(0);
		int w = diameter - 5;
		g.fillArc(centerX - w / 2, centerY - w / 2, w, w, 0, 360);
		g.setColor(0x00FFFFFF);
		w -= 6;
		g.fillArc(centerX - w / 2, centerY - w / 2, w, w, 0, 360);

		g.setColor(0);
		g.setFont(valueFont);
		// The dial is rotated by the negated bearing, so the course points straight up; with no
		// bearing the dial stays north-up.
		double heading = -this.bearing;
		double targetBearing = (float) this.getBearingToTarget();
		Double.isNaN(targetBearing);
		if (Double.isNaN(heading))
			heading = 0.0;
		for (int i = 0; i < 32; i++) {
			// 32 ticks at integer degrees, so i=1 gives 11 and i=4 gives 45.
			int degrees = i * 360 / 32;
			int radius = (diameter - 5) / 2;
			float angle = (float) Math.toRadians(degrees + heading);
			// Sine gives x and negated cosine gives y, because screen y grows downward; 0 degrees
			// points up and angles run clockwise.
			int rimX = (int) (Math.sin(angle) * radius);
			int rimY = -(int) (Math.cos(angle) * radius);
			// Every fourth tick, at each 45 degrees, is longer: a sixth of the radius instead of
			// an eighth.
			int tickDivisor = (i % 4 == 0) ? 6 : 8;
			g.drawLine(centerX + rimX, centerY + rimY, centerX + rimX - rimX / tickDivisor, centerY + rimY - rimY / tickDivisor);
			if (i % 8 == 0) {
				g.setFont(f);
				// Ticks 0, 8, 16 and 24 get the letters N, E, S and W at 80% of the radius. North
				// gets a filled pointer from the centre to half the radius, and the other three an
				// outline.
				int letterIndex = i * 4 / 32;
				g.drawChar("NESW".charAt(letterIndex), centerX + rimX * 8 / 10, centerY + rimY * 8 / 10 - f.getHeight() / 2,
						Graphics.HCENTER | Graphics.TOP);
				if (i == 0) {
					g.fillTriangle(centerX + rimY / 6, centerY - rimX / 6, centerX - rimY / 6, centerY + rimX / 6,
							centerX + rimX / 2, centerY + rimY / 2);
				} else {
					g.drawLine(centerX + rimY / 6, centerY - rimX / 6, centerX + rimX / 2, centerY + rimY / 2);
					g.drawLine(centerX - rimY / 6, centerY + rimX / 6, centerX + rimX / 2, centerY + rimY / 2);
				}
			}
		}
		// course
		int needleLength = diameter / 2 - 30;
		if (this.bearing != Double.NaN) {
			// A blue arrow toward the target, from half to 21/20 of a longer radius, is skipped
			// when the target bearing is NaN.
			if (!Double.isNaN(targetBearing)) {
				float angle = (float) Math.toRadians(targetBearing + heading);
				int xb = (int) (Math.sin(angle) * (needleLength + 40));
				int yb = -(int) (Math.cos(angle) * (needleLength + 40));
				g.setColor(255);
				g.fillTriangle(centerX + xb / 2, centerY + yb / 2, centerX + xb * 21 / 20 - yb / 10,
						centerY + yb * 21 / 20 + xb / 10, centerX + xb * 21 / 20 + yb / 10,
						centerY + yb * 21 / 20 - xb / 10);
			}
			// Bearing plus the negated bearing is zero, so the red needle points up whenever the
			// bearing is a number.
			float angle = (float) Math.toRadians(this.bearing + heading);
			int x2 = (int) (Math.sin(angle) * needleLength);
			int y2 = -(int) (Math.cos(angle) * needleLength);

			float angle2 = (float) Math.toRadians(this.bearing + 135.0 + heading);
			Math.sin(angle2);
			Math.cos(angle2);

			g.setColor(0xFF0000);
			// Two triangles form the needle's head from 50% to the tip; the next two form a tail
			// reaching 80% to the opposite side.
			g.fillTriangle(centerX + x2, centerY + y2, centerX + x2 * 5 / 10 - y2 / 3, centerY + y2 * 5 / 10 + x2 / 3,
					centerX + x2 * 6 / 10, centerY + y2 * 6 / 10);
			g.fillTriangle(centerX + x2, centerY + y2, centerX + x2 * 5 / 10 + y2 / 3, centerY + y2 * 5 / 10 - x2 / 3,
					centerX + x2 * 6 / 10, centerY + y2 * 6 / 10);
			g.fillTriangle(centerX + x2, centerY + y2, centerX - x2 - y2 / 4, centerY - y2 + x2 / 4,
					centerX - x2 * 8 / 10, centerY - y2 * 8 / 10);
			g.fillTriangle(centerX + x2, centerY + y2, centerX - x2 + y2 / 4, centerY - y2 - x2 / 4,
					centerX - x2 * 8 / 10, centerY - y2 * 8 / 10);
		}
		// center circle
		g.setColor(0);
		g.drawArc(centerX - 2, centerY - 2, 5, 5, 0, 360);
		// Time and date of the last fix
		String timeString = "--:--:--";
		String dateString = "--/--/--";
		// `Calendar.getInstance` uses the default time zone, and MONTH is zero-based, hence the
		// +1.
		if (this.fixTime != -1) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(this.fixTime));
			timeString = padNumber(cal.get(Calendar.HOUR_OF_DAY), 2) + ":"
					+ padNumber(cal.get(Calendar.MINUTE), 2) + ":" + padNumber(cal.get(Calendar.SECOND), 2);
			// The year is cut to its last two digits by `padNumber`, so 2024 shows as "24".
			dateString = padNumber(cal.get(Calendar.DAY_OF_MONTH), 2) + "/"
					+ padNumber(cal.get(Calendar.MONTH) + 1, 2) + "/" + padNumber(cal.get(Calendar.YEAR), 2);
		}
		g.setFont(f2);
		// Two columns put time and date under the header; one column puts them at the top, right
		// of the boxes.
		if (twoColumns) {
			g.drawString(timeString, 0, headerHeight, Graphics.TOP | Graphics.LEFT);
			g.drawString(dateString, this.getWidth(), headerHeight, Graphics.TOP | Graphics.RIGHT);
		} else {
			g.drawString(timeString, colWidth + 4, 0, Graphics.TOP | Graphics.LEFT);
			g.drawString(dateString, this.getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
		}

		this.drawStatusBar(g);
		this.drawMenu(g, this.menuItems);
		return;
	}

	/**
	 * Pads the decimal text of `number` with leading zeros to `n` characters, then keeps only its
	 * last `n`: 7 gives "07" and 2024 gives "24" for n=2.
	 */
	private static String padNumber(int number, int n) {
		String result = "";
		result = new StringBuffer().append(number).append(result).toString();
		while (result.length() < n)
			result = new StringBuffer().append("0").append(result).toString();
		if (result.length() > n)
			result = result.substring(result.length() - n);
		return result;
	}

	/**
	 * Passes the inverse of the latitude flag and the value narrowed to float to
	 * `formatCoordinate`, and draws the result top-left at (x, y).
	 */
	private static void drawValue(Graphics g, int x, int y, boolean latitude, double value, boolean minutes) {
		g.drawString(MapCanvas.formatCoordinate(!latitude, (float) value, minutes).toString(), x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * `cycleMode(0)` sets the mode to 0, the map, and repaints before the route is handed to
	 * `MapCanvas`.
	 */
	public final void setRoute(LocationInfo route, boolean b) {
		this.cycleMode(0);
		super.setRoute(route, b);
	}

	/**
	 * Centres the text horizontally on xc by subtracting half its width in the current font, with
	 * its top at yc.
	 */
	private static void drawCentered(Graphics g, String text, int xc, int yc) {
		g.drawString(text, xc - g.getFont().stringWidth(text) / 2, yc, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Each satellite gets a 16 px slot along the bottom for its SNR bar and PRN label, plus a
	 * square on the sky plot.
	 */
	private void drawSatellites(Graphics g) {
		int width = this.getWidth();
		int height = this.getHeight();
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		// Ring and plot sizes scale with the screen width: the rings are at width/5 and width/3,
		// and satellites are placed within width/4.
		final int radius = width;
		g.drawRoundRect(0, 0, width, height, 10, 10);

		if (this.satellites != null) {
			// The plot centre is raised to leave 50 px at the bottom for the bars.
			int dy = (height - 50) / 2;
			int dx = width / 2;
			Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			Font f2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setColor(0);
			g.setFont(f2);
			int offset = radius / 5;
			g.drawArc(dx - offset, dy - offset, offset * 2, offset * 2, 0, 360);
			offset = radius / 3;
			g.drawArc(dx - offset, dy - offset, offset * 2, offset * 2, 0, 360);
			offset = radius / 2;
			for (int i = 0; i < this.satellites.count; i++) {
				SatelliteInfo sat = this.satellites.satellites[i];
				g.setColor(0x0080FF80);
				// The bar is `snr` pixels tall with its bottom 14 px above the screen edge, so an
				// SNR of 40 spans from height-54 to height-14.
				g.fillRoundRect(i * 16 + 1, height - 12 - sat.snr - 2, 16 - 2, sat.snr, 4, 4);
				g.setColor(0);
				g.drawRoundRect(i * 16 + 1, height - 12 - sat.snr - 2, 16 - 2, sat.snr, 4, 4);
				String s = Integer.toString(sat.prn);
				int wd = g.getFont().stringWidth(s);
				g.drawString(s, i * 16 + 2 + 2, height, Graphics.BOTTOM | Graphics.LEFT);
				// With width 240 (offset 120), elevation 0 gives r1 = 60 and elevation 90 the centre.
				int r1 = offset * (90 - sat.elevation) / 90 / 2;

				// Azimuth 0 is placed above the centre and 90 to its right.
				float ang = (float) Math.toRadians(sat.azimuth);
				int xx = dx + (int) (Math.sin(ang) * r1);
				int yy = dy + -(int) (Math.cos(ang) * r1);
				g.setColor(0x00806060);
				g.fillRoundRect(xx - 8, yy - 8, 16, 16, 4, 4);
				g.setColor(0);
				g.drawRoundRect(xx - 8, yy - 8, 16, 16, 4, 4);
				g.setColor(0x00FFFFFF);
				g.drawString(s, xx - wd / 2, yy - 6, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0);
			// The message is only drawn when the list exists but is empty.
			if (this.satellites.count == 0)
				g.drawString("NO SATELLITE", 0, height / 2, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			// Without a satellite list, a set error code takes priority over the no-GPS message.
			if (this.errorCode != -1) {
				Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
				g.setFont(f);
				g.setColor(0x0FF000);
				drawCentered(g, "Location status is:", width / 2, 0);
				g.setColor(0);
				drawCentered(g, this.errorText, width / 2, height / 2 - f.getHeight());
				drawCentered(g, "Code:" + this.errorCode, width / 2, height / 2 + f.getHeight());
			} else {
				g.setColor(0);
				g.drawString("No GPS used", 0, height / 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

}
