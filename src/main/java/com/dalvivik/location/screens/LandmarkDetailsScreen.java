/*
 * Builds a read-only details list for one landmark: its description, coordinates and accuracy, an
 * optional distance from the user's own position and, when the landmark carries address info, four
 * address fields. Rows are written in order into an eight-slot array with a running index. The
 * array is then trimmed to the rows actually made, and the landmark's name becomes the bar title.
 * The landmark stays available through getLandmark() for whoever acts on this screen.
 */
package com.dalvivik.location.screens;

import com.dalvivik.location.Buddy;
import com.dalvivik.location.BuddyLocator;
import com.dalvivik.location.LocationFormatter;
import com.dalvivik.logger.impl.Logger;
import com.dalvivik.midp.gui.bars.TextBar;
import com.dalvivik.midp.gui.displays.ItemMenuCanvas;
import com.dalvivik.midp.gui.items.IconItem;
import com.dalvivik.midp.gui.items.TextItem;
import com.dalvivik.midp.gui.tooltip.Tooltip;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.AddressInfo;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Landmark;
import javax.microedition.location.QualifiedCoordinates;

public class LandmarkDetailsScreen extends ItemMenuCanvas {
	public static final Logger logger = new Logger(LandmarkDetailsScreen.class.getName(), 0);

	protected Font font;
	protected Landmark landmark;

