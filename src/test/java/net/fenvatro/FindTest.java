/*
 * Drives MapMain's Find form through the search replies. A first query for the default "Sushi" in
 * New York lists three results, and choosing one centres the map on it with a marker that carries
 * its phone number. A later "Pizza" query with no match in the view over Paris ends in an alert.
 * After exit and restart, the form's pop-ups still list the earlier requests and places.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.fenvatro.map.Marker;

import org.junit.Test;

import stubs.Phone;

public class FindTest {
	@Test
	public void resultsMoveTheMapTheHistoriesFillAndStayAndNoMatchShowsTheError() throws Exception {
		MapMain midlet = MapPhone.start();
		Phone.command(midlet.mapScreen, "Find");
		assertEquals("Sushi", field(midlet.findForm, 0).getString());
		field(midlet.findForm, 2).setString("New York");
		Phone.command(midlet.findForm, "OK");
		assertEquals("Fetching", midlet.fetchAlert.getTitle());
		Phone.waitUntil(() -> Phone.current(midlet) == midlet.resultsList && midlet.resultsList.size() == 3);
		assertEquals("Sushi Nori Bar", midlet.resultsList.getString(1));

		MapPhone.select(midlet, midlet.resultsList, 1);
		MapPhone.showing(midlet, midlet.mapScreen);
		assertEquals(40.7628f, midlet.mapScreen.getCenterLatitude(), 0.0005f);
		assertEquals(-73.9762f, midlet.mapScreen.getCenterLongitude(), 0.0005f);
		assertEquals(3, midlet.mapScreen.elements.size());
		midlet.mapScreen.pointerPressed(midlet.mapScreen.width / 2, midlet.mapScreen.height / 2);
		Phone.paint(midlet.mapScreen);
		Marker nori = midlet.mapScreen.selected;
		assertSame(midlet.mapScreen.elements.elementAt(1), nori);
		assertEquals("(212) 555-0156", nori.phone);
		Phone.key(midlet.mapScreen, '9'); // the next result becomes the target
		Phone.command(midlet.mapScreen, "MyPlaces");
		MapPhone.select(midlet, midlet.placesList, 0);
		Phone.paint(midlet.mapScreen); // the target, far from San Francisco, is drawn

		// the previous requests and places fill the fields; no pizza in the view over Paris
		Phone.command(midlet.mapScreen, "MyPlaces");
		MapPhone.select(midlet, midlet.placesList, 2);
		Phone.command(midlet.mapScreen, "Find");
		Form form = midlet.findForm;
		field(form, 0).setString("Pizza");
		pick(midlet, (ChoiceGroup) form.get(3), 0);
		// Picking entry 0 of the place pop-up fills field 2 with the earlier place as it was
		// stored, with + for the space.
		assertEquals("New+York", field(form, 2).getString());
		field(form, 2).setString("");
		Phone.command(form, "OK");
		Phone.waitUntil(() -> Phone.current(midlet) instanceof Alert
				&& ((Alert) Phone.current(midlet)).getString().equals("No result for \"Pizza\" in this view"));

		Phone.command(midlet.mapScreen, "Exit");
		MapMain again = MapPhone.restart(midlet);
		Phone.command(again.mapScreen, "Find");
		ChoiceGroup requests = (ChoiceGroup) again.findForm.get(1);
		// The request history holds two entries, newest first, "Pizza" then "Sushi", and picking
		// entry 1 puts "Sushi" back into field 0.
		assertEquals(2, requests.size());
		assertEquals("Pizza", requests.getString(0));
		pick(again, requests, 1);
		assertEquals("Sushi", field(again.findForm, 0).getString());
		assertEquals("New+York", ((ChoiceGroup) again.findForm.get(3)).getString(1));
	}

	/**
	 * Form items go by position: 0 is the request text, 1 the pop-up of past requests, 2 the place
	 * and 3 the pop-up of past places.
	 */
	static TextField field(Form form, int index) {
		return (TextField) form.get(index);
	}

	/** Picks an entry of a pop-up, as the phone tells the form's listener. */
	static void pick(MapMain midlet, ChoiceGroup choice, int index) {
		choice.setSelectedIndex(index, true);
		midlet.itemStateChanged(choice);
	}
}
