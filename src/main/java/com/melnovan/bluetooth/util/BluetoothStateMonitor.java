/*
 * Turns the adapter's state-change broadcasts into calls on a single BluetoothCallback. register
 * and unregister share mCallback under the object's lock, and a non-null callback means the
 * receiver is registered. A second register call therefore only swaps the callback and does not
 * register the receiver again.
 */
package com.melnovan.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Turns the adapter's state broadcasts into BluetoothCallback calls while registered.
 */
public class BluetoothStateMonitor {

	private Context mContext;
	private BluetoothCallback mCallback;

	public BluetoothStateMonitor(Context context) {
		mContext = context;
	}

	public synchronized void register(BluetoothCallback callback) {
		if (mCallback == null) {
			mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		}
		mCallback = callback;
	}

	public synchronized void unregister() {
		if (mCallback != null) {
			// Clearing the callback after unregistering lets a later register call add the
			// receiver again.
			mContext.unregisterReceiver(mReceiver);
			mCallback = null;
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The field is read once into a local, so a concurrent unregister cannot turn it null
			// between the check and the call.
			BluetoothCallback callback = mCallback;
			if (callback == null) {
				return;
			}
			// A missing extra reads as ERROR, which falls to the default case and is ignored, like
			// any state other than the four handled.
			switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
			case BluetoothAdapter.STATE_OFF:
				callback.onBluetoothOff();
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				callback.onBluetoothTurningOn();
				break;
			case BluetoothAdapter.STATE_ON:
				callback.onBluetoothOn();
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				callback.onBluetoothTurningOff();
				break;
			default:
				break;
			}
		}
	};
}
