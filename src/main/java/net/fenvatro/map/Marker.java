/*
 * Holds one map point: its longitude and latitude, the projected map coordinates computed from
 * them, descriptive text and drawing options. drawMarker and drawBubble turn the projected
 * position into screen pixels around a view centre, dividing the offset by 2 to the power of a
 * zoom difference. They draw either a vector icon chosen by iconType or a loaded image. While an
 * image URL is set and no image exists, drawing starts the marker's own run on a new thread, which
 * downloads the image under a shared download counter and then asks the owner to repaint. parse
 * and serialize convert a marker to and from a '!'-separated list of key:value pairs.
 */
package net.fenvatro.map;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.fenvatro.util.ImageUtils;

/**
 * Class that store location description data.
 */
public class Marker implements Runnable {
	public float lon;
	public float lat;
	/**
	 * Projected coordinates written by updateProjection; distance and drawing read only these, so
	 * they must be recomputed whenever lon or lat change.
	 */
	public int mapX;
	public int mapY;
	// specific bubbles parameters
	public int bubbleWidth = 90;
	public int bubbleHeight = 80;
	/**
	 * Height of the pointer under the bubble; drawBubble may overwrite it while drawing and
	 * restores it before returning.
	 */
	public int bubbleTailHeight = 15;
	/**
	 * How far the bubble box starts to the left of the marker point.
	 */
	public int bubbleOffsetX = 30;
	public String name = "";
	public String description = "";
	public String phone = null;
	public String address = "";
	public String imageUrl = null;
	public String url = null;
	public Image photo = null;
	/**
	 * When non-null this replaces the vector icon in drawMarker.
	 */
	public Image image = null;
	public String imageName = null;
	public MapCanvas owner = null;
	public int zoom = 1;
	public String tag = null;
	public boolean satellite = false;
	public int iconOffsetX = 0;
	public int iconOffsetY = 0;
	/**
	 * With no image: 0 pin, 1 ball on a stick, 3 diamond, 4 dot, other values nothing. 2 hides the
	 * marker entirely. With an image, 5 draws it bare at the icon offsets and any other value
	 * draws it on a highlightColor frame.
	 */
	public int iconType = 0;
	public int color = 0xFF8000;
	public int highlightColor = 0xFFFFFF;

