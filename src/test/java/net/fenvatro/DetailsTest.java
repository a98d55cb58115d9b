/*
 * Records the emulator's messages so that platform requests can be seen. It selects Paris from My
 * Places, taps the screen centre to select its marker, and fires to open the place form. The
 * form's phone field holds only the digits of the number set on the marker. Tel... then issues a
 * tel: request with those digits, and the map is shown again.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import net.fenvatro.map.Marker;

import org.junit.Test;
import org.microemu.app.ui.Message;

import stubs.Phone;

public class DetailsTest {
	@Test
	public void fireOnTheSelectedPlaceShowsItsFormAndTelCalls() throws Exception {
		StringBuffer requests = new StringBuffer();
		Message.addListener((level, title, text, error) -> requests.append(text));
		MapMain midlet = MapPhone.start();
		Marker paris = midlet.findPlace("Paris");
		paris.phone = "(01) 42-76 40 40";
		Phone.command(midlet.mapScreen, "MyPlaces");
		MapPhone.select(midlet, midlet.placesList, 2);
		// a tap on the place selects it, fire shows it
		midlet.mapScreen.pointerPressed(midlet.mapScreen.width / 2, midlet.mapScreen.height / 2);
		assertSame(paris, midlet.mapScreen.selected);
		Phone.key(midlet.mapScreen, midlet.mapScreen.getKeyCode(Canvas.FIRE));
		MapPhone.showing(midlet, midlet.placeForm);
		assertEquals("Paris", midlet.placeForm.getTitle());
		assertEquals("0142764040", ((TextField) midlet.placeForm.get(1)).getString());

		Phone.command(midlet.placeForm, "Tel...");
		Phone.waitUntil(() -> requests.indexOf("tel:0142764040") >= 0);
		MapPhone.showing(midlet, midlet.mapScreen);
	}
}
