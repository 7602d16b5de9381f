/*
 * Checks that GattInfo and OadGattInfo expand a 16-bit UUID string into the full Bluetooth base
 * UUID and shorten it back to lower-case text.
 */
package com.melnovan.bluetooth.le;

import static org.junit.Assert.assertEquals;

import com.melnovan.bluetooth.le.oad.OadGattInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GattInfoTest {

	@Test
	public void shortUuidToFullFormAndBack() {
		UUID cccd = GattInfo.uuidFromShort("2902");
		assertEquals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), cccd);
		assertEquals(GattInfo.CLIENT_CHARACTERISTIC_CONFIG, cccd);
		// Shortening gives back only the four hex digits, in lower case.
		assertEquals("2902", GattInfo.toShortUuidStr(cccd));
		// OadGattInfo resolves short strings the same way, so its constants equal their short
		// forms, such as ccc2 and ffc1.
		assertEquals(OadGattInfo.CONN_REQUEST_CHAR, OadGattInfo.uuidFromShort("ccc2"));
		assertEquals("ffc1", OadGattInfo.toShortUuidStr(OadGattInfo.OAD_IDENTIFY_CHAR));
	}
}
