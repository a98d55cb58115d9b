/*
 * A MIDP full-screen map canvas that draws a tiled map, with route paths, markers, a target arrow
 * and on-screen controls, at a position held in map pixel coordinates. In those coordinates the
 * world spans 2^25 units across, and a screen pixel covers 2^zoom units, so zoom 0 is the finest
 * level and 17 the coarsest. paint() walks the visible tile grid through drawTileAt, which takes
 * tiles from TileImage or stretches part of a coarser cached tile, and then layers overlays on
 * top. Key and pointer handlers change centerX, centerY, zoom or the zoom preview and then
 * repaint. startRunning starts the tile loader and a one-second ticker that later repaints and
 * detects idle views; stopRunning ends both.
 */
package net.fenvatro.map;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import henson.midp.Float11;
import net.fenvatro.MapMain;
import net.fenvatro.LocationMarker;
import net.fenvatro.util.ImageUtils;
import net.fenvatro.util.Utils;

public class MapCanvas extends GameCanvas implements Runnable {

	static {
		new Float(180.0F);
		new Float(1.0F);
	}

	/**
	 * Screen offset of the map area; the tile grid, crosshair and markers are placed relative to
	 * it.
	 */
	public int viewX = 0;
	public int viewY = 0;
	public int width, height;

	/**
	 * Map center, in pixel coordinates at zoom level 0.
	 **/
	public int centerX = 0x800000;
	public int centerY = 0x800000;
	/**
	 * Edge length in pixels of one map tile, switched between 128 and 256 by setHighDensity.
	 */
	public static int tileSize = 128;

	/**
	 * Shift between map units and screen pixels, kept in 0..17 by setZoom; the label shows 17 -
	 * zoom, so a larger number here means a wider view.
	 */
	public int zoom = 17;
	public boolean satelliteMode = false;
	public boolean showLatLon = false;
	public boolean showCrosshair = false;
	public boolean showScaleBar = true;
	/**
	 * Tile source index 0..3, combined with satelliteMode in drawTileAt into provider number 2 *
	 * providerIndex + (satellite ? 1 : 0).
	 */
	public static int providerIndex = 0;

	private String zoomLabel = "";

	private String pendingMessage = null;

	public LocationMarker anchor = null;
	public boolean gpsEnabled;
	private int previewZoom = 0;
	private boolean zoomPreview = false;
	private int previewX;
	private int previewY;
	public boolean allowFallbackTiles = true;
	/**
	 * Set when setZoom moves to a larger zoom value; for one second after that drawTileAt skips
	 * stretched coarser tiles, and run() repaints once the second has passed.
	 */
	private long lastZoomTime = 0;

	public int lastPointerX = 0;
	public int lastPointerY = 0;

	/**
	 * View recorded at the previous updateIdle tick; -1 makes the first tick count as a change.
	 */
	public int lastViewX = -1;
	public int lastViewY = -1;
	public int lastViewZoom = 0;
	/** Time of the last view change */
	public long idleSince = 0;

	public boolean menuVisible = false;
	
	// The phone's font, as a null font gives on a phone; MicroEmulator refuses null.
	private static Font labelFont=Font.getDefaultFont();
	private static Font titleFont=Font.getDefaultFont();
	private static int fontHeight;



	public static Font getLabelFont() {
		return labelFont;
	}
	
	private static String[] providerNames = {"Google", "MSN", "Ask.com","Yahoo"};
	

	public MapCanvas() {
		super(false);
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		// The constructor replaces the field defaults, so these values are the start position.
		centerX = 16994944;
		centerY = 11543168;
	}


	public static Font getTitleFont() {
		return titleFont;
	}

	public final void startRunning() {
		TileImage.setListener(this);
		TileImage.startLoader();
		Thread thr = new Thread(this);
		thr.start();
	}

	/**
	 * Clamps to 0..17; any real change rebuilds the label, drops all cached tiles through
	 * TileImage.invalidateAll and resets previewZoom so a later preview starts from the new level.
	 */
	public final void setZoom(int newZoom) {
		if (newZoom < 0)
			newZoom = 0;
		if (newZoom > 17)
			newZoom = 17;

		if (newZoom != zoom) {
			if (newZoom > zoom)
				lastZoomTime = System.currentTimeMillis();
			zoom = newZoom;
			zoomLabel = "Zoom:" + (17 - zoom);
			TileImage.invalidateAll();
			previewZoom = zoom;
		}
	}

	public static int getTileCount() {
		return TileImage.m_nbMaxIma;
	}

	/**
	 * True selects 128 px tiles, false 256 px, and stores the flag in TileImage.m_proxy for the
	 * loader.
	 */
	public static void setHighDensity(boolean b) {
		TileImage.m_proxy = b;
		if (b)
			tileSize = 128;
		else
			tileSize = 256;
	}

	public static boolean isHighDensity() {
		return TileImage.m_proxy;
	}

	/**
	 * Raises the requested buffer to at least twice the tiles a screen can show, with one spare
	 * column and row on each axis; a 240 x 320 screen with 128 px tiles gives (1 + 2) * (2 + 2) *
	 * 2 = 24.
	 */
	public final void ensureBufferSize(int size) {
		int nbVisible = (((width / tileSize)) + 2) * (((height / tileSize)) + 2) * 2;
		System.out.println("Set buffer size:" + size + " Nb Vis:" + nbVisible);

		if (nbVisible > size)
			size = nbVisible;
		TileImage.setBufferSize(size);

		// Without TileImage.m_rmsEnabled the whole buffer is passed as the visible count; with it
		// only the screen estimate is.
		if (!TileImage.m_rmsEnabled)
			TileImage.setVisibleCount(size);
		else
			TileImage.setVisibleCount(nbVisible);
	}

