/*
 * Stands in for the radio and the remote BLE device in tests that run on Robolectric's Bluetooth
 * shadows. The constructor reports BLE support and enables the shadow adapter. service builds GATT
 * services, and accept, notify and radio call the connector's own BluetoothGattCallback as if the
 * peer had answered. Each step that drives the connector ends by idling the main looper, so
 * callbacks queued there have run before a test checks them. Recorder turns every agent callback
 * into one line of text, so a test can compare a whole event sequence with a single assertion.
 */
package com.melnovan.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melnovan.bluetooth.le.GattInfo;
import com.melnovan.bluetooth.le.LeDeviceConnector;
import com.melnovan.bluetooth.util.HexUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

/**
 * Plays the radio and the BLE peripheral for the tests, on Robolectric's Bluetooth shadows.
 */
public class BlePeer {

	/**
	 * Every property a test characteristic may need, so one service built with it can be read,
	 * written with or without response, and notified.
	 */
	public static final int ALL_PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ
			| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
			| BluetoothGattCharacteristic.PROPERTY_NOTIFY;

	public final Application context = RuntimeEnvironment.getApplication();
	public final BluetoothAdapter adapter;

	public BlePeer() {
		// The agent's connect and scan depend on both settings: the tests that clear the feature
		// flag or disable the adapter expect connectFailed or scanFailed.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	public BluetoothDevice device(String address) {
		// Tests pass distinct addresses to stand for distinct peers.
		return adapter.getRemoteDevice(address);
	}

	/** A service whose characteristics have the given properties and a client configuration descriptor. */
	public static BluetoothGattService service(UUID uuid, int properties, UUID... charas) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID c : charas) {
			BluetoothGattCharacteristic chara = new BluetoothGattCharacteristic(c, properties,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			// Every characteristic gets a client configuration descriptor, which is where the
			// tests expect 0100 and 0000 when notifications are turned on and off.
			chara.addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(chara);
		}
		return service;
	}

	/** The peer offers the services, allows their notifications and accepts the connection. */
	public static BluetoothGatt accept(LeDeviceConnector connector, BluetoothGattService... services) {
		// The caller must already have started a connection through the connector, so that a gatt
		// exists for the shadow to answer on.
		BluetoothGatt gatt = connector.getBluetoothGatt();
		ShadowBluetoothGatt peer = shadowOf(gatt);
		for (BluetoothGattService service : services) {
			// Services are added before the connection is reported, because the tests expect
			// discovery to finish within this call, right after the connected event.
			peer.addDiscoverableService(service);
			for (BluetoothGattCharacteristic chara : service.getCharacteristics()) {
				// Lets the shadow accept notification requests for every characteristic offered.
				peer.allowCharacteristicNotification(chara);
			}
		}
		// Called directly as the radio would call it, so the connector sees a successful
		// connection.
		radio(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// Runs what the connector queued on the main looper, so the connected and discovered
		// callbacks have happened when this returns.
		idle();
		return gatt;
	}

	/** The callback through which the radio reaches the connector. */
	public static BluetoothGattCallback radio(BluetoothGatt gatt) {
		// The shadow keeps the callback the connector passed when it connected, so calling it acts
		// as an event from the peer.
		return shadowOf(gatt).getGattCallback();
	}

	/** The peer notifies a new value of the characteristic. */
	public static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic chara, byte[] value) {
		// The value is also stored on the characteristic, because Recorder reads chara.getValue()
		// when it reports the change.
		chara.setValue(value);
		radio(gatt).onCharacteristicChanged(gatt, chara, value);
		idle();
	}

	public static void idle() {
		// Runs every task queued on the main looper; the tests call it after each step whose
		// callbacks are delivered there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records every callback as a line of text. */
	public static class Recorder implements BluetoothLeAgent.BluetoothLeCallback {
		/**
		 * The list belongs to the caller, which reads and clears it between steps.
		 */
		final List<String> events;

		public Recorder(List<String> events) {
			this.events = events;
		}

		@Override
		public void bleStateChanged(int state) {
			events.add("state " + state);
		}

		@Override
		public void bleScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The scan record is printed as hex, so a test can compare the raw advertising bytes.
			events.add("scanned " + device.getAddress() + " " + rssi + " " + HexUtils.toHexString(scanRecord));
		}

		@Override
		public void bleScanFailed(int errorCode) {
			events.add("scanFailed " + errorCode);
		}

		@Override
		public void bleConnectSuccess(BluetoothDevice device) {
			events.add("connected " + device.getAddress());
		}

		@Override
		public void bleConnectFailed(BluetoothDevice device, int errState, int errType) {
			events.add("connectFailed " + device.getAddress() + " " + errState + " " + errType);
		}

		@Override
		public void bleServicesDiscoveredSuccess(BluetoothDevice device) {
			events.add("discovered " + device.getAddress());
		}

		@Override
		public void bleServicesDiscoveredFailed(BluetoothDevice device, int errType) {
			events.add("discoverFailed " + device.getAddress() + " " + errType);
		}

		@Override
		public void bleDisconnect(BluetoothDevice device) {
			events.add("disconnected " + device.getAddress());
		}

		@Override
		public void bleDisconnectFailed(BluetoothDevice device, int errState, int errType) {
			events.add("disconnectFailed " + device.getAddress() + " " + errState + " " + errType);
		}

		@Override
		public void bleCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic chara, int errState, int errType) {
			// The characteristic is named by its short UUID, and its value is read when the
			// callback runs, giving lines such as "chara 2a37 status 0 type 2 0648".
			events.add("chara " + GattInfo.toShortUuidStr(chara.getUuid()) + " status " + errState + " type " + errType
					+ " " + HexUtils.toHexString(chara.getValue()));
		}

		@Override
		public void bleDescriptorChanged(BluetoothDevice device, BluetoothGattDescriptor desc, int errState, int errType) {
			// Descriptors use the same format, so a notification switch shows as "desc 2902 status
			// 0 type 5 0100".
			events.add("desc " + GattInfo.toShortUuidStr(desc.getUuid()) + " status " + errState + " type " + errType
					+ " " + HexUtils.toHexString(desc.getValue()));
		}

		@Override
		public void bleRssiChanged(BluetoothDevice device, int rssi, int errState) {
			events.add("rssi " + device.getAddress() + " " + rssi + " " + errState);
		}
	}
}
