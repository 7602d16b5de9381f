/*
 * Checks, in a fixed order, whether Bluetooth LE can be used: LE support first, then an adapter,
 * then whether that adapter is enabled. Subclasses call bluetoothLeState() before touching
 * mBluetoothAdapter, which it fetches once and caches.
 */
package com.melnovan.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.melnovan.bluetooth.util.BluetoothUtils;

public abstract class LeBluetoothBase {

	static final int VALID = 0;
	public static final int ERROR_BLE_NOT_SUPPORTED = 1;
	public static final int ERROR_BLUETOOTH_NOT_SUPPORTED = 2;
	public static final int ERROR_BLUETOOTH_OFF = 3;

	protected Context mContext;
    protected BluetoothAdapter mBluetoothAdapter;

    public LeBluetoothBase(Context context) {
        mContext = context;
    }

	/**
	 * Returns VALID (0) or an ERROR_ code; once an adapter is cached, only its enabled state is
	 * checked again.
	 */
	protected int bluetoothLeState() {
		if (mBluetoothAdapter == null) {
			if (!BluetoothUtils.bluetoothLeAvailable(mContext)) {
				return ERROR_BLE_NOT_SUPPORTED;
			}
			mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter(mContext);
			if (mBluetoothAdapter == null) {
				return ERROR_BLUETOOTH_NOT_SUPPORTED;
			}
		}
		if (!mBluetoothAdapter.isEnabled()) {
			return ERROR_BLUETOOTH_OFF;
		}
		return VALID;
	}

}
