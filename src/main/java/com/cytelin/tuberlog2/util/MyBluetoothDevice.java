package com.cytelin.tuberlog2.util;

import android.bluetooth.BluetoothDevice;

/**
 * An <code>MyBluetoothDevice</code> instance is created for each
 * <code>BluetoothDevice</code> to pair with TuberLog. The device acts as an
 * list item in the <code>SignalStrengthActivity</code>
 * 
 * 
 */
public class MyBluetoothDevice {

	private BluetoothDevice device;
	private short rssi;

	/**
	 * Initialize a new <code>MyBluetoothDevice</code> instance.
	 * 
	 * @param device
	 *            of type <code>BluetoothDevice</code>
	 * @param rssi
	 *            the signal strength of the device
	 */
	public MyBluetoothDevice(BluetoothDevice device, short rssi) {
		// The Bluetooth device is kept as given; the list shows its name and RSSI.
		this.device = device;
		setRSSI(rssi);
	}

	/**
	 * Return the device.
	 * 
	 * @return the device
	 */
	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * Returns the signal strength.
	 * 
	 * @return the RSSI
	 */
	public short getRSSI() {
		return rssi;
	}

	/**
	 * Sets the <code>BluetoothDevice</code> RSSI, which is a unit to describe
	 * the measured signal strength of the device in dBm (Decibel relative the
	 * Mill watt)
	 * 
	 * @param rssi
	 *            to set.
	 */
	private void setRSSI(short rssi) {
		this.rssi = rssi;
	}

	@Override
	public String toString() {
		// The list row text is the RSSI, two tabs, then the name; BluetoothDevice.getName can
		// return null, which is printed as "null".
		return rssi + "\t\t" + device.getName();
	}

	/**
	 * Return the device name.
	 * 
	 * @return the device's name
	 */
	public String getName() {
		return device.getName();
	}
}