	/**
	 * Ticks once a second until stopRunning clears running; each tick may issue the delayed
	 * repaint after a zoom change and then lets updateIdle track how long the view has stayed
	 * still.
	 */
	public void run() {
		running = true;
		while (running) {
			try {
				Thread.sleep(1000);
				if (lastZoomTime != 0 && System.currentTimeMillis() - lastZoomTime > 1000) {
					lastZoomTime = 0;
					repaint();
				}
				updateIdle();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The loop sees running as false only after its current one-second sleep ends.
	 */
	public final void stopRunning() {
		TileImage.stopLoader();
		running = false;
	}
	
	/**
	 * Replaces every overlay with the route's path, markers and status text and keeps the route
	 * for idle callbacks; zoomOnRoute fits the view to them, and fitToView sets the zoom, which
	 * triggers no repaint here.
	 */
	public void setRoute(LocationInfo route, boolean zoomOnRoute) {
		clearOverlays();
		overlayPath = route.getPathPoints();
		elements = route.getOverlays();
		statusText = route.statusText;
		currentRoute = route;
		if (zoomOnRoute)
			fitToView();
		else
			repaint();
	}

	/**
	 * Resets the route overlays, the target and the status text; the overlays vector and the
	 * current selection are kept.
	 */
	public final void clearOverlays() {
		elements = new Vector();
		overlayPath = overlayPathAlt = null;
		target = null;
		statusText = null;
	}

	/**
	 * Draws markers when g is non-null and finds the one nearest (x, y) in map units below
	 * maxDist, visiting selected, then elements, then overlays; a later marker wins only if
	 * strictly closer. Markers without an owner are given this canvas.
	 */
	public final Marker findElementAt(Graphics g, int x, int y, int zoom, int maxDist, boolean painting) {
		Marker result=null;

		// The current selection is tested first, so another marker must beat its distance to
		// replace it.
		if(selected!=null){
			int distTo = selected.distanceTo(x, y, zoom);
			if (distTo < maxDist) {
				maxDist = distTo;
				result = selected;
			}
		}
		
		for (Enumeration e = elements.elements(); e.hasMoreElements();) {
			Marker element = (Marker) e.nextElement();
			if(element.owner==null)
				element.owner=this;
			if (g != null)
				element.drawMarker(g, centerX, centerY, viewX, viewY, width, height, zoom);
			if (!painting) {
				int distTo = element.distanceTo(x, y, zoom);
				if (distTo < maxDist) {
					maxDist = distTo;
					result = element;
				}
			}
		}
		
		for (Enumeration e = overlays.elements(); e.hasMoreElements();) {
			Marker element = (Marker) e.nextElement();
			if(element.owner==null)
				element.owner=this;
			if (g != null)
				element.drawMarker(g, centerX, centerY, viewX, viewY, width, height, zoom);
			if (!painting) {
				int distTo = element.distanceTo(x, y, zoom);
				if (distTo < maxDist) {
					maxDist = distTo;
					result = element;
				}
			}
		}
		// While painting no distances are taken, and the existing selection is returned unchanged.
		if (painting)
			result = selected;

		return result;
	}
	
	public void sizeChanged(int w, int h) {
		width = w;
		height = h;
	}
	
	/**
	 * Restricts drawing to the view rectangle, draws tiles, then text, paths, markers, scale bar,
	 * status bar, zoom preview, message, target arrow, menu and buttons in that order, so later
	 * items cover earlier ones; the caller's clip is restored at the end.
	 */
	public void paint(Graphics g) {
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipw = g.getClipWidth();
		int cliph = g.getClipHeight();
		g.setClip(viewX, viewY, width, height);
		int startX, startY, y;

		int tileSize2 = tileSize;

		if (zoom == 17) {
			g.setColor(0);
			g.fillRect(viewX, viewY, width, height);
		}

		fontHeight=g.getFont().getHeight();
		
		int scale = (1 << zoom);
		// Screen-pixel position of the view's top-left corner: the center divided by 2^zoom, minus
		// half the view size.
		int originX = (centerX / scale) - (width / 2);
		int originY = (centerY / scale) - (height / 2);

		//Draw background
		startY = viewY - (originY % tileSize2);
		// Each row and column starts at the tile boundary left of or above the origin, so a partly
		// visible first tile is drawn at a negative offset; the do-while loops always draw at
		// least one tile.
		y = originY;
		do {
			startX = viewX - (originX % tileSize2);
			int x = originX;
			do {
				drawTileAt(g, startX, startY, x, y, zoom);

				startX += tileSize2;
				x += tileSize2;
			} while (startX < width);

			startY += tileSize2;
			y += tileSize2;
		} while (startY < height);
		
		if(showCrosshair){
			g.setColor(0x00FF0000);
			g.drawRect(viewX + width / 2 - 10, viewY + height / 2 - 10, 20, 20);
		}

		// The count of tiles still to load is shown only when it is positive, and is replaced by a
		// notice while TileImage.securityError is set.
		if (!TileImage.securityError) {
			int nbload = TileImage.countLoaded();
			if (nbload > 0)
				drawShadowText(g, " To load:" + nbload, viewX + 10, viewY + 1);
		} else
			drawShadowText(g, "Network disabled", viewX + 10, viewY + 1);


		// Text lines below the first are stacked by font height so they do not overlap at any font
		// size.
		int pos=viewY+1+fontHeight+2;
		drawShadowText(g, zoomLabel, viewX + 10, pos);
		
		if (showLatLon) {
			pos+=fontHeight+1;
			drawShadowText(g, "Lon:" + formatCoordinate(true, getCenterLongitude(), true), viewX, pos);
			pos+=fontHeight+1;
			drawShadowText(g, "Lat:" + formatCoordinate(false, getCenterLatitude(), true), viewX, pos);
		}

		// Display path
		if (overlayPath != null)
			drawPath(g, overlayPath, originX, originY, scale, 0xFF);
		if (overlayPathAlt != null)
			drawPath(g, overlayPathAlt, originX, originY, scale, 0xFF00);

		// Display elements on map
		selected = findElementAt(g, centerX, centerY, zoom, 20, hasPointerEvents());
		// On devices with pointer events the selection chosen by tapping is kept; otherwise the
		// marker nearest the view center within 20 becomes selected during each paint, and it is
		// drawn again so its bubble lies above the other markers.
		if (selected != null) {
			selected.drawMarker(g, centerX, centerY, viewX, viewY, width, height, zoom);
			selected.drawBubble(g, centerX, centerY, viewX, viewY, width, height, zoom);
		}

		drawShadowText(g, providerNames[providerIndex], 1, height-fontHeight);
		pos=height-fontHeight-fontHeight;

		if (showScaleBar) {
			//Draw scale bar
			int distMeter = pixelsToMeters(width);
			// Picks a round bar length: mul becomes the power of ten that brings the width in
			// meters to 10 or less. For 3500 m across, mul is 1000 and 3500 / 1000 = 3, so base
			// becomes 1000; base values above 4 use 2 * mul, and exactly 1 uses mul / 2.
			int mul = 1;
			while (distMeter / mul > 10)
				mul *= 10;
			int base = distMeter / mul;
			if (base > 4)
				base = 2 * mul;
			else
				if (base == 1)
					base = mul / 2;
				else
					base = mul;
			// Bar pixels are in proportion to the chosen length; 1000 m of 3500 m on a 240 px view
			// gives 68 px, labelled "1 km".
			int barSize = base * width / distMeter;
			String unit = "";
			if (base < 1000) {
				unit = " m";
			} else {
				unit = " km";
				base /= 1000;
			}
			g.setColor(0xFFFFFF);
			g.fillRect(0, pos + fontHeight - 4, barSize + 2, 5);
			g.setColor(0xFF0000);
			g.fillRect(1, pos + fontHeight - 3, barSize, 3);
			drawShadowText(g, "" + base + unit, 1, pos - 4);
			pos-=fontHeight;
		}
		if (statusText != null)
			drawShadowText(g, statusText,1,pos);

		if (anchor != null)
			anchor.drawMarker(g, centerX, centerY, width, height, zoom);
	
		drawStatusBar(g);

		// The preview box shrinks by a factor of two per level between zoom and previewZoom. A 240 px
		// wide view two levels in gives a 60 px box.
		if (zoomPreview) {
			int n = 1;
			int mul = 1;
			if (zoom > previewZoom) {
				mul = zoom - previewZoom;
			} else {
				mul = -zoom + previewZoom;
			}
			int scale2 = (n << mul);
			g.setColor(0);
			int x1 = (width / scale2);
			int y1 = (height / scale2);
			g.drawRect(viewX + previewX - 1 - x1 / 2, viewY + previewY - 1 - y1 / 2, x1, y1);
			g.setColor(0x0FFFFF);
			g.drawRect(viewX + previewX - x1 / 2, viewY +previewY - y1 / 2, x1, y1);
		}

		//Display messages
		if(pendingMessage!=null){
			// The message is drawn once and cleared, so it disappears on the next paint.
			drawLabelBox(g, pendingMessage, 10, height-50, 0, 0xFFFFFF);
			pendingMessage=null;
		}

		if (ImageUtils.debug)
			drawShadowText(g, "Mem:" + Runtime.getRuntime().freeMemory(), 0, 90);

		drawTargetMarker(g);
		drawMenu(g, menuItems);
		if (hasPointerEvents())
			drawZoomButtons(g);

		if (showHeapUsage) {
			// Above 900 KB the value is shown in megabytes with two decimals; adding 100 and
			// dropping the first digit pads the fraction, so 1536 KB shows "1.50 Mb".
			int used = TileImage.loadedByte / 1024;
			String okb = " Kb";
			String sused = "" + used;
			if (used > 900) {
				sused = "" + (used / 1024) + "." + ("" + (100 + used * 100 / 1024 % 100)).substring(1);
				okb = " Mb";
			}

			drawShadowText(g, sused + okb, 10, 60);
		}

		g.setClip(clipx, clipy, clipw, cliph);
	}

	/**
	 * Converts screen pixels to meters using 1.1943 m per zoom-0 unit, the cosine of the latitude
	 * and 2^zoom. At zoom 0 the latitude is that of centerY; with centerY = 16777216 (latitude 0),
	 * 240 px gives (int)(1.1943 * 240) = 286 m.
	 */
	public final int pixelsToMeters(int pixels) {
		double latitude = yToLat(centerY + (height / 2) * zoom);
		// 1.1943... meters per pixel at the equator at zoom level 0
		return (int) (1.194302913224441 * Math.cos(Math.toRadians(latitude)) * (pixels * (1 << zoom)));
	}

	/** Fast approximation of the length of (dx, dy), scaled by about 128. */
	public static int approxLength(int dx, int dy) {
		// Uses the smaller of max(dx, dy) * 256 and (dx + dy) * 179, then multiplies by 354 / 512,
		// since 65536 / 666 truncates to 98. For (3, 4) that gives min(1024, 1253) * 354 / 512 =
		// 708; for (10, 0), min(2560, 1790) gives 1237.
		int result;
		long factor = 179;

		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;
		long z = (((dx > dy) ? dx : dy) << 8);
		long xy1 = ((dx + dy) * factor);
		if (xy1 < z)
			z = xy1;
		long lgn = (z * (256 + 65536 / (1024 - 2 * factor))) / 512;
		result = (int) lgn;

		return result;
	}
	

	/**
	 * Draws a polyline stored as pairs (y, x) in map units, ending at the array end or at a -1
	 * entry, with each segment as a band of two triangles offset along its normal. A horizontal 10
	 * px segment gives length 1237 and an offset of 10 * 512 / 1237 = 4 px on each side.
	 */
	public static void drawPath(Graphics g, int[] path, int originX, int originY, int scale, int color) {
		int lastX = 0, lastY = 0;
		g.setColor(color);
		for (int i = 0; i < path.length && path[i] != -1; i = i+2) {
			int x = (path[i + 1] / scale) - originX;
			int y = (path[i] / scale) - originY;
			if (i > 0) {
				int length = approxLength(lastX - x, lastY - y);
				// Two points on the same pixel give length 0, so 256 is used to keep the divisions
				// below from failing.
				if (length == 0)
					length = 256;
				// Segments whose approximate length reaches 65536 are skipped, though their end
				// point still becomes the start of the next one.
				if (length < 65536) {
					int normal = (y - lastY) * 2 * 256;
					int dx = normal / length;
					normal = -((x - lastX) * 2 * 256);
					int dy = normal / length;
					g.fillTriangle(lastX - dx, lastY - dy, x - dx, y - dy, x + dx, y + dy);
					g.fillTriangle(lastX - dx, lastY - dy, lastX + dx, lastY + dy, x + dx, y + dy);
				}
			}
			lastX = x;
			lastY = y;
		}
	}

	/**
	 * The box is centered on the canvas width and placed at y, padded by 2 px and sized to the
	 * current font.
	 */
	public final void drawLabelBox(Graphics g, String text,int x,int y, int border, int bgColor) {

		int len = g.getFont().stringWidth(text);
		int h = g.getFont().getHeight();
		x = (getWidth() - len) / 2;

		g.setColor(bgColor);
		g.fillRoundRect(x - 2, y - 2, len + 4, h + 4, 5, 5);

		g.setColor(border);
		g.drawRoundRect(x - 2, y - 2, len + 4, h + 4, 5, 5);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Scratch arrays for drawTile, kept across calls and replaced only when the source or target
	 * size changes.
	 */
	public int[] rowBuffer = null;
	public int[] colorBuffer = null;
	public int[] indexMap = null;

	/**
	 * Stretches the size x size square at (offsetX, offsetY) of tileImage to xSize x xSize pixels
	 * by nearest neighbour, one row at a time through drawRGB. With size 64 and xSize 128 each
	 * source row and column is used twice.
	 */
	public final void drawTile(Graphics g, Image tileImage, int startX, int startY, int offsetX, int offsetY, int size, int xSize) {

		int i1, y2, old_y2;
		if (ImageUtils.debug)
			System.out.println("size:" + offsetX + " " + offsetY + " " + size);

		if (rowBuffer == null || rowBuffer.length != size)
			rowBuffer = new int[size];
		if (colorBuffer == null || colorBuffer.length != xSize)
			colorBuffer = new int[xSize];
		if (indexMap == null || indexMap.length != xSize)
			indexMap = new int[xSize];
		// indexMap holds, for each output column, the source column it copies from.
		for (i1 = 0; i1 < xSize; i1++)
			indexMap[i1] = (i1 * size / xSize) % size;

		old_y2 = -1;
		for (i1 = 0; i1 < xSize; i1++) {
			if (startY + i1 >= 0 && startY + i1 < height) {
				// A source row is read and spread out only when it differs from the previous one;
				// rows that fall outside 0..height are not drawn.
				y2 = offsetY + i1 * size / xSize;
				if (y2 != old_y2) {
					tileImage.getRGB(rowBuffer, 0, size, offsetX, y2, size, 1);
					old_y2 = y2;
					for (int x = 0; x < xSize; x++)
						colorBuffer[x] = rowBuffer[indexMap[x]];
				}
				try {
					// A negative startX skips the off-screen pixels at the start of the row and
					// shortens the row by the same amount.
					if (startX < 0) {
						g.drawRGB(colorBuffer, -startX, xSize, 0, startY + i1, xSize + startX, 1, false);
					} else {
						g.drawRGB(colorBuffer, 0, xSize, startX, startY + i1, xSize, 1, false);
					}
				}
				catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Draws the tile covering screen pixel (pixelX, pixelY) at (startX, startY): the tile itself
	 * if loaded, else part of a coarser loaded tile stretched to fit, else a placeholder with a
	 * red cross.
	 */
	private void drawTileAt(Graphics g, int startX, int startY, int pixelX, int pixelY, int zoom) {
		int offsetX, offsetY, size, currentZoom;
		int x = pixelX - (pixelX % tileSize);
		int y = pixelY - (pixelY % tileSize);

		int provider = 2 * providerIndex + ((satelliteMode) ? 1 : 0);
		TileImage orgTile, tile;
		orgTile = tile = TileImage.getTile(x, y, zoom, provider, tileSize);
		size = tileSize;
		offsetX = offsetY = 0;
		currentZoom = zoom;

		// Use a scaled part of a coarser tile while this one is missing
		if (allowFallbackTiles && (((System.currentTimeMillis() - lastZoomTime) > 1000))) {
			// Each step moves one level coarser: the tile position halves, the offset inside the
			// tile halves and gains the remainder, and the covered square halves. A missing 128 px
			// tile at (384, 128) becomes the 64 x 64 square at (64, 64) of tile (128, 0) one level
			// up.
			while ((tile == null || tile.m_ima == null) && (currentZoom < 17) && size > 1) {
				currentZoom++;
				int halfX = x / 2;
				int halfY = y / 2;
				offsetX = offsetX / 2 + (halfX % tileSize);
				offsetY = offsetY / 2 + (halfY % tileSize);
				x = halfX / tileSize * tileSize;
				y = halfY / tileSize * tileSize;
				TileImage newTile;
				// findTile is called with false and only replaces tile when it returns one; the
				// search continues while the current candidate has no image.
				if ((newTile = TileImage.findTile(x, y, currentZoom, provider, tileSize, false)) != null) {
					tile = newTile;
				}
				size = (short) (size / 2);
			}

			// The coarser image is used only when the requested tile itself has no image yet.
			if ((orgTile.m_ima == null) && tile != null && tile.m_ima != null) {
				drawTile(g, tile.m_ima, startX, startY, offsetX, offsetY, size, tileSize);
				tile.m_state = 1;

				return;
			}
		}
		if (tile != null && tile.m_ima != null) {
			g.drawImage(tile.m_ima, startX, startY, Graphics.TOP | Graphics.LEFT);
			if (ImageUtils.debug)
				drawShadowText(g, "" + TileImage.m_nbIma, startX, startY);
			// A tile in state 4 is covered with dark red and marked as not available.
			if (tile.m_state == 4) {
				g.setColor(0x800000);
				g.fillRect(startX, startY, tileSize, tileSize);
				drawShadowText(g, "NOT AVAILABLE", startX + 50, startY + tileSize / 2);
			}
			if (ImageUtils.debug) {
				if (tile.status != null) {
					g.setColor(0xFF0000);
					g.drawString(tile.status, startX, startY+10, Graphics.TOP | Graphics.LEFT);
					g.drawString("id:"+tile.m_recordId+" "+tile.m_state, startX, startY+20, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			// Missing tiles get a black background in satellite mode, white otherwise, or grey
			// while in state 2, which also shows a loading label.
			if (satelliteMode)
				g.setColor(0, 0, 0);
			else
				g.setColor(255, 255, 255);
			if (tile != null && tile.m_state == 2)
				g.setColor(0x808080);

			g.fillRect(startX, startY, tileSize, tileSize);
			g.setColor(0xFF, 0, 0);
			g.drawLine(startX, startY, startX + tileSize, startY + tileSize);
			g.drawLine(startX, startY + tileSize, startX + tileSize, startY);
			g.drawLine(startX, startY, startX + tileSize, startY);
			g.drawLine(startX, startY, startX, startY + tileSize);
			if (tile != null && tile.m_state == 2)
				drawShadowText(g, "Loading...", startX + 50, startY + tileSize / 2);
		}
	}

	
	/**
	 * Formats degrees with a hemisphere letter; 0 and negative values get W or S. With minute
	 * true, -2.5 as longitude gives "W 2°30'0.00"; with minute false the first two decimal digits
	 * become min and the next three become sec.
	 */
	public static String formatCoordinate(boolean longitude, float v, boolean minute) {
		int min, sec, dec;
		String sdec;
		float fmin;

		StringBuffer result = new StringBuffer();
		if (longitude)
			result.append((v > 0) ? 'E' : 'W');
		else
			result.append((v > 0) ? 'N' : 'S');

		if (v < 0)
			v = -v;
		result.append(' ');
		result.append(Integer.toString((int) v));
		result.append('\u00b0');
		v = v - (int) v;
		dec = 0;

		if (minute) {
			fmin = v * 60;
			min = (int) Math.floor(fmin);
			sec = (int) ((fmin - min) * 60);
			// dec holds hundredths of a second and is padded to two digits below; it is printed
			// only in minute mode.
			dec = (int) ((fmin - min) * 60 * 100) % 100;
		} else {
			min = (int) (v * 100);
			sec = (int) (v * 100000) % 1000;
		}
		sdec = "" + dec;
		result.append(min + "" + (char) 39 + sec);
		while (sdec.length() < 2)
			sdec = '0' + sdec;

		if (minute)
			result.append("." + sdec);

		return result.toString();
	}

	public final int getTargetDistanceMeters() {
		return getDistanceToTarget(true);
	}

	/**
	 * Distance from the anchor, or from the view center when there is no anchor, to the target. It
	 * returns -1 when there is no target or both points match; in meters the map distance is
	 * divided by 2^zoom and converted by pixelsToMeters at the current zoom.
	 */
	public final int getDistanceToTarget(boolean inMeters) {
		long result = -1;
		if (target != null) {
			int x = centerX;
			int y = centerY;
			if (anchor != null) {
				x = anchor.originX;
				y = anchor.originY;
			}
			int dx = target.mapX - x;
			int dy = target.mapY - y;
			if (dx != 0 || dy != 0)
			{
				double ddx = dx;
				double ddy = dy;
				result = (int) Math.sqrt(ddx * ddx + ddy * ddy);
				if (inMeters)
					result = pixelsToMeters((int) result / (1 << zoom));
			}
		}
		return (int) result;
	}

	/**
	 * Returns degrees clockwise from screen up toward the target, or NaN with no target or no
	 * distance. A target due north gives 0, east 90, south 180 and west -90, so values run from
	 * -90 up to 270.
	 */
	public final double getBearingToTarget() {
		double result = Double.NaN;
		if (target != null) {
			int x = centerX;
			int y = centerY;
			if (anchor != null) {
				x = anchor.originX;
				y = anchor.originY;
			}
			float dy = -(float) (target.mapY - y);
			float dx =-(float) (target.mapX - x);

			double dist = Math.sqrt(dx * dx + dy * dy);
			if (dist != 0) {
				double angle = -Float11.asin(dx / dist);
				// asin only covers -90..90 degrees, so points below the origin are mirrored to the
				// lower half.
				if (dy < 0)
					angle = Math.PI - angle;
				result = Math.toDegrees(angle);
			}
		}
		return result;
	}

	/**
	 * Below 2000 m shows whole meters, up to 200 km one decimal kilometer, above that whole
	 * kilometers; 2500 gives "2.5 km", 250000 gives "250 km".
	 */
	public static String formatDistance(int dist) {
		String result = null;
		if (dist > 1999) {
			if (dist > 200000)
				result = "" + (dist / 1000) + " km";
			else
				result = "" + (dist / 1000) + "." + ((dist / 100) % 10) + " km";
		} else
			result = "" + dist + " m";
		return result;
	}

	/**
	 * Draws a ring when the target falls on the same screen pixel as the anchor or center;
	 * otherwise shows its distance near the top and an arrow from the screen center toward it,
	 * then the target marker.
	 */
	public final void drawTargetMarker(Graphics g) {
		if (target != null) {
			int dx = (target.mapX - centerX);
			int dy = (target.mapY - centerY);
			if (anchor != null) {
				dx = (target.mapX - anchor.originX);
				dy = (target.mapY - anchor.originY);
			}
			// Offsets are converted to screen pixels at the current zoom before any drawing.
			dx = dx / (1 << zoom);
			dy = dy / (1 << zoom);
			if (dx == 0 && dy == 0) {
				g.setColor(0xFF);
				g.drawArc(viewX + width / 2 - 20, viewY + height / 2 - 20, 40, 40, 0, 360);
				g.drawArc(viewX + width / 2 - 19, viewY + height / 2 - 19, 38, 38, 0, 360);
			} else {
				int distPix = (int) Math.sqrt((long) dx * dx + (long) dy * dy);
				int meters = pixelsToMeters(distPix);
				String distance;
				if (meters > 1999) {
					if (meters > 200000)
						distance = "Dist:" + (meters / 1000) + " km";
					else
						distance = "Dist:" + (meters / 1000) + "." + (meters / 100 % 10) + " km";
				} else
					distance = "Dist:" + meters + " m";

				g.setColor(0);
				g.drawString(distance, viewX +width / 2 + 1, viewY +40 + 1, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xFFFFFF);
				g.drawString(distance, viewX + width / 2, viewY + 40, Graphics.TOP | Graphics.HCENTER);

				// Direction to the target, 20 pixels long
				int ux = dx * 20 / distPix;
				int uy = dy * 20 / distPix;
				g.setColor(0xFF);
				// ux and uy are the direction scaled to 20 px; for an offset of (30, 40), distPix
				// is 50 and (ux, uy) is (12, 16).
				int baseX = viewX + (width / 2 + ux);
				int baseY = viewY + (height / 2 + uy);
				int len = distPix;
				if (distPix == 0)
					len = 1;
				// Pull the arrow back towards the center when the target is close
				if (len < 60) {
					baseX += ux * len / 20 - 3 * ux;
					baseY += uy * len / 20 - 3 * uy;
				}
				// A quarter of the perpendicular gives the shaft half-width; the two triangles
				// below form the shaft parallelogram.
				int quarterX = ux / 4;
				int quarterY = uy / 4;

				g.fillTriangle(baseX - quarterY, baseY + quarterX, baseX + ux - quarterY, baseY + uy + quarterX, baseX + ux + quarterY, baseY + uy - quarterX);
				g.fillTriangle(baseX - quarterY, baseY + quarterX, baseX + ux + quarterY, baseY + uy - quarterX, baseX + quarterY, baseY - quarterX);

				// The head triangle starts at the shaft end and points one more arrow length on;
				// the black lines after it trace the outline.
				int headX = baseX + ux;
				int headY = baseY + uy;
				g.fillTriangle(headX + ux, headY + uy, headX - uy / 2, headY + ux / 2, headX + uy / 2, headY - ux / 2);

				g.setColor(0);
				int lineX = headX - ux;
				int lineY = headY - uy;
				g.drawLine(lineX - quarterY, lineY + quarterX, lineX + ux - quarterY, lineY + uy + quarterX);
				g.drawLine(lineX + ux - quarterY, lineY + uy + quarterX, lineX + ux - uy / 2, lineY + uy + ux / 2);
				g.drawLine(lineX + 2 * ux, lineY + 2 * uy, lineX + ux - uy / 2, lineY + uy + ux / 2);
				g.drawLine(lineX + 2 * ux, lineY + 2 * uy, lineX + ux + uy / 2, lineY + uy - ux / 2);
				g.drawLine(lineX + ux + quarterY, lineY + uy - quarterX, lineX + ux + uy / 2, lineY + uy - ux / 2);
				g.drawLine(lineX + quarterY, lineY - quarterX, lineX + ux + quarterY, lineY + uy - quarterX);
				g.drawLine(lineX + quarterY, lineY - quarterX, lineX - quarterY, lineY + quarterX);
			}

			target.drawMarker(g, centerX, centerY, viewX, viewY, width, height, zoom);

			float f = (float) getBearingToTarget();
			Math.sin(f);
			Math.cos(f);
			g.setColor(0xFFFF00);
		}
	}

	/**
	 * Draws the choices in a rounded box at the bottom-left corner, sized to the widest entry and
	 * the line count.
	 */
	public final void drawMenu(Graphics g, String[] choices) {
		if (menuVisible) {
			int l = choices.length;
			int maxWidth = 0;
			Font font = g.getFont();
			int i;
			for (i = 0; i < l; i++) {
				int width;
				if ((width = font.stringWidth(choices[i])) > maxWidth)
					maxWidth = width;
			}
			int frameWidth = maxWidth + 4;
			int lineHeight = font.getHeight();
			int frameHeight = l * lineHeight + 4;
			g.setColor(0xFFFFFF);
			g.fillRoundRect(0, height - frameHeight, frameWidth, frameHeight, 6, 6);
			g.setColor(0);
			g.drawRoundRect(0, height - frameHeight, frameWidth, frameHeight, 6, 6);
			for (i = 0; i < l; i++)
				g.drawString(choices[i], 2, height - frameHeight + 2 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	private boolean fullScreen = true;
	private LocationInfo currentRoute=null;

	/**
	 * Draws the +, - and X buttons top-right, one font height square with 4 px gaps; the static
	 * buttonX and buttonSize it sets are what pointerPressed hit-tests, so taps only line up after
	 * a paint.
	 */
	public final void drawZoomButtons(Graphics g) {
		int h = g.getFont().getHeight();
		buttonSize = h;
		buttonX = viewX + width - ((buttonSize + 4) * 4);
		int y = viewY + 4;
		int x = buttonX;
		g.setColor(0);
		g.fillRoundRect(x, y, buttonSize, buttonSize, 6, 6);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(x, y, buttonSize, buttonSize, 6, 6);
		g.drawString("+", x + buttonSize / 2, y - (h - buttonSize) / 2, Graphics.TOP | Graphics.HCENTER);
		x += (buttonSize + 4);

		g.setColor(0);
		g.fillRoundRect(x, y, buttonSize, buttonSize, 6, 6);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(x, y, buttonSize, buttonSize, 6, 6);
		g.drawString("-", x + buttonSize / 2, y - (h - buttonSize) / 2, Graphics.TOP | Graphics.HCENTER);
		x += (buttonSize + 4);

		g.setColor(0);
		g.fillRoundRect(x, y, buttonSize, buttonSize, 6, 6);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(x, y, buttonSize, buttonSize, 6, 6);
		g.drawString("X", x + buttonSize / 2, y - (h - buttonSize) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Replaces !lat!, !lon!, !minlon!, !minlat!, !maxlon!, !maxlat! and !zoom! in the template;
	 * the bounds cover 90% of the visible area in map units, and !zoom! receives 17 - zoom.
	 */
	public final String fillTemplate(String template) {
		String s1 = Utils.replace(Utils.replace(template, "!lat!", getCenterLatitude()), "!lon!", getCenterLongitude());
		int x = centerX;
		int y = centerY;
		// Visible span, reduced to 90%
		int spanX = width * (1 << zoom) * 9 / 10;
		int spanY = height * (1 << zoom) * 9 / 10;
		float minLat = yToLat(y - spanY / 2);
		float maxLat = yToLat(y + spanY / 2);
		// y grows southward, so the upper y bound gives the lower latitude and the pair is
		// swapped.
		if (minLat > maxLat) {
			float tmp = minLat;
			minLat = maxLat;
			maxLat = tmp;
		}
		return Utils.replace(Utils.replace(Utils.replace(Utils.replace(Utils.replace(s1,
				"!minlon!", xToLon(x - spanX / 2)), "!minlat!", minLat), "!maxlon!", xToLon(x + spanX / 2)), "!maxlat!", maxLat), "!zoom!",
				17 - zoom);
	}

	public final float getCenterLongitude() {
		return xToLon(centerX);
	}
	
	/**
	 * Maps 0..2^25 to -180..180 degrees; x = 2^24 gives 0.
	 */
	public static float xToLon(int x)
	{
		return (x * 180.0f / (1 << 24)) - 180;
	}


	public final float getCenterLatitude() {
		return yToLat(centerY);
	}

	/** Inverse Mercator projection. */
	public static float yToLat(int y) {
		// Inverse of latToY: the divisor equals 2^24 / pi, so y = 2^24 gives latitude 0 and
		// smaller y gives northern latitudes.
		return (float) Math.toDegrees(Float11.atan(Float11.exp((y - 1.6777216E7f) / -5.340353715440872E6)) * 2.0 - Math.PI / 2.0);
	}

	/**
	 * Inverse of xToLon; 0 degrees gives 2^24 and 180 degrees gives 2^25.
	 */
	public static int lonToX(float lon) {
		return (int) ((1 << 24) * (lon + 180.0f) / 180.0f);
	}

	/** Mercator projection. */
	public static int latToY(float lat) {
		// Latitude is clamped to -89..89 because the logarithm below grows without limit toward
		// the poles.
		if (lat < -89)
			lat = -89;
		if (lat > 89)
			lat = 89;
		double sin = Math.sin(Math.toRadians(lat));
		return (int) ((1.0 - Float11.log((1.0 + sin) / (1.0 - sin)) / (2 * Math.PI)) * (1 << 24));
	}

	/**
	 * Parses "lon lat zoom flag" separated by single spaces; flag counts as satellite only if it
	 * starts with "true". With fewer than three spaces indexOf returns -1 and substring throws,
	 * and bad numbers make parseFloat or parseInt throw.
	 */
	public final void gotoPosition(String position) {
		int sp1 = position.indexOf(' ');
		float lon = Float.parseFloat(position.substring(0, sp1));
		int sp2 = position.indexOf(' ', sp1 + 1);
		float lat = Float.parseFloat(position.substring(sp1 + 1, sp2));
		int sp3 = position.indexOf(' ', sp2 + 1);
		gotoPosition(lon, lat, Integer.parseInt(position.substring(sp2 + 1, sp3)),
				position.substring(sp3 + 1).startsWith("true"));
	}

	public final void gotoPosition(Marker marker) {
		gotoPosition(marker.lon, marker.lat, marker.zoom, marker.satellite);
	}

	/**
	 * Moves the center and zoom at once; setZoom already drops tiles on a zoom change, and the
	 * check below also drops them on a same-zoom jump larger than the view.
	 */
	public final void gotoPosition(float lon, float lat, int newZoom, boolean satellite) {
		if (ImageUtils.debug)
			System.out.println("Goto  lon:" + lon + " lat:" + lat);
		int oldX = centerX;
		int oldY = centerY;
		// scale uses the new zoom, so the jump is measured in screen pixels at the destination
		// level.
		int scale = 1 << newZoom;
		centerX = lonToX(lon);
		centerY = latToY(lat);
		setZoom(newZoom);
		satelliteMode = satellite;
		// Drop loaded tiles when jumping more than a screen away
		if (Math.abs((oldX - centerX) / scale) > getWidth() || Math.abs((oldY - centerY) / scale) > height)
			TileImage.invalidateAll();
	}

	public static int buttonSize = 20;
	public static int buttonX = 30;

	/**
	 * Steps through elements by increment with wrap-around, centers on the chosen one and makes it
	 * the target; returns false only for an empty list.
	 */
	public final boolean selectElement(int increment) {
		if (elements.size() == 0)
			return false;
		// With no selection, 1 picks index 0 and -1 gives -2, which wraps to the last element; a
		// selection not found in elements also starts from index -1.
		int pos = -1 + increment;

		if (selected != null)
			pos = elements.indexOf(selected) + increment;
		if (pos >= elements.size())
			pos = 0;
		if (pos < 0)
			pos = elements.size() - 1;
		selected = (Marker) elements.elementAt(pos);

		if (ImageUtils.debug)
			System.out.println("new pos:" + pos);
		gotoPosition(selected.lon, selected.lat, zoom, satelliteMode);
		target = selected;
		// Choosing a target by hand turns off GPS tracking.
		if (gpsEnabled)
			trackEnabled = false;
		repaint();
		return true;
	}

	/**
	 * Draws the message straight away and also queues it so the next paint shows it once more.
	 */
	public final void showMessage(String message) {
		pendingMessage = message;
		drawLabelBox(getGraphics(), message, viewX + 10, height-50, 0, 0xFFFFFF);
	}

	/**
	 * The three button boxes sit at buttonX, buttonX + size + 4 and buttonX + 2 * size + 8, each
	 * buttonSize wide at y 4..4 + buttonSize; other taps select markers.
	 */
	public final void pointerPressed(int x, int y) {
		if (x >= buttonX && x <= (buttonX + buttonSize) && y >= 4 && y <= (4 + buttonSize)) {
			showMessage("Zoom +");
			setZoom(zoom - 1);
		} else
			if (x >= (buttonX + buttonSize + 4) && x <= (buttonX + 2 * buttonSize + 4) && y >= 4 && y <= (4 + buttonSize)) {
				showMessage("Zoom -");
				setZoom(zoom + 1);
			} else
				if (x >= (buttonX + buttonSize * 2 + 8) && x <= (buttonX + 3 * buttonSize + 8) && y >= 4 && y <= (4 + buttonSize)) {
					fullScreen = !fullScreen;
					setFullScreenMode(fullScreen);
					if (fullScreen)
						showMessage("FullScreen");
					else
						showMessage("Normal");
				} else {
					lastPointerX = x;
					lastPointerY = y;
					Marker oldSel = selected;

					// The tap is converted to map units relative to the view center; tapping the
					// current selection again, including when both are null, passes it to the
					// listener.
					selected = findElementAt(null, centerX + (lastPointerX - width / 2) * (1 << zoom), centerY + (lastPointerY - height / 2) * (1 << zoom), zoom, 5, false);
					if(selected==oldSel && listener!=null) {
						listener.showPlaceDetails(this,selected);
					}
				}
		repaint();
	}
	
	/**
	 * Called each second from run(); after the view has stayed unchanged for more than 3 seconds
	 * it calls the route's onIdle once if autoRefresh is set, and idleSince = 0 keeps it from
	 * firing again until the view moves.
	 */
	public final void updateIdle(){
		if(centerX==lastViewX && centerY==lastViewY&& lastViewZoom==zoom){
			if(idleSince!=0 && System.currentTimeMillis()-idleSince>3000){
				idleSince=0;
				if(currentRoute!=null && currentRoute.autoRefresh)
					currentRoute.onIdle(this);
			}
		}else
			idleSince=System.currentTimeMillis();
		lastViewX=centerX;
		lastViewY=centerY;
		lastViewZoom=zoom;
	}

	/**
	 * Pans by the pointer movement since the last press or drag, so the map follows the finger;
	 * pointerPressed must have set lastPointerX and lastPointerY first.
	 */
	public final void pointerDragged(int x, int y) {
		if(ImageUtils.debug)
			System.out.println("dragged:"+x+" "+y);
		int dx = x - lastPointerX;
		int dy = y - lastPointerY;
		centerX -= dx * (1 << zoom);
		centerY -= dy * (1 << zoom);
		lastPointerX = x;
		lastPointerY = y;
		repaint();
	}
	
	public void keyRepeated(int i) {
		keyPressed(i);
	}

	public String[] menuItems={"Extended Menu:","'1' Enable/Dis Lat/Lon","'2' Enable Scale Bar","'3' AutoTrack (GPS)","'4' Record (GPS)","'5' Pause","'6' Do not use network"};
	public Marker selected=null;

	/**
	 * The listener is asked first and the canvas acts only when it returns true or when there is
	 * no listener.
	 */
	public void keyPressed(int code) {
		if(listener==null || listener.handleKey(this,code)){
			handleKey(code);
		}
		super.keyPressed(code);
	}
	
	/**
	 * With the menu open, digits toggle settings and any key closes the menu; otherwise keys zoom,
	 * select, switch source or mode, and arrow game actions pan the map or move the zoom preview.
	 */
	public final void handleKey(int code) {
		int action = getGameAction(code);

		if (ImageUtils.debug)
			System.out.println("code :" + code + "(" + (char) code + ") action:" + action);

		boolean doneAnAction = false;
		int s = 1 << zoom;
		if (menuVisible) {
			switch (code) {
				case '1':
					if (showLatLon = !showLatLon)
						showMessage("Display Lat/Lon");
					else
						showMessage("Hide Lat/Lon");
					if (ImageUtils.debug)
						TileImage.printStatus();
					break;
				case '2':
					if (showScaleBar = !showScaleBar)
						showMessage("Show scale bar");
					else
						showMessage("Remove scale bar");
					break;
				case '3':
					trackEnabled = !trackEnabled;
					break;
				case '4':
					recording = !recording;
					if (!recording) {
						// Stopping a recording completes the saved route and reports how many
						// points were saved; starting creates a new empty route.
						savedRoute.complete();
						showSaving();
					} else
						savedRoute = LocationInfo.create(null, "");
					break;
				case '5':
					if (recording)
						recordIndicatorFilled = !recordIndicatorFilled;
					break;
				case '6':
					if (TileImage.securityError = !TileImage.securityError)
						showMessage("Network disabeld");
					else
						showMessage("Network enabeld");
					break;
				case '7':
					TileImage.printStatus();
					break;
			}
			menuVisible = false;
			repaint();
			return;

		}

		switch (code) {
			case '3':
			case 'i':
			case '+':
				if (zoom > -2) {
					// Zoom in only moves the preview target, previewZoom. The zoom itself changes when
					// '5', space or FIRE calls applyPreviewZoom.
					if (!zoomPreview) {
						previewX = width / 2;
						previewY = height / 2;
						previewZoom = zoom;
					}
					// previewZoom can reach -2 here; setZoom raises it to 0 when the preview is
					// applied.
					if (previewZoom > -2)
						previewZoom--;

					zoomPreview = true;
					showMessage("Zoom in...");
				}
				doneAnAction = true;
				break;
			case '1':
			case '-':
			case 'u':
				if (zoom < 17) {
					// During a preview, zoom out first undoes preview steps and ends the preview
					// once it is back at the current zoom.
					if (zoomPreview) {
						previewZoom++;
						if (previewZoom == zoom)
							zoomPreview = false;
					} else
						setZoom(zoom + 1);

					showMessage("Zoom out...");
				}
				doneAnAction = true;
				break;
			case '9':
			case 'p':
				if (selectElement(1))
					showMessage("Sel next element...");
				else
					showMessage("No element to select.");
				doneAnAction = true;
				break;
			case '7':
			case 'o': //Previous
				if (selectElement(-1))
					showMessage("Sel previous element...");
				else
					showMessage("No element to select.");
				doneAnAction = true;
				break;
			case '5':
			case ' ':
				if (!zoomPreview) {
					toggleSatellite();
					doneAnAction = true;
				} else {
					applyPreviewZoom();
					doneAnAction = true;
				}
				break;
			case '*':
			case 'a':
			case 'm':
				menuVisible = (menuVisible) ?false:true;
				break;
			case '0':
			case 'd':
				// setProvider wraps after index 3, so the key cycles through four sources.
				setProvider(getProvider() + 1);
				switch (getProvider()) {
				case 0:
					showMessage("Using Google data");
					break;
				case 1:
					showMessage("Using VirtualEarth data");
					break;
				case 2:
					showMessage("Using Ask.com data");
					break;
				case 3:
					showMessage("Using Yahoo.com data");
					break;
				default:
					break;
				}
				
				zoomPreview = false;
				doneAnAction = true;
				break;
			case '#':
			case 'q':
				if (showScaleBar = !showScaleBar){
					showMessage("Show scale bar");	
				}
				else
					showMessage("Remove scale bar");
				TileImage.printStatus();
				doneAnAction = true;
				break;

		}

		// Keys handled as commands skip the game-action switch, since a key code can also map to a
		// game action.
		if (doneAnAction) {
		} else
			if (!zoomPreview) {
				switch (action) {
					case UP:
						// Arrow keys pan 20 screen pixels, that is 20 * 2^zoom map units.
						centerY -= 20 * s;
						break;
					case DOWN:
						centerY += 20 * s;
						break;
					case LEFT:
						centerX -= 20 * s;
						break;
					case RIGHT:
						centerX += 20 * s;
						break;
					case FIRE:
						if(listener!=null && selected!=null)
							listener.showPlaceDetails(this,selected);
						break;
				}
			} else
				switch (action) {
					case Canvas.UP:
						previewY -= 4;
						break;
					case Canvas.DOWN:
						previewY += 4;
						break;
					case Canvas.LEFT:
						previewX -= 4;
						break;
					case Canvas.RIGHT:
						previewX += 4;
						break;
					case FIRE:
						applyPreviewZoom();
						break;
				}
		repaint();
	}

	/**
	 * Recenters on the preview box, using the scale of the current zoom, before switching levels;
	 * with width 240, previewX 150 and zoom 10 the center moves 30 * 1024 units right.
	 */
	public final void applyPreviewZoom() {
		zoomPreview = false;
		int s = 1 << zoom;
		centerX += (previewX - width / 2) * s;
		centerY += (previewY - height / 2) * s;
		setZoom(previewZoom);
	}

	public final boolean toggleSatellite() {
		satelliteMode = !satelliteMode;
		TileImage.invalidateAll();
		if (satelliteMode)
			showMessage("Switching to satellite mode");
		else
			showMessage("Switching to map mode");
		return satelliteMode;
	}

	public static int getProvider() {
		return providerIndex;
	}

	/**
	 * Only a real change of source drops the cached tiles.
	 */
	public static void setProvider(int p) {
		p = p % 4;
		if (p != providerIndex) {
			providerIndex = p;
			TileImage.invalidateAll();
		}
	}

	public final void requestRepaint() {
		repaint();
	}

	public final void showSaving() {
		showMessage("Saving " + LocationInfo.savedCount + " datas...");
	}

	public final void refresh() {

		repaint();
	}

	public final void fitToView() {
		zoomToFit(100);
	}

	/**
	 * Centers on the bounding box of the elements, or of the path when there are no elements, and
	 * picks the smallest zoom whose view holds the box; does nothing when both are empty.
	 */
	public final void zoomToFit(int factor)
	{
		int i, x, y;
		// The start values lie outside the 0..2^25 coordinate range so the first point always
		// replaces them.
		int minX = 0x2000000;
		int minY = 0x2000000;
		int maxX = -0x2000000;
		int maxY = -0x2000000;

		if (elements.size() == 0 && overlayPath==null)
			return;

		if (elements.size() == 0)
			for (i = 0; i < overlayPath.length && overlayPath[i] != -1; i = i + 2) {
				if (overlayPath[i + 1] > maxX)
					maxX = overlayPath[i + 1];
				if (overlayPath[i + 1] < minX)
					minX = overlayPath[i + 1];
				if (overlayPath[i] > maxY)
					maxY = overlayPath[i];
				if (overlayPath[i] < minY)
					minY = overlayPath[i];
			}
		for (Enumeration e = elements.elements(); e.hasMoreElements();) {
			Marker marker = (Marker) e.nextElement();
			x = marker.mapX;
			y = marker.mapY;
			if (x > maxX)
				maxX = x;
			if (y > maxY)
				maxY = y;
			if (x < minX)
				minX = x;
			if (y < minY)
				minY = y;
		}

		int newCX = (maxX + minX) / 2;
		int newCY = (maxY + minY) / 2;
		centerX = newCX;
		centerY = newCY;
		// With factor 100 this is ten times span per screen pixel, and (z + 5) / 10 rounds it; a
		// span of 300000 over 240 px gives 12500, then 1250, and rz becomes 11 because 2^11 = 2048
		// is the first power not below 1250.
		int zoomX = (int) (((long)(maxX - minX) * 1000) / (width * factor));
		int zoomY = (int) (((long)(maxY - minY) * 1000) / (height * factor));
		int z = Math.max(zoomX, zoomY);
		z = (z + 5) / 10;
		int rz = 0;
		while ((1 << rz) < z)
			rz++;
		// Capped at 16, one below the coarsest level.
		if (rz > 16) rz = 16;
		setZoom(rz);
		if(ImageUtils.debug)
			System.out.println("zoomx:" + zoomX + " zoomy:" + zoomY + " rz:" + rz);
	
	}
	
	
	/**
	 * A black copy offset by one pixel keeps white text readable on both light and dark tiles.
	 */
	public static void drawShadowText(Graphics g, String txt, int x, int y) {
		g.setColor(0, 0, 0);
		g.drawString(txt, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 255);
		g.drawString(txt, x, y, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Lays out items right to left from 10 px before the right edge; while recording it shows the
	 * saved count and a filled square when recordIndicatorFilled is set, else a triangle.
	 */
	public final void drawStatusBar(Graphics g) {

		int pos = getWidth() - 10;

		if (gpsEnabled) {
			pos -= g.getFont().stringWidth("GPS");
			drawShadowText(g, "GPS", pos, height-fontHeight - 4);
			if (trackEnabled) {
				pos -= g.getFont().stringWidth("TRACK/");
				drawShadowText(g, "TRACK/", pos, height-fontHeight - 4);
				pos -= 4;
			}

			if (recording) {
				g.setColor(0xFF0000);
				g.drawString(Integer.toString(LocationInfo.savedCount), pos - fontHeight - 6, height-fontHeight - 4, Graphics.TOP | Graphics.RIGHT);
				if (recordIndicatorFilled) {

					g.fillRoundRect(pos - fontHeight - 4, height-fontHeight - 4, fontHeight, fontHeight, 5, 5);
					g.setColor(0);
					g.drawRoundRect(pos - fontHeight - 4, height-fontHeight - 4, fontHeight, fontHeight, 5, 5);
				} else {
					int topY = height-fontHeight - 4;
					int middle = height - fontHeight / 2 - 4;
					g.fillTriangle(pos - fontHeight - 4, topY, pos - fontHeight - 4, height - 4, pos - 4, middle);
					g.drawLine(pos - fontHeight - 4, topY, pos - fontHeight - 4, height - 4);
					g.drawLine(pos - fontHeight - 4, height - 4, pos - 4, middle);
					g.drawLine(pos - fontHeight - 4, topY, pos - 4, middle);
				}
			}
		}
	}

	/**
	 * Receives key events first and place-detail requests; null leaves the canvas to handle every
	 * key itself.
	 */
	public MapMain listener;
	public String statusText=null;
	/**
	 * Route markers set by setRoute and cycled by selectElement; overlays below are drawn and
	 * hit-tested too but are not cleared by clearOverlays.
	 */
	public Vector elements=new Vector();
	public Vector overlays=new Vector();
	/**
	 * Route polyline as (y, x) pairs in map units, drawn in blue; overlayPathAlt is drawn the same
	 * way in green.
	 */
	public int[] overlayPath=null;
	public int[] overlayPathAlt=null;
	/**
	 * Marker the arrow and distance point to; selectElement sets it and clearOverlays removes it.
	 */
	public Marker target=null;
	
	public boolean showHeapUsage=true;
	public boolean trackEnabled=true;
	public boolean recording=false;
	public boolean recordIndicatorFilled=false;
	public int userId=-1;
	/**
	 * Loop flag for run(); stopRunning clears it, and run sets it again when a new thread starts.
	 */
	public boolean running=true;
	public LocationInfo savedRoute=null;
}
