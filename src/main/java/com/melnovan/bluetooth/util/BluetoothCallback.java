/*
 * Declares the four adapter states a listener is told about, one method for each.
 */
package com.melnovan.bluetooth.util;

/**
 * Receives the changes of the Bluetooth adapter's state
 */
public interface BluetoothCallback {

	public void onBluetoothOff();

	public void onBluetoothTurningOn();

	public void onBluetoothOn();

	public void onBluetoothTurningOff();
}
