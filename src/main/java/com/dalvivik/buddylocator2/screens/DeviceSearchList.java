package com.dalvivik.buddylocator2.screens;

import com.dalvivik.buddylocator2.BuddyLocator2;
import com.dalvivik.buddylocator2.BuddyLocatorGUI;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.List;

/**
 * The Bluetooth device list: "New search", "Last used unit" when a service URL was used before,
 * then each device an inquiry finds, by name, as it is found.
 */
public class DeviceSearchList extends List implements BluetoothDeviceList, DiscoveryListener {
	private final DiscoveryAgent agent;
	private final Vector devices = new Vector();
	private final int firstDeviceRow;
	private BuddyLocatorGUI gui;

	public DeviceSearchList() throws BluetoothStateException {
		super("Searching devices...", List.IMPLICIT);
		append("New search", null);
		if (BuddyLocator2.getUrl() != null) {
			append("Last used unit", null);
		}
		firstDeviceRow = size();
		agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		agent.startInquiry(DiscoveryAgent.GIAC, this);
	}

	public void setGui(BuddyLocatorGUI gui) {
		this.gui = gui;
	}

	public void stopSearch() {
		agent.cancelInquiry(this);
	}

	/** The device of the selected row; null for the rows above the devices. */
	public Object exchangeDevice(Object device) {
		int index = getSelectedIndex() - firstDeviceRow;
		return index >= 0 && index < devices.size() ? devices.elementAt(index) : null;
	}

	/** The guessed URL: the serial-port service on the first RFCOMM channel of the selected device. */
	public String getServiceUrl() {
		RemoteDevice device = (RemoteDevice) exchangeDevice(null);
		return device == null ? null : "btspp://" + device.getBluetoothAddress() + ":1;authenticate=false;encrypt=false;master=false";
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		String name;
		try {
			name = device.getFriendlyName(false);
		} catch (IOException e) {
			name = device.getBluetoothAddress();
		}
		devices.addElement(device);
		append(name, null);
	}

	public void inquiryCompleted(int discType) {
		setTitle("Devices found: " + devices.size());
		if (discType == DiscoveryListener.INQUIRY_ERROR && gui != null) {
			gui.showAlert("Search failed", "The Bluetooth device search failed.", AlertType.ERROR, true);
		}
	}

	public void servicesDiscovered(int transID, ServiceRecord[] records) {
	}

	public void serviceSearchCompleted(int transID, int respCode) {
	}
}
