package com.melnovan.bluetooth.le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LeDeviceConnector extends LeBluetoothBase {
	static final String TAG = LeDeviceConnector.class.getName();
	static final boolean VERBOSE = false;

	/**
	 * Abstract Bluetooth LE callback
	 * <p>
	 * Receives callbacks for overall connection state as well as individual data
	 * transmission.
	 */
	public interface ConnectCallback {
		/** The Bluetooth LE connection state change */
		void onStateChanged(int state);

		/** Indicates a bluetooth error has occurred. */
		void onError(int error, int status);

		/** Characteristic read / write / notify completed */
		void onCharacteristicResult(BluetoothGattCharacteristic chara, int type, int state);

		/** Descriptor read / write completed */
		void onDescriptorResult(BluetoothGattDescriptor desc, int type, int state);

		/** Read remote RSSI completed */
		void onRssiRead(int rssi, int status);
	}

	/** Connecting state */
	public static final int STATE_CONNECTING = 1;
	/** Connected state */
	public static final int STATE_CONNECTED = 2;
	/** Services discovered state */
	public static final int STATE_SERVICES_DISCOVERED = 3;
	/** Disconnected state */
	public static final int STATE_DISCONNECTED = 4;

	/** Address invalid error */
	public static final int ERROR_ADDRESS_INVALID = 500;
	/** Connect failed error */
	public static final int ERROR_CONNECT_FAILED = 501;
	/** Service discover failed error */
	public static final int ERROR_DISCOVER_FAILED = 502;
	/** Disconnected error */
	public static final int ERROR_DISCONNECT_FAILED = 503;

	/** Characteristic notification type */
	public static final int TYPE_NOTIFY = 1;
	/** Characteristic read type */
	public static final int TYPE_READ_CHAR = 2;
	/** Characteristic write type */
	public static final int TYPE_WRITE_CHAR = 3;
	/** Descriptor read type */
	public static final int TYPE_READ_DESC = 4;
	/** Descriptor write type */
	public static final int TYPE_WRITE_DESC = 5;
	/** Read remote RSSI type */
	public static final int TYPE_READ_RSSI = 6;

	// Action / Extra prefix
	static final String PREFIX = "com.melnovan.ble.";
	static final String ACTION_PREFIX = PREFIX + "action.";
	static final String EXTRA_PREFIX = PREFIX + "extra.";

	/**
	 * Intent indicating a connection error has occurred
	 * <p>
	 * This intent will contain the following extra value(s):
	 * <li> {@link #EXTRA_ADDRESS} containing the device address
	 * <li> {@link #EXTRA_ERROR} containing the error code
	 * <li> {@link #EXTRA_STATUS} containing the GATT status
	 */
	public static final String ACTION_ERROR = ACTION_PREFIX + "ERROR";
	public static final String ACTION_STATE_CHANGED = ACTION_PREFIX + "STATE_CHANGED";

	public static final String ACTION_DATA_READ = ACTION_PREFIX + "DATA_READ";
	public static final String ACTION_DATA_WRITE = ACTION_PREFIX + "DATA_WRITE";
	public static final String ACTION_DATA_NOTIFY = ACTION_PREFIX + "DATA_NOTIFY";
	public static final String ACTION_DATA_RSSI = ACTION_PREFIX + "DATA_RSSI";

	/**
	 * Intent extra indicating the Bluetooth LE address of a device
	 */
	public static final String EXTRA_ADDRESS = EXTRA_PREFIX + "ADDRESS";
	public static final String EXTRA_DATA = EXTRA_PREFIX + "DATA";
	public static final String EXTRA_ERROR = EXTRA_PREFIX + "ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TYPE = EXTRA_PREFIX + "TYPE";
	public static final String EXTRA_UUID = EXTRA_PREFIX + "UUID";

	private String mDeviceAddress;

	private int mConnectionState = STATE_DISCONNECTED;

	private BluetoothGatt mBluetoothGatt;

	private ConnectCallback mLeConnectCallback;

	private ConnectionHandler mInnerHandler;

	private boolean mBroadcastEnabled = false;

	/**
	 * Set before each GATT request and cleared by its completion callback, by an immediate
	 * refusal, or by waitIdle. It is volatile because GATT callbacks run on a binder thread while
	 * waitIdle polls from the caller's thread.
	 */
	private volatile boolean mBusy = false;

	public LeDeviceConnector(Context context) {
		super(context);
		mInnerHandler = new ConnectionHandler(context.getMainLooper());
	}

	/**
	 * 设置是否允许发广播
	 *
	 * @param enabled
	 */
	public void setBroadcastEnabled(boolean enabled) {
		mBroadcastEnabled = enabled;
	}

	/**
	 * Get the current broadcast enable
	 *
	 * @return true if enable broadcast
	 */
	public boolean isBroadcastEnabled() {
		return mBroadcastEnabled;
	}

	/**
	 * Get the current connection state.
	 */
	public int getState() {
		return mConnectionState;
	}

	/**
	 * Is the connection has connected or not.
	 */
	public boolean isConnected() {
		// True for both STATE_CONNECTED and STATE_SERVICES_DISCOVERED.
		return mConnectionState == STATE_CONNECTED || mConnectionState == STATE_SERVICES_DISCOVERED;
	}

	/**
	 * Is the connection has service discovered or not.
	 */
	public boolean isServicesDiscovered() {
		return mConnectionState == STATE_SERVICES_DISCOVERED;
	}

	private LeEventThread mEventProcessor;

	private void startAsyncEvent() {
		if (mEventProcessor == null) {
			mEventProcessor = new LeEventThread(this);
			mEventProcessor.start();
		}
	}

	private void stopAsyncEvent() {
		if (mEventProcessor != null) {
			mEventProcessor.quit();
			mEventProcessor = null;
		}
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The device address of the destination device.
	 * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously
	 *         through the callback.
	 */
	public boolean connect(String address) {
		return connect(address, null);
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address  The device address of the destination device.
	 * @param callback The Callback used to deliver results to the connected device related services.
	 * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously
	 *         through the callback.
	 */
	public boolean connect(String address, ConnectCallback callback) {
		if (address == null) {
			throw new IllegalArgumentException("unspecified address");
		}
		// Tears down any earlier connection first. This runs before the new callback is stored, so
		// the previous callback decides whether the DISCONNECTED message is posted and receives it.
		disconnect();

		mLeConnectCallback = callback;

		// A nonzero code from bluetoothLeState is passed to onError as the error value, with
		// GATT_FAILURE as the status.
		int code = bluetoothLeState();
		if (code != 0) {
			Log.w(TAG, "BluetoothAdapter not initialized or Bluetooth off.");
			notifyConnectionError(code, BluetoothGatt.GATT_FAILURE);
			return false;
		}

		BluetoothDevice device;
		try {
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, e.getMessage());
			// Reported for any address string that getRemoteDevice rejects.
			notifyConnectionError(ERROR_ADDRESS_INVALID, BluetoothGatt.GATT_FAILURE);
			return false;
		}

		mDeviceAddress = address;
		// With autoConnect true, the stack connects once the device becomes available rather than
		// making a single direct attempt.
		mBluetoothGatt = device.connectGatt(mContext, true, mGattCallback);

		// Refreshed right after connectGatt and before onConnectionStateChange starts discovery,
		// so discovery does not reuse an earlier cached service table.
		refreshDeviceCache(mBluetoothGatt);

		startAsyncEvent();

		// Sent after the event thread exists, so async requests can be queued as soon as clients
		// see STATE_CONNECTING.
		notifyConnectionStateChanged(STATE_CONNECTING);

		return true;
	}

	/**
	 * Clears the device cache through the hidden BluetoothGatt#refresh method.
	 */
	private boolean refreshDeviceCache(final BluetoothGatt gatt) {
		if (gatt == null) {
			return false;
		}
		try {
			// refresh is not public API. A missing method or a failed invocation is caught and
			// reported as false.
			final Method refresh = gatt.getClass().getMethod("refresh");
			if (refresh != null) {
				return (boolean) refresh.invoke(gatt);
			}
		} catch (final Exception e) {
			Log.e(TAG, "An exception occured while refreshing device");
		}
		return false;
	}

	/**
	 * Starts discovering the services offered by the remote device.
	 */
	public boolean discoverServices() {
		if (checkNotGatt()) {
			return false;
		}
		return mBluetoothGatt.discoverServices();
	}

	/**
	 * Returns the current GATT connection, or null if none.
	 */
	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}

	/**
	 * Get the remote device of the current connection.
	 */
	public BluetoothDevice getDevice() {
		if (checkNotGatt()) {
			return null;
		}
		return mBluetoothGatt.getDevice();

	}

	/**
	 * Returns a service by UUID.
	 *
	 * @param uuid The UUID of the service.
	 * @return a {@code BluetoothGattService} if the requested UUID is supported, or null otherwise.
	 */
	public BluetoothGattService getService(UUID uuid) {
		if (checkNotGatt()) {
			return null;
		}
		return mBluetoothGatt.getService(uuid);
	}

	/**
	 * Returns a list of GATT services offered by the remote device.
	 *
	 * @return List of services. Returns an empty list if the services have not been discovered yet.
	 */
	public List<BluetoothGattService> getServices() {
		if (checkNotGatt()) {
			return null;
		}
		// Null when no GATT connection exists, which differs from the empty list returned before
		// discovery.
		return mBluetoothGatt.getServices();
	}

	/**
	 * Disconnects an established connection, or cancels a connection attempt
	 * currently in progress.
	 */
	public void disconnect() {
		// The event thread is stopped and the state set to DISCONNECTED even when no GATT object
		// exists.
		stopAsyncEvent();
		notifyConnectionStateChanged(STATE_DISCONNECTED);

		if (checkNotGatt()) {
			return;
		}
		mBluetoothGatt.disconnect();
		// After close, this BluetoothGatt delivers no further callbacks, so reconnecting needs a
		// new connectGatt.
		mBluetoothGatt.close();
	}

	/**
	 * Request a read on a given characteristic. If the read was initiated, the
	 * ACTION_DATA_READ intent will be broadcast with the UUID and the message
	 * body in raw byte form.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic chara) {
		if (checkNotGatt() || chara == null) {
			return false;
		}
		// Marked busy before issuing the request, so a waitIdle started right after cannot miss
		// it. A refused request clears the flag at once. The other request methods follow the same
		// order.
		mBusy = true;
		if (mBluetoothGatt.readCharacteristic(chara)) {
			return true;
		}
		mBusy = false;
		return false;
	}

	/**
	 * Request a write on a given characteristic. If the write was initiated, the
	 * ACTION_DATA_WRITE intent will be broadcast with the UUID and the message
	 * body in raw byte form.
	 *
	 * @param chara The given characteristic
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic chara) {
		if (checkNotGatt() || chara == null) {
			return false;
		}
		mBusy = true;
		if (mBluetoothGatt.writeCharacteristic(chara)) {
			return true;
		}
		mBusy = false;
		return false;
	}

	/**
	 * Request a read on the given descriptor. If the read was initiated, the ACTION_DATA_READ intent will be
	 * broadcast with the UUID and the message
	 * body in raw byte form.
	 */
	public boolean readDescriptor(BluetoothGattDescriptor desc) {
		if (checkNotGatt() || desc == null) {
			return false;
		}

		mBusy = true;
		if (mBluetoothGatt.readDescriptor(desc)) {
			return true;
		}
		mBusy = false;
		return false;
	}

	/**
	 * Request a write on the given descriptor. If the write was initiated, the ACTION_DATA_WRITE intent will be
	 * broadcast with the UUID and the message
	 * body in raw byte form.
	 */
	public boolean writeDescriptor(BluetoothGattDescriptor desc) {
		if (checkNotGatt() || desc == null) {
			return false;
		}

		mBusy = true;
		if (mBluetoothGatt.writeDescriptor(desc)) {
			return true;
		}
		mBusy = false;
		return false;
	}

	/**
	 * Enable or disable the notification on a characteristic.
	 *
	 * @param characteristic The characteristic to use.
	 * @param enabled        true to enable or false to disable
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (checkNotGatt() || characteristic == null) {
			return false;
		}

		// Enabling notifications locally only lets the stack deliver them. The remote device sends
		// them once the client configuration descriptor below has been written.
		if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
			Log.w(TAG, "setCharacteristicNotification failed");
			return false;
		}

		BluetoothGattDescriptor cccd = characteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
		if (cccd == null) {
			Log.w(TAG, "client config descriptor not found");
			return false;
		}

		if (enabled) {
			cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		} else {
			cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}

		mBusy = true;
		// True means the descriptor write was queued. Completion arrives as onDescriptorResult
		// with TYPE_WRITE_DESC.
		if (mBluetoothGatt.writeDescriptor(cccd)) {
			return true;
		}
		mBusy = false;
		return false;
	}

	public boolean isNotificationEnabled(BluetoothGattCharacteristic characteristic) {
		if (checkNotGatt() || characteristic == null) {
			return false;
		}

		BluetoothGattDescriptor cccd = characteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
		if (cccd == null) {
			Log.w(TAG, "client config descriptor not found");
			return false;
		}

		// Compares the locally held descriptor value without reading the device, so the result
		// reflects the last value set or read here. An indication value counts as disabled.
		return Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	}

	/**
	 * Retrieves the RSSI for a connected remote device.
	 *
	 * @return Return true if the RSSI value has been requested successfully.
	 */
	public boolean readRemoteRssi() {
		if (checkNotGatt()) {
			return false;
		}
		mBusy = true;
		if (mBluetoothGatt.readRemoteRssi()) {
			return true;
		}
		mBusy = false;
		return false;
	}

	/**
	 * Wait the LeConnector idle
	 *
	 * @param timeout Max time to wait on millisecond
	 * @return True if the connector is idle, otherwise on timeout return false
	 */
	public boolean waitIdle(int timeout) {
		int total;
		// Polls every 10 ms, so a timeout of 1000 allows up to 100 polls. A timeout below 10 makes
		// no poll and returns false. An interrupt does not end the wait early.
		for (total = timeout / 10; total > 0 && mBusy; total--) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The flag is cleared whether or not the wait succeeded, so a reply that never arrives
		// does not hold later waits. A true result means the flag cleared with time left.
		mBusy = false;
		return total > 0;
	}

	/**
	 * Mark the LeConnector busy, then wait it idle
	 *
	 * @param timeout Max time to wait on millisecond
	 * @return True if the connector is idle, otherwise on timeout return false
	 */
	public boolean waitIdleForce(int timeout) {
		// Forcing the flag makes the wait last until a GATT completion callback clears it or the
		// time runs out, even when no request was issued through this class.
		mBusy = true;
		return waitIdle(timeout);
	}

	private boolean checkNotGatt() {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothGatt not initialized.");
			return true;
		}
		return false;
	}

	/**
	 * Returns false when no event thread exists, that is before connect() or after disconnect().
	 * True only means the event was queued.
	 */
	public boolean dispatchAsyncEvent(LeAsyncEvent event) {
		if (mEventProcessor != null) {
			mEventProcessor.enqueue(event);
			return true;
		}
		return false;
	}

	/**
	 * Follows the same rule as dispatchAsyncEvent: false without an event thread, otherwise the
	 * outcome is left to the event thread and the callback.
	 */
	public boolean readCharaAsync(BluetoothGattCharacteristic chara, int retry, LeAsyncCallback callback) {
		if (mEventProcessor != null) {
			mEventProcessor.enqueueReadCharacteristic(chara, retry, callback);
			return true;
		}
		return false;
	}

	public boolean writeCharaAsync(BluetoothGattCharacteristic chara, byte[] value, int retry, LeAsyncCallback callback) {
		if (mEventProcessor != null) {
			mEventProcessor.enqueueWriteCharacteristic(chara, value, retry, callback);
			return true;
		}
		return false;
	}

	public boolean readDescAsync(BluetoothGattDescriptor desc, int retry, LeAsyncCallback callback) {
		if (mEventProcessor != null) {
			mEventProcessor.enqueueReadDescriptor(desc, retry, callback);
			return true;
		}
		return false;
	}

	public boolean writeDescAsync(BluetoothGattDescriptor desc, byte[] value, int retry, LeAsyncCallback callback) {
		if (mEventProcessor != null) {
			mEventProcessor.enqueueWriteDescriptor(desc, value, retry, callback);
			return true;
		}
		return false;
	}

	public boolean setCharaNotificationAsync(BluetoothGattCharacteristic chara, boolean enabled, int retry, LeAsyncCallback callback) {
		if (mEventProcessor != null) {
			mEventProcessor.enqueueSetNotification(chara, enabled, retry, callback);
			return true;
		}
		return false;
	}

	public boolean readRemoteRssiAsync(int retry, LeAsyncCallback callback) {
		if (mEventProcessor != null) {
			mEventProcessor.enqueueReadRemoteRssi(retry, callback);
			return true;
		}
		return false;
	}

	private void notifyConnectionError(int error, int state) {
		mInnerHandler.sendError(error, state);
		broadcastError(error, state);
	}

	private void notifyConnectionStateChanged(int state) {
		// Repeated states are dropped, so calling disconnect() while already disconnected posts
		// and broadcasts nothing.
		if (mConnectionState == state) {
			return;
		}
		mConnectionState = state;
		mInnerHandler.sendStateChanged(state);
		broadcastStateChanged(state);
	}

	private void broadcastError(int error, int state) {
		if (!mBroadcastEnabled) return;

		final Intent intent = new Intent(ACTION_ERROR);
		intent.putExtra(EXTRA_ADDRESS, mDeviceAddress);
		intent.putExtra(EXTRA_ERROR, error);
		intent.putExtra(EXTRA_STATUS, state);
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	private void broadcastStateChanged(int state) {
		if (!mBroadcastEnabled) return;

		final Intent intent = new Intent(ACTION_STATE_CHANGED);
		intent.putExtra(EXTRA_ADDRESS, mDeviceAddress);
		// Here EXTRA_STATUS carries one of the STATE_ constants, while error, data and RSSI
		// broadcasts carry a GATT status in it.
		intent.putExtra(EXTRA_STATUS, state);
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that data has been received from a LE device.
	 */
	private void broadcastCharacteristicChanged(String action, int type, BluetoothGattCharacteristic chara, int state) {
		if (!mBroadcastEnabled) return;

		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_UUID, chara.getUuid().toString());
		intent.putExtra(EXTRA_TYPE, type);
		// Carries the value the characteristic holds when the broadcast is built.
		intent.putExtra(EXTRA_DATA, chara.getValue());
		intent.putExtra(EXTRA_STATUS, state);
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	private void broadcastCharacteristicRead(BluetoothGattCharacteristic chara, int state) {
		broadcastCharacteristicChanged(ACTION_DATA_READ, TYPE_READ_CHAR, chara, state);
	}

	private void broadcastCharacteristicWrite(BluetoothGattCharacteristic chara, int state) {
		broadcastCharacteristicChanged(ACTION_DATA_WRITE, TYPE_WRITE_CHAR, chara, state);
	}

	private void broadcastCharacteristicNotify(BluetoothGattCharacteristic chara, int state) {
		broadcastCharacteristicChanged(ACTION_DATA_NOTIFY, TYPE_NOTIFY, chara, state);
	}

	private void broadcastDescriptorChanged(String action, int type, BluetoothGattDescriptor desc, int state) {
		if (!mBroadcastEnabled) return;

		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_UUID, desc.getUuid().toString());
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_DATA, desc.getValue());
		intent.putExtra(EXTRA_STATUS, state);
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	private void broadcastDescriptorRead(BluetoothGattDescriptor desc, int state) {
		broadcastDescriptorChanged(ACTION_DATA_READ, TYPE_READ_DESC, desc, state);
	}

	private void broadcastDescriptorWrite(BluetoothGattDescriptor desc, int state) {
		broadcastDescriptorChanged(ACTION_DATA_WRITE, TYPE_WRITE_DESC, desc, state);
	}

	private void broadcastRssiChanged(int rssi, int state) {
		if (!mBroadcastEnabled) return;

		final Intent intent = new Intent(ACTION_DATA_RSSI);
		intent.putExtra(EXTRA_ADDRESS, mDeviceAddress);
		// The RSSI travels in EXTRA_DATA as an int, unlike the byte array used by data broadcasts,
		// and no UUID is included.
		intent.putExtra(EXTRA_DATA, rssi);
		intent.putExtra(EXTRA_STATUS, state);
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	/**
	 * Implements callback methods for GATT events the connector cares about.  For example,
	 * connection change and services discovered.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Any non-success status ends the connection. Only the CONNECTED and DISCONNECTED new
			// states produce an error code; any other state is disconnected without one.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onConnectionStateChange received: " + status);
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					notifyConnectionError(ERROR_CONNECT_FAILED, status);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					notifyConnectionError(ERROR_DISCONNECT_FAILED, status);
				}
				Log.w(TAG, "Disconnected from GATT server abnormally.");
				disconnect();
				return;
			}

			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				disconnect();
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				// Discovery starts automatically, so clients need not call discoverServices after
				// STATE_CONNECTED.
				notifyConnectionStateChanged(STATE_CONNECTED);

				// Attempts to discover services after successful connection.
				Log.i(TAG, "Start service discovery: " + mBluetoothGatt.discoverServices());

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i(TAG, "onServicesDiscovered: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				notifyConnectionStateChanged(STATE_SERVICES_DISCOVERED);
			} else {
				// Falls back to STATE_CONNECTED without posting a state change, so a failed
				// discovery is reported only through onError and isConnected still returns true.
				mConnectionState = STATE_CONNECTED;
				notifyConnectionError(ERROR_DISCOVER_FAILED, status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic,
										 int status) {
			// On read operation completed
			mBusy = false;
			if (mLeConnectCallback != null) {
				mLeConnectCallback.onCharacteristicResult(characteristic, TYPE_READ_CHAR, status);
			}
			broadcastCharacteristicRead(characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic,
										  int status) {
			// On write operation completed
			mBusy = false;
			if (mLeConnectCallback != null) {
				mLeConnectCallback.onCharacteristicResult(characteristic, TYPE_WRITE_CHAR, status);
			}
			broadcastCharacteristicWrite(characteristic, status);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
									 BluetoothGattDescriptor descriptor,
									 int status) {
			// On read operation completed
			mBusy = false;
			if (mLeConnectCallback != null) {
				mLeConnectCallback.onDescriptorResult(descriptor, TYPE_READ_DESC, status);
			}
			broadcastDescriptorRead(descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
									  BluetoothGattDescriptor descriptor,
									  int status) {
			// On write operation completed
			mBusy = false;
			if (mLeConnectCallback != null) {
				mLeConnectCallback.onDescriptorResult(descriptor, TYPE_WRITE_DESC, status);
			}
			broadcastDescriptorWrite(descriptor, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// on notification/indication receiver
			if (mLeConnectCallback != null) {
				// Notifications are not replies to a request, so mBusy is left untouched.
				mLeConnectCallback.onCharacteristicResult(characteristic, TYPE_NOTIFY, BluetoothGatt.GATT_SUCCESS);
			}
			broadcastCharacteristicNotify(characteristic, BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			mBusy = false;
			if (mLeConnectCallback != null) {
				mLeConnectCallback.onRssiRead(rssi, status);
			}
			broadcastRssiChanged(rssi, status);
		}
	};

	private class ConnectionHandler extends Handler {

		static final int MSG_STATE_CHANGED = 1;
		static final int MSG_ERROR = 2;

		public ConnectionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_STATE_CHANGED:
					// Runs on the main looper, so state and error callbacks reach the client on
					// the main thread, while data and RSSI callbacks are invoked directly on the
					// GATT callback thread. Each message goes to the callback set when it was sent.
					((ConnectCallback) msg.obj).onStateChanged(msg.arg1);
					break;
				case MSG_ERROR:
					((ConnectCallback) msg.obj).onError(msg.arg1, msg.arg2);
					break;
				default:
					break;
			}
		}

		public void sendStateChanged(int state) {
			if (mLeConnectCallback != null) {
				sendMessage(Message.obtain(this, MSG_STATE_CHANGED, state, 0, mLeConnectCallback));
			}
		}

		public void sendError(int error, int state) {
			if (mLeConnectCallback != null) {
				sendMessage(Message.obtain(this, MSG_ERROR, error, state, mLeConnectCallback));
			}
		}
	}
}
