/*
 * Defines the GATT UUIDs that OADUpdater looks up: an OAD service with identify and block
 * characteristics on a custom F000xxxx base, and a connection-control service on the standard
 * Bluetooth base UUID. There are also helpers that build UUID strings from short codes.
 */
package com.melnovan.bluetooth.le.oad;

import com.melnovan.bluetooth.le.GattInfo;

import java.util.UUID;

public class OadGattInfo extends GattInfo {
	
	/**
	 * Replacing the four asterisks with a short code, such as "FFC1", gives the full UUID string.
	 */
	protected static final String uuidTemplate = "F000****-0451-4000-B000-000000000000";

	protected static String formatUuidTemplate(String str) {
		return uuidTemplate.replace("****", str);
	}
	
	protected static UUID shortToUuid(String str) {
		return UUID.fromString(GattInfo.uuidStrFromShort(str));
	}
	
	public static final UUID OAD_SERVICE = 		UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	public static final UUID OAD_IDENTIFY_CHAR = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
	public static final UUID OAD_BLOCK_CHAR = 	UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
	
	/**
	 * OADUpdater writes only CONN_REQUEST_CHAR from this group.
	 */
	public static final UUID CONN_CONTROL_SERVICE = UUID.fromString("0000CCC0-0000-1000-8000-00805F9B34FB");
	public static final UUID CONN_CONTROL_CHAR_1 = UUID.fromString("0000CCC1-0000-1000-8000-00805F9B34FB");
	public static final UUID CONN_REQUEST_CHAR = UUID.fromString("0000CCC2-0000-1000-8000-00805F9B34FB");
	public static final UUID CONN_CONTROL_CHAR_3 = UUID.fromString("0000CCC3-0000-1000-8000-00805F9B34FB");
}