	/**
	 * Count of admitted image downloads, shared by all markers and changed only through the
	 * synchronized helpers below.
	 */
	private static int activeCount = 0;
	public Marker(String name, float lon, float lat, int zoom, boolean satellite) {
		initialize(name, lon, lat, zoom, satellite);
	}
	/**
	 * Only the position is set and projected; the name and other text keep their empty defaults.
	 */
	public Marker(float lon, float lat) {
		this.lon = lon;
		this.lat = lat;
		updateProjection();
	}
	/**
	 * The projection is refreshed right after lon and lat change, before zoom and satellite, so
	 * mapX and mapY never lag behind the position.
	 */
	public final void initialize(String name, float lon, float lat, int zoom, boolean satellite) {
		this.name = name;
		this.lon = lon;
		this.lat = lat;
		updateProjection();
		this.zoom = zoom;
		this.satellite = satellite;
	}
	/**
	 * Get the distance beetwen the current points and another point giving the zoom factor.
	 */
	public final int distanceTo(int x, int y, int zoomDiff) {
		// Offsets are scaled down by 2^zoomDiff before squaring, e.g. a 400 pixel gap at zoomDiff
		// 2 counts as 100; integer division truncates first.
		long dx = (mapX - x) / (1 << zoomDiff);
		long dy = (mapY-y) / (1<<zoomDiff);
		return (int)Math.sqrt((float)(dx*dx + dy*dy));
	}
	/**
	 * Draw the location marker on the board.
	 */
	public void drawMarker(Graphics g, int x, int y, int left, int top, int width, int height, int zoomDiff) {
		// The early return also comes before the download check, so a hidden marker never starts
		// an image download.
		if (iconType == 2) return;
		// View centre plus the scaled map offset, e.g. left 0, width 240, mapX - x = 200 and
		// zoomDiff 1 give apx 220.
		int apx = left + width/2 +(mapX - x) / (1<<zoomDiff);
		int apy = top + height/2 +(mapY-y) / (1<<zoomDiff);
		
		// do not display non-visible markers
		if (apx <= -this.bubbleWidth || apy <= -this.bubbleHeight ||
				apx >= width + left || apy >= height + top) {
			// not visible
		} else {
			// Vector icons are filled in color and outlined in black; the pin's head sits up and
			// to the right, so the tip marks the exact point.
			if (image == null) {
				
				g.setColor(color);
				if (iconType == 0) {
					g.fillRoundRect(apx + 5, apy - 25, 12, 12, 9, 9);
					g.setColor(0x000000);
					g.drawRoundRect(apx + 5, apy - 25, 12, 12, 9, 9);
					g.setColor(color);
					g.fillTriangle(apx, apy, apx + 11, apy - 13, apx + 6, apy - 17);
					g.setColor(0x000000);
					g.drawLine(apx, apy, apx + 11, apy - 13);
					g.drawLine(apx, apy, apx + 6, apy - 17);
				} else if (iconType == 1) {
					g.fillArc(apx+10, apy-16, 8, 8, 0, 360);
					g.setColor(0x000000);
					g.drawLine(apx, apy, apx+10, apy-10);
					g.drawArc(apx+10, apy-16, 7, 7, 0, 360);
				} else if (iconType == 3) {
					g.fillTriangle(apx-5, apy, apx , apy-5, apx , apy+5);
					g.fillTriangle(apx+5, apy, apx , apy-5, apx , apy+5);
					g.setColor(0x000000);
					g.drawLine(apx-5, apy, apx , apy-5);
					g.drawLine(apx, apy-5, apx+5 , apy);
					g.drawLine(apx+5, apy, apx , apy+5);
					g.drawLine(apx, apy+5, apx-5 , apy);
				} else if (iconType == 4) {
					g.fillArc(apx-5, apy-5, 10, 10 , 0, 360);
					g.setColor(0x000000);
					g.drawArc(apx-5, apy-5, 10, 10, 0, 360);
				} 
			} else {
				
				// Otherwise the image is centred above the point, its bottom 10 pixels up, over a
				// highlight-coloured rounded frame with a small tail.
				if (iconType == 5)
					g.drawImage(image, apx + iconOffsetX, apy + iconOffsetY, Graphics.BOTTOM | Graphics.LEFT);
				else {
					g.setColor(highlightColor);
					g.fillRoundRect(apx-image.getWidth()/2-2, apy-10-(image.getHeight()+2), image.getWidth()+4, image.getHeight()+4, 6, 6);
					g.fillTriangle(apx, apy, apx + 11, apy - 13, apx + 6, apy - 17);
					
					g.drawImage(image, apx-image.getWidth()/2, apy-10, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}
		// Runs on every draw, even off screen. Once run has set loading, later draws do not start
		// another download while one is in progress.
		if (image == null && imageUrl != null && !loading) {
			new Thread(this).start();
		}
	}
	/**
	 * True while run executes; drawMarker reads it before starting a download thread.
	 */
	private boolean loading = false;
	
	public static synchronized int getActiveCount() {
		return activeCount;
	}
	public static synchronized int incrementActiveCount() {
		// Returns the value from before the increment, which run compares against its limit.
		return activeCount++;
	}
	public static synchronized int decrementActiveCount() {
		return activeCount--;
	}
	/**
	 * Replace known HTML entities by their characters
	 * @return the replaced value
	 */
	public static String decodeEntities(String src) {
		// Strings without '&' come back unchanged. Otherwise each '&...;' is replaced by its
		// character for the few recognised names and by nothing for any other, e.g. 'a&lt;b&amp;c'
		// becomes 'a<bc'.
		if (src.indexOf('&') !=-1) {
			int p0 = 0;
			StringBuffer sb = new StringBuffer();
			int p = 0;
			while ((p = src.indexOf('&', p0)) !=-1 ) {
				sb.append(src.substring(p0, p));
				int p1 = src.indexOf(';', p);
				if (p1 == -1) { p0 = p; break; } // no entity: the rest stays as it is
				String e = src.substring(p, p1);
				String news = "";
				if (e.startsWith("&#39")) news = "'";
				if (e.startsWith("&lt")) news = "<";
				if (e.startsWith("&quot")) news = "\"";
				if (e.startsWith("&gt")) news = ">";
				if (e.startsWith("&hellip")) news = "...";
				sb.append(news);
				// Scanning continues just after the ';'.
				p0 = p1+1;
			}
			sb.append(src.substring(p0));
			return sb.toString();
		}
		return src;
	}
	/**
	 * Remove the HTML tags on the string around <>
	 * @return the replaced string
	 */
	public static String stripTags(String s) {
		// Characters from each '<' through the next '>' are dropped, then entities are decoded,
		// e.g. '<b>Tom</b> &gt; 3' gives 'Tom > 3'.
		if (s == null) return null;
		StringBuffer sb = new StringBuffer();
		if (s.indexOf('<') ==-1 ) return decodeEntities(s);
		boolean visible = true;
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (c=='<') visible=false;
			else if (c=='>') visible=true;
			else if (visible) sb.append(c);
		}
		return decodeEntities(sb.toString());
	}
	/**
	 * Show the description Bubble of the marker.
	 */
	public final void drawBubble(Graphics g, int x, int y, int left, int top, int width, int height, int zoomDiff) {
		// Same screen projection as drawMarker.
		int apx = left + width/2 +(mapX - x) / (1<<zoomDiff);
		int apy = top + height/2 +(mapY-y) / (1<<zoomDiff);

		g.setColor(0xff8000);
		// The bubble body is filled in white.
		g.setColor(0xFFFfff);
		int bth =bubbleTailHeight;
		// With no text at all no bubble is drawn. The marker is redrawn in red instead, and the
		// colour field is swapped in and back so its normal look is kept.
		if (description.equals("") && address.equals("") && name.equals("")) {
			if (image != null) {
				bubbleTailHeight = image.getHeight();
				int hci = highlightColor;
				highlightColor = 0xFF0000;
				this.drawMarker(g, x, y, left, top, width, height, zoomDiff);
				highlightColor = hci;
				
			} else {
				int ci = color;
				color = 0xFF0000;
				this.drawMarker(g, x, y, left, top, width, height, zoomDiff);
				color = ci;
			}
		} else {
			
			// The box sits bubbleTailHeight above the point and starts bubbleOffsetX to its left;
			// the tail triangle joins its bottom edge to a spot just above the point.
			g.fillRoundRect(apx - bubbleOffsetX, apy - (bubbleHeight + bubbleTailHeight), bubbleWidth, bubbleHeight, 10, 10);
			g.fillTriangle(apx + 8,  apy - 8, apx + 10, apy - bubbleTailHeight, apx + 15, apy - bubbleTailHeight);
			g.setColor(0x000000);
			g.drawRoundRect(apx - bubbleOffsetX, apy - (bubbleHeight + bubbleTailHeight), bubbleWidth, bubbleHeight, 10, 10);
			
			g.drawLine(apx + 8, apy - 8, apx + 10, apy - bubbleTailHeight);
			g.drawLine(apx + 8, apy - 8, apx + 15, apy - bubbleTailHeight);
			
			// write message
			int ax = apx - bubbleOffsetX + 4;
			// Text starts 4 pixels in from the box's left edge and 2 pixels below its top.
			int ay = apy - (bubbleTailHeight + bubbleHeight) + 2;
			Font f = g.getFont();
			// the marker keeps its text: stripped again, a decoded '<' would start a tag
			String desc = stripTags(description);
			String addr = stripTags(address);
			// Name, description and address become one text with a break between each; trim drops
			// the leading breaks left by empty parts.
			String s = name + "\n" + desc + "\n" + addr;
			do {
				s = s.trim();
				// One drawn line runs to the next break, or to the end of the text.
				int pos = s.indexOf('\n');
				if (pos == -1) {
					pos = s.length();
				}
				// Too wide: end becomes the longest prefix length that still fits, then the scan
				// walks back to a space, '-', '.' or break. The line stops just before that
				// separator; if none is found before index 0, it stops one character short of end.
				if (f.substringWidth(s, 0, pos) > bubbleWidth) {
					// find the last fitting char, then go back to a word separator
					int end = 0;
					while (end + 1 < s.length() && f.substringWidth(s, 0, end+1) < bubbleWidth)
						end++;
					pos = end - 1;
					int cpos = end;
					char c;
					do {
						c = s.charAt(cpos);
						cpos--;
					} while (c != '\n' && c != ' ' && c != '-' && c != '.' && cpos > 0);
					
					if (cpos != 0) pos = cpos+1;
					
				}
				g.drawString(s.substring(0, pos), ax, ay, Graphics.TOP | Graphics.LEFT);
				s = s.substring(pos);
				// Lines are 14 pixels apart; drawing stops when the text runs out or the next line
				// would reach the tail.
				ay += 14;
			} while (s.length() > 0 && ay +8 < apy - bubbleTailHeight);
			g.setColor(0xFFFFFF);
			// Painting over the box's bottom border where the tail joins makes tail and box read
			// as one shape.
			g.drawLine(apx + 10, apy - bubbleTailHeight, apx + 15, apy - bubbleTailHeight);
			
		}
		// Restores the tail height changed in the empty-text case.
		bubbleTailHeight = bth;
	}
	public void run() {
		loading = true;
		HttpConnection hc = null;
		try {
			if (imageUrl != null && image == null) {
				// the count is taken and checked in one step, so that no two markers pass together
				while (incrementActiveCount() > 2) {
					// Over the limit: the slot is given back and the request retried every 500 ms.
					// To pass, the pre-increment value must be 0, 1 or 2, so at most three
					// downloads run at once.
					decrementActiveCount();
					Thread.sleep(500);
				}
				hc = (HttpConnection)Connector.open(imageUrl);
				// A status other than 200 clears imageUrl, so drawMarker starts no further
				// downloads for this marker.
				if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
					// bad ressource
					imageUrl = null;
				} else {
					// get the file
					image = ImageUtils.createImage(hc.openInputStream());
					// Images wider than 40 pixels are scaled to 40 before being kept.
					if (image.getWidth() > 40) image = ImageUtils.scaleImage(null, 0, 0, image, 40);
					// Asks the canvas to redraw so the new image appears; skipped when no owner is
					// set.
					if (owner !=null) owner.requestRepaint();
				}
				decrementActiveCount();
				hc.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			decrementActiveCount();
			// Clearing imageUrl after a failure stops drawMarker from retrying this marker.
			imageUrl = null;
			try { if (hc != null) hc.close(); } catch (Exception e2) { }
		}
		loading=false;
	}
	/**
	 * Update the map coordinates of the marker from its position.
	 * Coordonnates lon/lat must have been set before
	 */
	public boolean updateProjection() {
		mapX = MapCanvas.lonToX(lon);
		mapY = MapCanvas.latToY(lat);
		// Always true, so parse always returns the marker rather than null.
		return true;
	}

	/**
		Return a marker with the parameters given in the serialized string.
	 */
	public static Marker parse(String s) {
		// Starts at 0,0; the projection is computed only when parsing ends, after lon and lat are
		// known.
		Marker nm = new Marker(0, 0);
		int p0 = 0;
		while (true) {
			// Pairs are split at '!' and keys at ':'. Parsing ends when no further ':' exists,
			// e.g. 'name:Bob!lon:2.5' yields name 'Bob' and lon 2.5.
			int p1 = s.indexOf('!', p0+1);
			if (p1 == -1) p1 = s.length();
			int p2 = s.indexOf(':', p0+1);
			if (p2 == -1) return nm.updateProjection()?nm:null;
			String field = s.substring(p0, p2);
			String value = s.substring(p2+1, p1);
			if (field.equals("name")) {
				nm.name = value;
			} else if (field.equals("lon")) {
				nm.lon = Float.parseFloat(value);
			} else if (field.equals("lat")) {
				nm.lat = Float.parseFloat(value);
			} else if (field.equals("phone") && !value.equals("null")) {
				nm.phone = value;
			} else if (field.equals("desc")) {
				nm.description = value;
			} else if (field.equals("adr")) {
				nm.address = value;
			} else if (field.equals("zoom")) {
				// Malformed numbers throw NumberFormatException from the parse calls, so parse
				// ends with that exception.
				nm.zoom = Integer.parseInt(value);
			} else if (field.equals("sat")) {
				nm.satellite = value.equals("true");
			}
			// Unrecognised keys are skipped; the next pair starts after the '!'.
			p0 = p1 + 1;
			
		}
	}
	/**
	 * Serialize the object in a string.
	 * @return the serialized string ready for a storage or sending
	 */
	public final String serialize() {
		// Keys and order match what parse reads. Text values are written as they are, and a null
		// phone is written as 'null'.
		return "name:" + name +
		"!lon:" + lon +
		"!lat:" + lat +
		"!desc:" + description +
		"!adr:" + address +
		"!phone:" + phone +
		"!zoom:" + zoom +
		"!sat:" + satellite;
	}
	/**
	 * Copy the display parameters of the marker and set it on a new place
	 * @return the new marker
	 */
	public final Marker copyAt(float lon, float lat) {
		// Only the icon look carries over; name, text, zoom, image and bubble settings stay at
		// their defaults on the copy.
		Marker dest = new Marker(lon, lat);
		dest.color = color;
		dest.highlightColor = highlightColor;
		dest.iconType = iconType;
		return dest;
	}
	
}
