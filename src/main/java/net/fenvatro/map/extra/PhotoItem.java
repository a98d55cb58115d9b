package net.fenvatro.map.extra;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * A place's photo, centered in its details form.
 */
public final class PhotoItem extends ImageItem {
    public PhotoItem(Image photo) {
        super(null, photo, ImageItem.LAYOUT_CENTER, null);
    }
}
