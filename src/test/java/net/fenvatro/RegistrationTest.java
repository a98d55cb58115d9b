/*
 * Starts the viewer on a fresh phone whose registration server, set by system properties, offers
 * version 2.0, pushes settings, adds Louvre and removes Paris. A MicroEmulator message listener
 * collects the text of the requests the phone opens, so OK on the download alert can be seen to
 * ask for the new version's JAD. A second start, with a nickname containing '&', checks that the
 * Id is kept, the greeting shows the whole nick and the pushed places remain.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.app.ui.Message;

import stubs.Phone;

public class RegistrationTest {
	@Test
	public void aNewPhoneKeepsItsIdSeesTheInfoGetsTheDownloadOfferAndThePushedSettingsAndPlaces() throws Exception {
		System.setProperty("stubs.register.version", "2.0");
		System.setProperty("stubs.register.settings", "drawLatLon=true;bufferSize=16;nick=Zed");
		System.setProperty("stubs.register.places", "name:Louvre!lon:2.3376!lat:48.8606");
		System.setProperty("stubs.register.removedPlaces", "Paris");
		StringBuffer requests = new StringBuffer();
		Message.addListener((level, title, text, error) -> requests.append(text));
		MapMain midlet = (MapMain) Phone.start(MapMain.class.getName());
		UpdateChecker checker = (UpdateChecker) Phone.current(midlet);
		Phone.waitUntil(() -> checker.downloadAlert != null && Phone.current(midlet) == checker.downloadAlert);
		// With -1 as the default, an unset Id would fail the text check below.
		int id = midlet.settings.get("Id", -1);
		assertEquals("Registered as phone " + id, checker.getString());
		assertEquals("true", midlet.settings.get("drawLatLon", null));
		assertEquals(16, midlet.settings.get("bufferSize", 0));
		assertEquals("Zed", midlet.settings.get("nick", null));
		assertNotNull(midlet.findPlace("Louvre"));
		assertNull(midlet.findPlace("Paris"));
		Phone.command(checker.downloadAlert, "OK");
		Phone.waitUntil(() -> requests.indexOf("http://j2memap.example/download/j2memap-2.0.jad") >= 0);
		MapPhone.showing(midlet, midlet.mapScreen);

		// the next start: the same Id, welcomed back by a nickname the server reads whole, the places
		// as they were left
		System.clearProperty("stubs.register.version");
		midlet.settings.put("nick", "Ann & Bo");
		// The nick is saved before the new MapMain starts, so the second start sees it.
		midlet.settings.save(false);
		MapMain again = new MapMain();
		again.startApp();
		Phone.waitUntil(() -> Phone.current(again) instanceof UpdateChecker
				&& ((UpdateChecker) Phone.current(again)).getString().equals("Welcome back, Ann & Bo"));
		assertEquals(id, again.settings.get("Id", -1));
		assertNotNull(again.findPlace("Louvre"));
		assertNull(again.findPlace("Paris"));
	}
}
