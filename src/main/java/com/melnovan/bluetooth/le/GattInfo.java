package com.melnovan.bluetooth.le;

import java.util.UUID;

/**
 * A utility for translating UUID.
 */
public class GattInfo {

	/**
	 * A large number of services and characteristics that are based on this.
	 * 基本的UUID
	 */
	protected static final String BLUETOOTH_BASE_UUID = "0000****-0000-1000-8000-00805F9B34FB";

	/**
	 * Client Characteristic Configuration UUID.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString(uuidStrFromShort("2902"));
	
	/**
	 * Convert UUID to corresponding 16-bit UUID String  
	 * 
	 * @param uuid the UUID you want to convert
	 * @return the 16-bit UUID String
	 */
	public static String toShortUuidStr(UUID uuid) {
		return toShortUuidStr(uuid.toString());
	}
	
	/**
	 * Convert UUID String to corresponding 16-bit UUID String  
	 * 
	 * @param uuidStr the UUID String you want to convert
	 * @return the 16-bit UUID String
	 */
	public static String toShortUuidStr(String uuidStr) {
		// Takes characters 4 to 7. For example, "00002902-0000-1000-8000-00805f9b34fb" gives
		// "2902". Input shorter than 8 characters throws StringIndexOutOfBoundsException. For a
		// UUID not built on the base, the result is just those four digits.
		return uuidStr.substring(4, 8);
	}
	
	/**
	 * Convert 16-bit UUID String to a normal UUID String  
	 * 
	 * @param shortStr the 16-bit UUID String you want to convert
	 * @return the UUID String
	 */
	public static String uuidStrFromShort(String shortStr) {
		// Puts four hex digits into the base. For example, "2902" gives
		// "00002902-0000-1000-8000-00805F9B34FB".
		return BLUETOOTH_BASE_UUID.replace("****", shortStr);
	}

	/**
	 * Convert 16-bit UUID String to a normal UUID
	 *
	 * @param shortStr the 16-bit UUID String you want to convert
	 * @return the UUID
	 */
	public static UUID uuidFromShort(String shortStr) {
		return UUID.fromString(uuidStrFromShort(shortStr));
	}
	
}
