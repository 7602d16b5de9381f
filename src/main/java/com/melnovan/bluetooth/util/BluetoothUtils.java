/*
 * Static helpers that check the platform for BLE support and get the adapter through the Bluetooth
 * system service.
 */
package com.melnovan.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BluetoothUtils {

	/**
	 * Whether the device supports Bluetooth LE
	 */
	public static boolean bluetoothLeAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * The device's Bluetooth adapter, or null where there is none
	 */
	public static BluetoothAdapter getBluetoothAdapter(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// When the service is missing, the method returns null instead of calling through to a
		// manager that isn't there.
		return manager == null ? null : manager.getAdapter();
	}
}