	/**
	 * myself supplies the user's own position. NaN in either its latitude or its longitude
	 * suppresses the distance row.
	 */
	public LandmarkDetailsScreen(Font aFont, int backgroundColor, Image background, Landmark landmark, Image tooltipImage, Font tooltipFont, Buddy myself) {
		super(null, new TextItem[0], backgroundColor, background);

		font = aFont;
		this.landmark = landmark;

		// Eight slots cover the largest case: three fixed rows, one distance row and four address
		// rows.
		TextItem[] newItems = new TextItem[8];
		// index counts the rows filled so far and ends as the final item count.
		int index = 0;

		logger.debug("_landmark:" + this.landmark);

		TextItem descriptionItem = new IconItem(12897494, font, 0, 23, null);
		String description = this.landmark.getDescription();

		// A missing description shows a placeholder so the first row never has null text.
		if( description == null ) {
			description = "No description";
		}

		descriptionItem.setText(description);

		Tooltip descriptionTooltip = new Tooltip(tooltipImage, tooltipFont, 0);
		descriptionTooltip.setText("Description");
		descriptionItem.setTooltip(descriptionTooltip);
		newItems[index++] = descriptionItem;

		TextItem latLonItem = new IconItem(12897494, font, 0, 23, null);
		// A landmark may have no coordinates: its location reads N/A and its accuracy is not set.
		QualifiedCoordinates coordinates = landmark.getQualifiedCoordinates();
		latLonItem.setText(coordinates == null ? "N/A" : LocationFormatter.formatCoordinates(coordinates.getLatitude(), coordinates.getLongitude()));
		Tooltip latLonTooltip = new Tooltip(tooltipImage, tooltipFont, 0);
		latLonTooltip.setText("Location in latitude");
		latLonTooltip.setSubText(" and longitude.");
		latLonItem.setTooltip(latLonTooltip);
		newItems[index++] = latLonItem;

		TextItem accuracyItem = new IconItem(12897494, font, 0, 23, null);
		// Missing coordinates become NaN here, so they take the same "No accuracy set" branch as
		// an unset accuracy.
		double accuracy = coordinates == null ? Double.NaN : coordinates.getHorizontalAccuracy();
		if( !Float.isNaN( (float) accuracy) ) {
			accuracyItem.setText(new StringBuffer().append(accuracy).append(" meters").toString());
		}
		else {
			accuracyItem.setText("No accuracy set");
		}
		Tooltip accuracyTooltip = new Tooltip(tooltipImage, tooltipFont, 0);
		accuracyTooltip.setText("Accuracy");
		accuracyItem.setTooltip(accuracyTooltip);
		newItems[index++] = accuracyItem;

		TextItem distanceItem = new IconItem(12897494, font, 0, 23, null);
		// Distance is only shown when our own position is known
		if( landmark.getQualifiedCoordinates() != null && !Float.isNaN( (float) myself.getLatitude()) && !Float.isNaN( (float) myself.getLongitude())) {
			// This replaces the placeholder item made just above with one carrying the distance
			// icon. When the condition fails, the placeholder is dropped and no row is added.
			distanceItem = new IconItem(12897494, font, 0, 23, BuddyLocator.loadImage("/icon_distance.png"));
			// Altitude is left NaN; distance() works on latitude and longitude only.
			Coordinates myselfCoords = new Coordinates(myself.getLatitude(), myself.getLongitude(), Float.NaN);

			// distance() returns meters, which LocationFormatter turns into display text.
			distanceItem.setText(LocationFormatter.formatDistance(landmark.getQualifiedCoordinates().distance(myselfCoords)));
			Tooltip distanceTooltip = new Tooltip(tooltipImage, tooltipFont, 0);
			distanceTooltip.setText("Distance from you");
			distanceTooltip.setSubText(" to landmark.");
			distanceItem.setTooltip(distanceTooltip);
			newItems[index++] = distanceItem;
		}
		AddressInfo addressInfo = landmark.getAddressInfo();
		logger.debug("AddressInfo:" + addressInfo);
		// Each of the four address fields below turns null into an empty string. As a result, all
		// four address rows are present whenever address info exists, though some may show blank
		// text.
		if( addressInfo != null ) {
			// extension
			String addressExtension = addressInfo.getField(AddressInfo.EXTENSION);
			if( addressExtension == null ) {
				addressExtension = "";
			}

			TextItem extensionAddressItem = new IconItem(12897494, font, 0, 23, null);
			extensionAddressItem.setText(addressExtension);
			Tooltip extensionTooltip = new Tooltip(tooltipImage, tooltipFont, 0);
			extensionTooltip.setText("Address extension.");
			extensionTooltip.setSubText(" E.g. flat number.");
			extensionAddressItem.setTooltip(extensionTooltip);
			newItems[index++] = extensionAddressItem;

			// Street
			String street = addressInfo.getField(AddressInfo.STREET);
			if( street == null ) {
				street = "";
			}

			TextItem streetItem = new IconItem(12897494, font, 0, 23, null);
			streetItem.setText(street);
			Tooltip streetTooltip = new Tooltip(tooltipImage, tooltipFont, 0);
			streetTooltip.setText("Street name and");
			streetTooltip.setSubText(" number.");
			streetItem.setTooltip(streetTooltip);
			newItems[index++] = streetItem;

			// Postal code
			String postalCode = addressInfo.getField(AddressInfo.POSTAL_CODE);
			if( postalCode == null ) {
				postalCode = "";
			}

			TextItem postalCodeItem = new IconItem(12897494, font, 0, 23, null);
			postalCodeItem.setText(postalCode);
			Tooltip postalCodeTooltip = new Tooltip(tooltipImage, tooltipFont, 0);
			postalCodeTooltip.setText("Zip or postal code.");
			postalCodeItem.setTooltip(postalCodeTooltip);
			newItems[index++] = postalCodeItem;

			// City
			String city = addressInfo.getField(AddressInfo.CITY);
			if( city == null ) {
				city = "";
			}

			TextItem cityItem = new IconItem(12897494, font, 0, 23, null);
			cityItem.setText(city);
			Tooltip cityTooltip = new Tooltip(tooltipImage, tooltipFont, 0);
			cityTooltip.setText("City or town");
			cityTooltip.setSubText(" name.");
			cityItem.setTooltip(cityTooltip);
			newItems[index++] = cityItem;

			// With every row filled (index 8) this array is used as is; otherwise the trimming
			// below replaces it.
			items = newItems;
		}
		// When address info is missing, this block is what sets items at all, since the assignment
		// above only runs inside the address branch.
		if (index < newItems.length) {
			// Without address info or without the distance row, only the first index rows are
			// copied, giving 3, 4 or 7 items and no empty slots.
			items = new TextItem[index];
			for (int i = 0; i < items.length; i++) {
				items[i] = newItems[i];
			}
		}

		bar = new TextBar(12829635, font, 0);
		((TextBar) bar).setText(this.landmark.getName());

		// Selecting row 0 is safe to index because the first three rows are always added.
		this.selectedIndex = 0;
		items[this.selectedIndex].setSelected(true);
	}

	/**
	 * Returns the landmark
	 * 
	 * @return Landmark The landmark.
	 */
	public final Landmark getLandmark() {
		// Returns the same landmark passed to the constructor; this screen never clears it.
		return landmark;
	}
}
