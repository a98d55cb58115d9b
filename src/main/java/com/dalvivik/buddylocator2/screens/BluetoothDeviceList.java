package com.dalvivik.buddylocator2.screens;

import com.dalvivik.buddylocator2.BuddyLocatorGUI;

/**
 * What the GUI asks of the Bluetooth device list and service list it loads by class name (both
 * are Lists).
 */
public interface BluetoothDeviceList {
	void setGui(BuddyLocatorGUI gui);

	void stopSearch();

	/**
	 * Hands in a device to search (the service list), or, given null, hands back the chosen
	 * device (the device list).
	 */
	Object exchangeDevice(Object device);

	String getServiceUrl();
}
