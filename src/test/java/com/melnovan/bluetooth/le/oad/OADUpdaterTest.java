/*
 * Tests OADUpdater against a BlePeer that offers the OAD and connection control services. setUp
 * connects the agent, then puts a wrapper around the connector's gatt callback that logs every
 * characteristic and descriptor write into written before forwarding it, so tests can check the
 * exact bytes sent. The three callback objects record prepare results, errors and transfer
 * progress into events. The prepared callback also captures the updater that send and stop are
 * later called on, so each send test must call prepare first.
 */
package com.melnovan.bluetooth.le.oad;

import static com.melnovan.bluetooth.BlePeer.ALL_PROPERTIES;
import static com.melnovan.bluetooth.BlePeer.accept;
import static com.melnovan.bluetooth.BlePeer.idle;
import static com.melnovan.bluetooth.BlePeer.radio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import com.melnovan.bluetooth.BlePeer;
import com.melnovan.bluetooth.BluetoothLeAgent;
import com.melnovan.bluetooth.le.GattInfo;
import com.melnovan.bluetooth.util.HexUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OADUpdaterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The list is synchronized because awaitStop reads it while the transfer adds to it.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** What the peer received, in order. */
	final List<String> written = Collections.synchronizedList(new ArrayList<String>());
	BlePeer peer;
	BluetoothLeAgent agent;
	BluetoothDevice device;
	BluetoothGatt gatt;
	/**
	 * Set by the prepared callback; it stays null until a target header has been received.
	 */
	OADUpdater updater;

	final OADUpdater.ErrorCallback errors = new OADUpdater.ErrorCallback() {
		@Override
		public void onError(OADUpdater updater, int error) {
			events.add("error " + error);
		}
	};

	final OADUpdater.PrepareCallback prepared = new OADUpdater.PrepareCallback() {
		@Override
		public void onTargImgRecv(OADUpdater oad, OADImageHdr hdr, boolean connParamsOk) {
			updater = oad;
			events.add("target " + hdr.imgType() + " ver " + hdr.ver() + " len " + hdr.len() + " " + connParamsOk);
		}
	};

	final OADUpdater.SendCallback sent = new OADUpdater.SendCallback() {
		@Override
		public void onFileImgLoad(OADUpdater updater, OADImageHdr hdr) {
			events.add("file " + hdr.imgType() + " ver " + hdr.ver() + " len " + hdr.len());
		}

		@Override
		public void onStart(OADUpdater updater) {
			events.add("start");
		}

		@Override
		public void onProgress(OADUpdater updater, float progress) {
			events.add("progress " + progress);
		}

		@Override
		public void onStop(OADUpdater updater, boolean complete) {
			events.add("stop " + complete);
		}
	};

	@Before
	public void setUp() {
		peer = new BlePeer();
		// The agent's own events go to a list nobody reads, because these tests watch only the OAD
		// callbacks.
		agent = new BluetoothLeAgent(peer.context, new BlePeer.Recorder(new ArrayList<String>()));
		device = peer.device("00:11:22:33:44:01");
		agent.connect(device);
		gatt = accept(agent.getConnector(device),
				BlePeer.service(OadGattInfo.OAD_SERVICE, ALL_PROPERTIES, OadGattInfo.OAD_IDENTIFY_CHAR, OadGattInfo.OAD_BLOCK_CHAR),
				BlePeer.service(OadGattInfo.CONN_CONTROL_SERVICE, ALL_PROPERTIES, OadGattInfo.CONN_REQUEST_CHAR));
		// Keeps the connector's callback, so the wrapper can forward to it after logging.
		final BluetoothGattCallback connector = radio(gatt);
		// Replacing the shadow's callback puts the wrapper between the radio and the connector
		// from here on, and it forwards only the three methods it overrides.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// Logging happens before forwarding, so written keeps the order in which the peer
				// received the values.
				written.add(GattInfo.toShortUuidStr(c.getUuid()) + " " + HexUtils.toHexString(c.getValue()));
				connector.onCharacteristicWrite(g, c, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				written.add(GattInfo.toShortUuidStr(d.getUuid()) + " " + HexUtils.toHexString(d.getValue()));
				connector.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
				connector.onCharacteristicChanged(g, c);
			}
		});
	}

	/** Prepares the update; the target answers with its image header. */
	void prepare(byte[] targetHeader) {
		// The notification that follows plays the target's reply carrying its image header.
		agent.prepareOAD(device, errors, prepared);
		BlePeer.notify(gatt, agent.getCharacteristic(device, OadGattInfo.OAD_SERVICE, OadGattInfo.OAD_IDENTIFY_CHAR), targetHeader);
	}

	@Test
	public void prepareReadsTheTargetsImageHeader() {
		// Read as little-endian pairs, the header gives version 0x0002 = 2 and length 0x7C00 =
		// 31744.
		prepare(new byte[] {0x02, 0x00, 0x00, 0x7C});
		assertEquals(Arrays.asList("target A ver 2 len 31744 true"), events);
		// Expected writes, in order: the descriptor is enabled, 00 and then 01 go to the identify
		// characteristic, and a request goes to the connection control characteristic.
		assertEquals(Arrays.asList("2902 0100", "ffc1 00", "ffc1 01", "ccc2 1400140000003200"), written);
	}

	@Test
	public void prepareFallsBackToTheGivenTypeOrFails() {
		// With a fallback type and no reply, the wait ends with a blank type A header (ver 0 len
		// 0); without one, the same silence ends in ERROR_IMAGE_TARGET_INFO_NOT_GOT.
		agent.prepareOAD(device, OADUpdater.IMG_A, errors, prepared);
		// Moves the main looper's clock forward by 5 s, enough for the wait for the target's reply
		// to expire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		agent.prepareOAD(device, errors, prepared);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(Arrays.asList("target A ver 0 len 0 true", "error " + OADUpdater.ERROR_IMAGE_TARGET_INFO_NOT_GOT), events);

		events.clear();
		BluetoothDevice other = peer.device("00:11:22:33:44:02");
		agent.connect(other);
		// This peer offers no OAD service, so prepare fails with ERROR_NO_OAD_SERVICE.
		accept(agent.getConnector(other), BlePeer.service(OadGattInfo.CONN_CONTROL_SERVICE, ALL_PROPERTIES, OadGattInfo.CONN_REQUEST_CHAR));
		agent.prepareOAD(other, errors, prepared);
		idle();
		assertEquals(Arrays.asList("error " + OADUpdater.ERROR_NO_OAD_SERVICE), events);
	}

	/** An image of three blocks: the header gives the version and a length of 12 words. */
	File image(int version) throws IOException {
		byte[] bytes = new byte[48];
		for (int i = 0; i < bytes.length; i++) {
			// Each filler byte equals its index, so every block can be recognized in the written
			// hex.
			bytes[i] = (byte) i;
		}
		// Bytes 4 to 7 hold the version and the length, little-endian; 12 words of 4 bytes cover
		// all 48 bytes, which is three 16-byte blocks.
		bytes[4] = (byte) version;
		bytes[5] = 0;
		bytes[6] = 12;
		bytes[7] = 0;
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	void awaitStop() throws InterruptedException {
		// Polls up to 500 rounds of 10 ms, about 5 s, idling each round; it returns without
		// asserting, so the caller's checks report a missing stop.
		for (int i = 0; i < 500 && !events.contains("stop true") && !events.contains("stop false"); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	@Test
	public void sendWritesTheHeaderAndEveryBlock() throws Exception {
		// Against this same target header, the refusal test rejects a version 3 file read as type
		// B, while this version 2 file reads as type A and is sent.
		prepare(new byte[] {0x03, 0x00, 0x00, 0x7C});
		assertNotNull(updater);
		events.clear();
		written.clear();
		updater.send(image(2).getPath(), sent);
		awaitStop();

		assertEquals(Arrays.asList("file A ver 2 len 12", "start"), events.subList(0, 2));
		assertEquals("stop true", events.get(events.size() - 1));
		List<String> progress = events.subList(2, events.size() - 1);
		// Three blocks give exactly three progress reports, which never decrease and end at 100.
		assertEquals(3, progress.size());
		float last = 0;
		for (String p : progress) {
			float value = Float.parseFloat(p.substring("progress ".length()));
			assertTrue(value >= last);
			last = value;
		}
		assertEquals(100f, last, 0f);
		// The identify write holds file bytes 4 to 11 followed by four zero bytes; each block
		// write holds a little-endian block number followed by that block's 16 bytes, so block
		// 0000 starts with bytes 0 to 3.
		assertEquals(Arrays.asList("ffc1 02000C00" + "08090A0B" + "00000000",
				"ffc2 0000" + "00010203" + "02000C00" + "08090A0B0C0D0E0F",
				"ffc2 0100" + "101112131415161718191A1B1C1D1E1F",
				"ffc2 0200" + "202122232425262728292A2B2C2D2E2F"), written);
	}

	@Test
	public void sendRefusesMissingOrSameTypeImagesAndStops() throws Exception {
		prepare(new byte[] {0x03, 0x00, 0x00, 0x7C});
		events.clear();
		written.clear();
		// A missing file fails before any header is read, so no file line comes before its error.
		updater.send(new File(folder.getRoot(), "missing.bin").getPath(), sent);
		idle();
		// A version 3 image reads as type B; this target refuses it as incompatible after the file
		// is reported.
		updater.send(image(3).getPath(), sent);
		idle();
		assertEquals(Arrays.asList("error " + OADUpdater.ERROR_FILE_NOT_EXIST, "file B ver 3 len 12",
				"error " + OADUpdater.ERROR_IMAGE_INCOMPATIBLE), events);
		// Neither refusal sends anything to the peer.
		assertTrue(written.isEmpty());

		events.clear();
		updater.send(image(2).getPath(), sent);
		// Stopping right after send still lets start be reported, and the transfer then ends with
		// stop false.
		updater.stop();
		awaitStop();
		assertEquals(Arrays.asList("file A ver 2 len 12", "start", "stop false"), events);
		assertFalse(updater.isTransferring());
	}

	@Test
	public void refusedBlockWritesEndTheTransfer() throws Exception {
		prepare(new byte[] {0x03, 0x00, 0x00, 0x7C});
		// Every characteristic write now fails, and the transfer ends with ERROR_RESEND_COUNT_OUT
		// followed by stop false.
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
		events.clear();
		updater.send(image(2).getPath(), sent);
		awaitStop();
		assertEquals(Arrays.asList("file A ver 2 len 12", "start", "error " + OADUpdater.ERROR_RESEND_COUNT_OUT,
				"stop false"), events);

		events.clear();
		updater.send(image(2).getPath(), sent);
		// Disconnecting during the transfer reports ERROR_DISCONNECT before stop false.
		agent.disconnect(device);
		awaitStop();
		assertEquals(Arrays.asList("file A ver 2 len 12", "start", "error " + OADUpdater.ERROR_DISCONNECT,
				"stop false"), events);
	}
}
