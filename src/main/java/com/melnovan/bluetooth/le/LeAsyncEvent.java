/*
 * Request objects for asynchronous GATT operations, each pairing a type code, a wait limit and the
 * LeAsyncCallback that receives it back through onLeAsyncResult. Each subclass fixes its type to
 * one of the TYPE_ codes of LeDeviceConnector and adds the target characteristic or descriptor,
 * plus the bytes to write or the notify flag where the operation needs them. All fields are public
 * and mutable, and each toString builds a short log label from the 16-bit part of the target UUID.
 */
package com.melnovan.bluetooth.le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.melnovan.bluetooth.util.HexUtils;

/**
 * Async Event
 */
public class LeAsyncEvent {
	
	/** Type of event, no need for user **/
	public int type;
	
	/**
	 * The max time for waiting the response of this event
	 */
	public int timeout;

	/** Result callback **/
	public LeAsyncCallback callback;

	public LeAsyncEvent() {
		// Type -1, timeout 0 and no callback. The subclasses use the TYPE_ codes of
		// LeDeviceConnector instead.
		this(-1, 0, null);
	}
	
	/**
	 * Stores the three values as given without checks, so a null callback or a negative timeout
	 * passes through unchanged.
	 */
	public LeAsyncEvent(int type, int timeout, LeAsyncCallback callback) {
		this.type = type;
		this.timeout = timeout;
		this.callback = callback;
	}
	
	@Override
	public String toString() {
		// The base label shows only the numeric type, which is -1 for an event built with the
		// no-argument constructor.
		return "event type: " + type;
	}
	
	/**
	 * remote rssi read event
	 */
	public static class RssiReadEvent extends LeAsyncEvent {

		public RssiReadEvent(int timeout, LeAsyncCallback callback) {
			// RSSI reads target the link rather than a characteristic, so this event carries no
			// GATT object and its label is fixed.
			super(LeDeviceConnector.TYPE_READ_RSSI, timeout, callback);
		}
		
		@Override
		public String toString() {
			return "rssi read";
		}
	}
	
	/**
	 * bluetooth descriptor write event 
	 */
	public static class DescriptorWriteEvent extends LeAsyncEvent {

		/** Descriptor for operation **/
		public BluetoothGattDescriptor descriptor;
		/**
		 * Holds the caller's array by reference, so later changes to that array show up in the
		 * event and in its label.
		 */
		public byte[] value;

		public DescriptorWriteEvent(BluetoothGattDescriptor desc, byte[] value, int timeout, 
				LeAsyncCallback callback) {
			super(LeDeviceConnector.TYPE_WRITE_DESC, timeout, callback);
			this.descriptor = desc;
			this.value = value;
		}
		
		@TargetApi(18)
		@Override
		public String toString() {
			// GattInfo takes characters 4 to 8 of the UUID string, so
			// 00002902-0000-1000-8000-00805f9b34fb is printed as 2902; HexUtils renders the value
			// bytes.
			return String.format("desc write: %s, value: %s", GattInfo.toShortUuidStr(this.descriptor.getUuid()), 
					HexUtils.toHexString(this.value));
		}
	}
	
	/**
	 * bluetooth descriptor read event 
	 */
	public static class DescriptorReadEvent extends LeAsyncEvent {

		/** Descriptor for operation **/
		public BluetoothGattDescriptor descriptor;
		
		public DescriptorReadEvent(BluetoothGattDescriptor desc, int timeout, LeAsyncCallback callback) {
			super(LeDeviceConnector.TYPE_READ_DESC, timeout, callback);
			this.descriptor = desc;
		}
		
		@TargetApi(18)
		@Override
		public String toString() {
			return String.format("desc read: %s", GattInfo.toShortUuidStr(this.descriptor.getUuid()));
		}
	}
	
	/**
	 * bluetooth characteristic notify event 
	 */
	public static class CharacteristicNotifyEvent extends LeAsyncEvent {
		
		/** BLE characteristic **/
		public BluetoothGattCharacteristic characteristic;
		/**
		 * True asks for notification or indication to be turned on, false for off, as passed to
		 * the constructor.
		 */
		public boolean enabled;
		
		public CharacteristicNotifyEvent(BluetoothGattCharacteristic chara, boolean enabled, int timeout, LeAsyncCallback callback) {
			super(LeDeviceConnector.TYPE_NOTIFY, timeout, callback);
			this.characteristic = chara;
			this.enabled = enabled;
		}
		
		@TargetApi(18)
		@Override
		public String toString() {
			return String.format("chara notify: %s, enabled: %s", GattInfo.toShortUuidStr(this.characteristic.getUuid()),
					this.enabled);
		}
	}
	
	/**
	 * bluetooth characteristic write event 
	 */
	public static class CharacteristicWriteEvent extends LeAsyncEvent {
		
		/** BLE characteristic **/
		public BluetoothGattCharacteristic characteristic;
		public byte[] value;
		
		public CharacteristicWriteEvent(BluetoothGattCharacteristic chara, byte[] value, int timeout, 
				LeAsyncCallback callback) {
			super(LeDeviceConnector.TYPE_WRITE_CHAR, timeout, callback);
			this.characteristic = chara;
			this.value = value;
		}
		
		@TargetApi(18)
		@Override
		public String toString() {
			// Uses the same short-UUID and hex pattern as the descriptor write label.
			return String.format("chara write: %s, value: %s", GattInfo.toShortUuidStr(this.characteristic.getUuid()), HexUtils.toHexString(this.value));
		}
	}
	
	/**
	 * bluetooth characteristic read event 
	 */
	public static class CharacteristicReadEvent extends LeAsyncEvent {
		
		/** BLE characteristic **/
		public BluetoothGattCharacteristic characteristic;
		
		public CharacteristicReadEvent(BluetoothGattCharacteristic chara, int timeout, LeAsyncCallback callback) {
			super(LeDeviceConnector.TYPE_READ_CHAR, timeout, callback);
			this.characteristic = chara;
		}
		
		@TargetApi(18)
		@Override
		public String toString() {
			// Reads carry no value, so the label holds only the short UUID of the characteristic.
			return "chara read: " + GattInfo.toShortUuidStr(this.characteristic.getUuid());
		}
	}
}
