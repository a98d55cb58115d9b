/*
 * Opens the Go To form from More Fun row 2, types a longitude, a latitude and a zoom into its
 * three items, and checks that OK recentres the map and sets the zoom to those values.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import stubs.Phone;

public class GoToTest {
	@Test
	public void theTypedLonLatAndZoomMoveTheMap() throws Exception {
		MapMain midlet = MapPhone.start();
		MapPhone.moreFun(midlet, 2);
		MapPhone.showing(midlet, midlet.goToForm);
		((TextField) midlet.goToForm.get(0)).setString("-74.04");
		((TextField) midlet.goToForm.get(1)).setString("40.69");
		((Gauge) midlet.goToForm.get(2)).setValue(3);
		Phone.command(midlet.goToForm, "OK");
		MapPhone.showing(midlet, midlet.mapScreen);
		// The small tolerance allows for the round trip through the map's integer coordinates.
		assertEquals(-74.04f, midlet.mapScreen.getCenterLongitude(), 0.001f);
		assertEquals(40.69f, midlet.mapScreen.getCenterLatitude(), 0.001f);
		assertEquals(3, midlet.mapScreen.zoom);
	}
}
