/*
 * A List screen that, once handed a remote device through exchangeDevice, asks the discovery agent
 * for services with the serial-port UUID and requests the name attribute. Each record found is
 * kept and appended as a row under "New search", labelled by its name or else its connection URL.
 * On completion the title shows the count, and an error or an unreachable device also raises an
 * alert through the GUI. transID tracks the running search so that stopSearch can cancel it.
 */
package com.dalvivik.buddylocator2.screens;

import com.dalvivik.buddylocator2.BuddyLocatorGUI;
import com.dalvivik.logger.impl.Logger;

import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.List;

/**
 * The Bluetooth service list: "New search", then each serial-port service found on the device it
 * is handed, by service name.
 */
public class ServiceSearchList extends List implements BluetoothDeviceList, DiscoveryListener {
	private static final Logger log = new Logger(ServiceSearchList.class.getName(), 0);
	private static final UUID SERIAL_PORT = new UUID(0x1101);
	/**
	 * Attribute id requested with the default ones and read back in servicesDiscovered as the row
	 * label.
	 */
	private static final int SERVICE_NAME = 0x0100;
	private final Vector services = new Vector();
	private DiscoveryAgent agent;
	/**
	 * -1 means no search is running; exchangeDevice sets it and serviceSearchCompleted resets it.
	 */
	private int transID = -1;
	private BuddyLocatorGUI gui;

	public ServiceSearchList() {
		super("Searching services...", List.IMPLICIT);
		append("New search", null);
	}

	public void setGui(BuddyLocatorGUI gui) {
		this.gui = gui;
	}

	public void stopSearch() {
		// Also keeps agent from being used before exchangeDevice has set it.
		if (transID != -1) {
			agent.cancelServiceSearch(transID);
		}
	}

	/** Starts the search for serial-port services on the device. */
	public Object exchangeDevice(Object device) {
		try {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			// searchServices returns at once with the transaction id; the results arrive later
			// through servicesDiscovered and serviceSearchCompleted.
			transID = agent.searchServices(new int[] { SERVICE_NAME }, new UUID[] { SERIAL_PORT }, (RemoteDevice) device, this);
		} catch (Exception e) {
			log.logException("Service search failed to start.", e);
			setTitle("Service search failed");
		}
		// The device comes back unchanged whether or not the search started; a failure shows only
		// in the title.
		return device;
	}

	/** The connection URL of the selected service; null for "New search". */
	public String getServiceUrl() {
		// Minus one for the "New search" row: selected row 2 maps to services element 1.
		int index = getSelectedIndex() - 1;
		if (index < 0 || index >= services.size()) {
			return null;
		}
		return ((ServiceRecord) services.elementAt(index)).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}

	public void servicesDiscovered(int transID, ServiceRecord[] records) {
		for (int i = 0; i < records.length; i++) {
			DataElement name = records[i].getAttributeValue(SERVICE_NAME);
			services.addElement(records[i]);
			// Rows are appended in the same order as services, which keeps the row-minus-one
			// mapping in getServiceUrl.
			append(name != null ? (String) name.getValue() : records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false), null);
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		// Reset so that a later stopSearch does not cancel a finished transaction.
		this.transID = -1;
		setTitle("Services found: " + services.size());
		// Other codes, such as no records found or a terminated search, only update the title.
		if ((respCode == DiscoveryListener.SERVICE_SEARCH_ERROR || respCode == DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE) && gui != null) {
			gui.showAlert("Search failed", "The device did not answer the service search.", AlertType.ERROR, true);
		}
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
	}

	public void inquiryCompleted(int discType) {
	}
}
