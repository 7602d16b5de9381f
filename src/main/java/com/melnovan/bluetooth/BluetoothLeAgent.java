package com.melnovan.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.melnovan.bluetooth.le.LeAsyncCallback;
import com.melnovan.bluetooth.le.LeDeviceConnector;
import com.melnovan.bluetooth.le.LeScanner;
import com.melnovan.bluetooth.le.oad.OADUpdater;
import com.melnovan.bluetooth.util.BluetoothCallback;
import com.melnovan.bluetooth.util.BluetoothStateMonitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * Agent of Bluetooth 4.0
 */
@TargetApi(18)
public class BluetoothLeAgent implements BluetoothCallback {
	/**
	 * Log tag for every warning in this class.
	 */
	static final String TAG = BluetoothLeAgent.class.getName();
	
	private Context mContext;
	
	private BluetoothStateMonitor mBluetoothListener; 	// bluetooth state listener or monitor
	private LeScanner mLeDeviceScanner; 				// scanner for ble devices
	/**
	 * Lookups depend on BluetoothDevice equality. Each device has one connector, which later
	 * connect calls reuse.
	 */
	private HashMap<BluetoothDevice, LeDeviceConnector> mLeDeviceConnectors; 		// connector for each ble device
	private BluetoothLeCallback mBleCallback;	// callback of ble events
	
	/**
	 * Guarded by this and changed only in increaseConnectedDevice and decreaseConnectedDevice. The
	 * state monitor stays registered while the set is not empty.
	 */
	private HashSet<BluetoothDevice> mConnectedDevices = new HashSet<BluetoothDevice>(); 	// connected devices
	
	/**
	 * Callback interface of the Bluetooth 4.0
	 */
	public static interface BluetoothLeCallback {
		
		/** 
		 * The Bluetooth state has changed
		 * 
		 * @param state the new state of Bluetooth
		 */
		public void bleStateChanged(int state);
		
		public void bleScanned(BluetoothDevice device, int rssi, byte[] scanRecord);

