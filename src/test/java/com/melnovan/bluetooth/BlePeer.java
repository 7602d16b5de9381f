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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * Plays the radio and the BLE peripheral for the tests, on Robolectric's Bluetooth shadows.
 */
public class BlePeer {

	public static final int ALL_PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ
			| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
			| BluetoothGattCharacteristic.PROPERTY_NOTIFY;

	public final Application context = RuntimeEnvironment.getApplication();
	public final BluetoothAdapter adapter;

	public BlePeer() {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	public BluetoothDevice device(String address) {
		return adapter.getRemoteDevice(address);
	}

	/** A service whose characteristics have the given properties and a client configuration descriptor. */
	public static BluetoothGattService service(UUID uuid, int properties, UUID... charas) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID c : charas) {
			BluetoothGattCharacteristic chara = new BluetoothGattCharacteristic(c, properties,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			chara.addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(chara);
		}
		return service;
	}

	/** The peer offers the services, allows their notifications and accepts the connection. */
	public static BluetoothGatt accept(LeDeviceConnector connector, BluetoothGattService... services) {
		BluetoothGatt gatt = connector.getBluetoothGatt();
		ShadowBluetoothGatt peer = shadowOf(gatt);
		for (BluetoothGattService service : services) {
			peer.addDiscoverableService(service);
			for (BluetoothGattCharacteristic chara : service.getCharacteristics()) {
				peer.allowCharacteristicNotification(chara);
			}
		}
		radio(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		return gatt;
	}

	/** The callback through which the radio reaches the connector. */
	public static BluetoothGattCallback radio(BluetoothGatt gatt) {
		return shadowOf(gatt).getGattCallback();
	}

	/** The peer notifies a new value of the characteristic. */
	public static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic chara, byte[] value) {
		chara.setValue(value);
		radio(gatt).onCharacteristicChanged(gatt, chara, value);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