		public void bleScanFailed(int errorCode);
		public void bleConnectSuccess(BluetoothDevice device);
		public void bleConnectFailed(BluetoothDevice device, int errState, int errType);
		public void bleServicesDiscoveredSuccess(BluetoothDevice device);
		public void bleServicesDiscoveredFailed(BluetoothDevice device, int errType);
		public void bleDisconnect(BluetoothDevice device);
		public void bleDisconnectFailed(BluetoothDevice device, int errState, int errType);
		public void bleCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic chara, int errState, int errType);
		public void bleDescriptorChanged(BluetoothDevice device, BluetoothGattDescriptor desc, int errState, int errType);
		public void bleRssiChanged(BluetoothDevice device, int rssi, int errState);
	}
	
	/**
	 * Constructor
	 */
	public BluetoothLeAgent(Context context, BluetoothLeCallback callback) {
		// Fail early, because every event path calls mBleCallback without a null check.
		if (context == null || callback == null) {
			throw new IllegalArgumentException("unspecified context or callback");
		}
		
		this.mContext = context;
		this.mBleCallback = callback;
		mBluetoothListener = new BluetoothStateMonitor(context);
		mLeDeviceScanner = new LeScanner(context);
		mLeDeviceConnectors = new HashMap<BluetoothDevice, LeDeviceConnector>();
	}
	
	/**
	 * Scanning
	 * 
	 * @param serviceUuids UUIDs of the service, scan the devices which provide the service
	 * @param timeout timeout time
	 */
	public void startScan(UUID[] serviceUuids, long timeout) {
		mLeDeviceScanner.startScan(serviceUuids, mLeScanCallback, timeout);
	}
	
	/**
	 * Scanning
	 * 
	 * @param serviceUuids UUIDs of the service, scan the devices which provide the service
	 */
	public void startScan(UUID[] serviceUuids) {
		mLeDeviceScanner.startScan(serviceUuids, mLeScanCallback, LeScanner.NO_TIMEOUT);
	}
	
	/**
	 * Scanning for any device
	 */
	public void startScan() {
		// A null UUID array means no service filter, so any device is reported.
		startScan(null);
	}
	
	/**
	 * Stop scanning
	 */
	public void stopScan() {
		mLeDeviceScanner.stopScan();
	}
	
	/**
	 * Connect to a ble device
	 * 
	 * @param device a ble device
	 */
	public boolean connect(final BluetoothDevice device) {
		
		// Reuse the device's existing connector so that repeated connect calls never create a
		// second one. A new ConnectCallback is still built on every call.
		LeDeviceConnector connector = getConnector(device);
		if (connector == null) {
			connector = new LeDeviceConnector(mContext);
			mLeDeviceConnectors.put(device, connector);
		}
		// The device must not be null, since its address is read here. The result is whatever the
		// connector's connect returns.
		return connector.connect(device.getAddress(), createLeConnectCallback(device));
	}

	/**
	 * Disconnect a ble device
	 * 
	 * @param device a ble device
	 */
	public void disconnect(final BluetoothDevice device) {
		// Does nothing for a device that never went through connect. The connector stays in the
		// map afterwards, so a later connect reuses it.
		LeDeviceConnector connector = getConnector(device);
		if (connector != null) {
			connector.disconnect();
		}
	}

	/**
	 * Prepare OAD
	 * 
	 * @param device a ble device
	 * @param errCb error callback
	 * @param callback callback to receive prepared result
	 */
	public void prepareOAD(BluetoothDevice device, OADUpdater.ErrorCallback errCb, OADUpdater.PrepareCallback callback) {
		prepareOAD(device, OADUpdater.IMG_NIL, errCb, callback);
	}

	/**
	 * Prepare OAD
	 * 
	 * @param device a ble device
	 * @param targImg target image type
	 * @param errCb error callback
	 * @param callback callback to receive prepared result
	 */
	public void prepareOAD(BluetoothDevice device, char targImg, OADUpdater.ErrorCallback errCb, OADUpdater.PrepareCallback callback) {
		LeDeviceConnector connector = getConnector(device);
		// If there is no connector or services are not yet discovered, nothing runs. The callbacks
		// are never called and only a warning is logged.
		if (isServicesDiscovered(connector)) {
			// A new OADUpdater is made on every call.
			OADUpdater oad = new OADUpdater(mContext, connector);
			oad.setTargImgType(targImg).setErrorCallback(errCb).prepare(callback);
		}
	}
	
	/**
	 * Read characteristic value
	 * 
	 * @param service UUID of service
	 * @param chara UUID of characteristic
	 * @param device ble device
	 */
	public void readValue(final UUID service, final UUID chara, final BluetoothDevice device) {
		LeDeviceConnector connector = getConnector(device);
		// Same rule as every characteristic call: services must already be discovered, otherwise
		// the call is skipped with a warning.
		if (isServicesDiscovered(connector)) {
			BluetoothGattCharacteristic characteristic = getCharacteristic(connector, service, chara);
			if (characteristic != null) {
				connector.readCharacteristic(characteristic);
			} else {
				Log.w(TAG, "not found: " + chara);
			}
		}
	}

	/**
	 * Write characteristic value
	 * 
	 * @param service UUID of service
	 * @param chara UUID of characteristic
	 * @param device ble device
	 * @param value value of characteristic
	 */
	public void writeValue(final UUID service, final UUID chara, final BluetoothDevice device, final byte[] value) {
		LeDeviceConnector connector = getConnector(device);
		if (isServicesDiscovered(connector)) {
			BluetoothGattCharacteristic characteristic = getCharacteristic(connector, service, chara);
			if (characteristic != null) {
				// The value is stored on the characteristic object before the connector is asked
				// to write it.
				characteristic.setValue(value);
				connector.writeCharacteristic(characteristic);
			} else {
				Log.w(TAG, "not found: " + chara);
			}
		}
	}
	
	/**
	 * Enable IND or NTF of characteristic
	 * 
	 * @param service UUID of service
	 * @param chara UUID of characteristic
	 * @param device ble device
	 * @param enabled whether enable IND or NTF
	 */
	public void notification(final UUID service, final UUID chara, final BluetoothDevice device, final boolean enabled) {
		LeDeviceConnector connector = getConnector(device);
		if (isServicesDiscovered(connector)) {
			BluetoothGattCharacteristic characteristic = getCharacteristic(connector, service, chara);
			if (characteristic != null) {
				connector.setCharacteristicNotification(characteristic, enabled);
			} else {
				Log.w(TAG, "not found: " + chara);
			}
		}
	}
	 
	/**
	 * Read the remote RSSI
	 * 
	 * @param device ble device
	 */
	public void readRssi(final BluetoothDevice device) {
		LeDeviceConnector connector = getConnector(device);
		// RSSI only needs a live connection, not discovered services.
		if (connector != null && connector.isConnected()) {
			connector.readRemoteRssi();
		}
	}
	
	/**
	 * Wait for the connector of the device to become idle
	 * 
	 * @param device ble device
	 * @param timeout time-out time
	 */
	public void waitIdle(final BluetoothDevice device, int timeout) {
		LeDeviceConnector connector = getConnector(device);
		if (connector != null) {
			// Without a connector this returns at once and does not wait.
			connector.waitIdle(timeout);
		}
	}

	/**
	 * Read characteristic value asynchronously 
	 *
	 * @param service UUID of service
	 * @param chara UUID of characteristic
	 * @param device ble device
	 * @param timeout time-out time
	 * @param callback callback to receive the result
	 */
	public void readValueAsync(UUID service, UUID chara, BluetoothDevice device, int timeout, LeAsyncCallback callback) {
		LeDeviceConnector connector = getConnector(device);
		// When this check or the lookup fails, the callback is never invoked, so callers must not
		// wait on it unconditionally.
		if (isServicesDiscovered(connector)) {
			BluetoothGattCharacteristic characteristic = getCharacteristic(connector, service, chara);
			if (characteristic != null) {
				connector.readCharaAsync(characteristic, timeout, callback);
			} else {
				Log.w(TAG, "not found: " + chara);
			}
		} 
	}

	/**
	 * Write characteristic value asynchronously
	 * 
	 * @param service UUID of service
	 * @param chara UUID of characteristic
	 * @param device ble device
	 * @param value value of characteristic
	 * @param timeout time-out time
	 * @param callback callback to receive the result
	 */
	public void writeValueAsync(UUID service, UUID chara, BluetoothDevice device, byte[] value, int timeout, LeAsyncCallback callback) {
		LeDeviceConnector connector = getConnector(device);
		if (isServicesDiscovered(connector)) {
			BluetoothGattCharacteristic characteristic = getCharacteristic(connector, service, chara);
			if (characteristic != null) {
				characteristic.setValue(value);
				// The value is both stored on the characteristic and passed along with the event.
				connector.writeCharaAsync(characteristic, value, timeout, callback);
			} else {
				Log.w(TAG, "not found: " + chara);
			}
		}
	}

	/**
	 * Enable IND or NTF of characteristic asynchronously
	 * 
	 * @param service UUID of service
	 * @param chara UUID of characteristic
	 * @param device ble device
	 * @param enabled whether enable IND or NTF
	 * @param timeout time-out time
	 * @param callback callback to receive the result
	 */
	public void notificationAsync(UUID service, UUID chara, BluetoothDevice device, boolean enabled, int timeout, LeAsyncCallback callback) {
		LeDeviceConnector connector = getConnector(device);
		if (isServicesDiscovered(connector)) {
			BluetoothGattCharacteristic characteristic = getCharacteristic(connector, service, chara);
			if (characteristic != null) {
				connector.setCharaNotificationAsync(characteristic, enabled, timeout, callback);
			} else {
				Log.w(TAG, "not found: " + chara);
			}
		}
	}

	/**
	 * Read the remote RSSI asynchronously
	 * 
	 * @param device ble device
	 * @param timeout time-out time
	 * @param callback callback to receive the result
	 */
	public void readRssiAsync(BluetoothDevice device, int timeout, LeAsyncCallback callback) {
		LeDeviceConnector connector = getConnector(device);
		if (connector != null && connector.isConnected()) {
			connector.readRemoteRssiAsync(timeout, callback);
		}
	}
	
	// 判断跟指定设备的Gatt服务是否已经发现成功
	private boolean isServicesDiscovered(BluetoothDevice device) {
		return isServicesDiscovered(getConnector(device));
	}
	
	// 判断跟指定Connector的Gatt服务是否已经发现成功
	private boolean isServicesDiscovered(LeDeviceConnector connector) {
		// A missing connector and undiscovered services are treated alike: false plus a warning.
		if (connector != null && connector.isServicesDiscovered()) {
			return true;
		} else {
			Log.w(TAG, "Should succeed to connect firstly.");
			return false;
		}
	}

	/**
	 * Get LeDeviceConnector of the device
	 * 
	 * @param device the ble device
	 * @return the LeDeviceConnector which is used to handle communication with device
	 */
	public LeDeviceConnector getConnector(final BluetoothDevice device) {
		// Null for a device that was never passed to connect.
		return mLeDeviceConnectors.get(device);
	}
	
	// 移除并返回设备的Connector
	private LeDeviceConnector removeConnector(final BluetoothDevice device) {
		return mLeDeviceConnectors.remove(device);
	}
	
	/**
	 * Get GATT service from the device
	 * 
	 * @param device the ble device
	 * @param service the service UUID
	 * @return bluetooth gatt service
	 */
	public BluetoothGattService getService(BluetoothDevice device, UUID service) {
		return getService(getConnector(device), service);
	}
	
	/**
	 * Null when there is no connector or the device lacks the service.
	 */
	private BluetoothGattService getService(LeDeviceConnector connector, UUID service) {
		if (connector == null) {
			return null;
		}
		return connector.getService(service);
	}
	
	/**
	 * Get GATT characteristic from the device
	 * 
	 * @param device the ble device
	 * @param service the service UUID
	 * @param chara the characteristic UUID
	 * @return bluetooth gatt characteristic
	 */
	public BluetoothGattCharacteristic getCharacteristic(BluetoothDevice device, UUID service, UUID chara) {
		return getCharacteristic(getConnector(device), service, chara);
	}

	/**
	 * Null when either the service or the characteristic is missing. Callers then log "not found"
	 * with the characteristic UUID.
	 */
	private BluetoothGattCharacteristic getCharacteristic(LeDeviceConnector connector, UUID service, UUID chara) {
		BluetoothGattService gService = getService(connector, service);
		if (gService == null){
			return null;
		}
		return gService.getCharacteristic(chara);
	}
	
	// increase the connected device count, start listening to bluetooth state on the first one
	private synchronized void increaseConnectedDevice(BluetoothDevice device) {
		// Register only on the 0 to 1 step, so the monitor is registered once however many devices
		// connect.
		if (mConnectedDevices.isEmpty()) {
			mBluetoothListener.register(this);
		}
		mConnectedDevices.add(device);
	}
	
	// decrease the connected device count, stop listening to bluetooth state when none is left
	private synchronized void decreaseConnectedDevice(BluetoothDevice device) {
		// Unregister on the 1 to 0 step. A disconnect (state 4) of a device that never reached
		// connected (state 2), such as a given-up attempt, isn't in the set and changes nothing.
		if (mConnectedDevices.remove(device) && mConnectedDevices.isEmpty()) {
			mBluetoothListener.unregister();
		}
	}

	
	///////////////////////// 监听蓝牙状态变化 //////////////////////////

	@Override
	public void onBluetoothOff() {
		// Maps monitor events onto BluetoothAdapter state constants.
		mBleCallback.bleStateChanged(BluetoothAdapter.STATE_OFF);
	}

	@Override
	public void onBluetoothTurningOn() {
		mBleCallback.bleStateChanged(BluetoothAdapter.STATE_TURNING_ON);
	}

	@Override
	public void onBluetoothOn() {
		mBleCallback.bleStateChanged(BluetoothAdapter.STATE_ON);
	}

	@Override
	public void onBluetoothTurningOff() {
		mBleCallback.bleStateChanged(BluetoothAdapter.STATE_TURNING_OFF);
	}
	
	///////////////////////// LeDeviceConnector 回调 //////////////////////////
	
	
	private LeDeviceConnector.ConnectCallback createLeConnectCallback(final BluetoothDevice device) {
		// One callback per connect call. It captures the device so every event is reported with
		// it.
		return new LeDeviceConnector.ConnectCallback() {
			
			@Override
			public void onCharacteristicResult(BluetoothGattCharacteristic chara, int type, int state) {
				mBleCallback.bleCharacteristicChanged(device, chara, state, type);
			}

			@Override
			public void onError(int error, int status) {
				// Codes not listed here are dropped without telling the user callback.
				switch (error) {
				// connect errors
				case LeDeviceConnector.ERROR_BLE_NOT_SUPPORTED:
				case LeDeviceConnector.ERROR_BLUETOOTH_NOT_SUPPORTED:
				case LeDeviceConnector.ERROR_BLUETOOTH_OFF:
				case LeDeviceConnector.ERROR_ADDRESS_INVALID:
				case LeDeviceConnector.ERROR_CONNECT_FAILED:
					mBleCallback.bleConnectFailed(device, error, status);
					break;
				// services discovery error
				case LeDeviceConnector.ERROR_DISCOVER_FAILED:
					// Only the status is forwarded, since the error here is always
					// ERROR_DISCOVER_FAILED.
					mBleCallback.bleServicesDiscoveredFailed(device, status);
					break;
				// disconnect error
				case LeDeviceConnector.ERROR_DISCONNECT_FAILED:
					mBleCallback.bleDisconnectFailed(device, error, status);
					break;
				default:
					break;
				}
			}

			@Override
			public void onDescriptorResult(BluetoothGattDescriptor desc, int type, int state) {
				mBleCallback.bleDescriptorChanged(device, desc, state, type);
			}

			@Override
			public void onStateChanged(int state) {
				switch (state) {
				case LeDeviceConnector.STATE_CONNECTED:
					// The count is raised first, so the monitor is registered by the time
					// bleConnectSuccess runs.
					increaseConnectedDevice(device);
					mBleCallback.bleConnectSuccess(device);
					break;
				case LeDeviceConnector.STATE_DISCONNECTED:
					// The user is told before the count drops, so state events can still arrive
					// during bleDisconnect.
					mBleCallback.bleDisconnect(device);
					decreaseConnectedDevice(device);
					break;
				case LeDeviceConnector.STATE_SERVICES_DISCOVERED:
					mBleCallback.bleServicesDiscoveredSuccess(device);
					break;
				default:
					break;
				}
			}

			@Override
			public void onRssiRead(int rssi, int state) {
				mBleCallback.bleRssiChanged(device, rssi, state);
			}
			
		};
	}
	
	///////////////////////// BLE scan callback //////////////////////////

	private LeScanner.ScanListener mLeScanCallback = new LeScanner.ScanListener() {

		@Override
		public void onScanStarted() {}

		@Override
		public void onScanStopped() {}

		@Override
		public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
			mBleCallback.bleScanned(device, rssi, scanRecord);
		}

		@Override
		public void onError(int errCode) {
			mBleCallback.bleScanFailed(errCode);
		}

	};
	
}
