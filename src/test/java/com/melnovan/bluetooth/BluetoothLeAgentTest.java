/*
 * Tests BluetoothLeAgent from start to finish against BlePeer. Each test connects or scans through
 * the agent, drives the shadow radio, and compares the Recorder's lines with the expected
 * sequence. setUp builds a fresh peer, agent and device for every test. connect() brings the agent
 * to a connection with two discovered services and then clears the events, so each test sees only
 * the lines its own steps produce.
 */
package com.melnovan.bluetooth;

import static com.melnovan.bluetooth.BlePeer.ALL_PROPERTIES;
import static com.melnovan.bluetooth.BlePeer.accept;
import static com.melnovan.bluetooth.BlePeer.idle;
import static com.melnovan.bluetooth.BlePeer.radio;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.melnovan.bluetooth.le.GattInfo;
import com.melnovan.bluetooth.le.LeAsyncCallback;
import com.melnovan.bluetooth.le.LeAsyncEvent;
import com.melnovan.bluetooth.le.LeBluetoothBase;
import com.melnovan.bluetooth.le.LeDeviceConnector;
import com.melnovan.bluetooth.le.LeScanner;
import com.melnovan.bluetooth.util.HexUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeAgentTest {

	/**
	 * Standard 16-bit UUIDs in full form; the expected lines name them by their short lower-case
	 * text, such as 2a37 for HRM.
	 */
	static final UUID HRS = GattInfo.uuidFromShort("180D");
	static final UUID HRM = GattInfo.uuidFromShort("2A37");
	static final UUID BATTERY = GattInfo.uuidFromShort("180F");
	static final UUID CONTROL = GattInfo.uuidFromShort("2A39");
	/**
	 * The address also appears in the expected lines, so it must match the text
	 * device.getAddress() returns.
	 */
	static final String ADDRESS = "00:11:22:33:44:01";

	/**
	 * The list is synchronized because the tests poll its size while callbacks add to it.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	BlePeer peer;
	BluetoothLeAgent agent;
	BluetoothDevice device;

	/**
	 * JUnit builds a new instance for each test, so every test starts with a new agent and an
	 * empty event list.
	 */
	@Before
	public void setUp() {
		peer = new BlePeer();
		agent = new BluetoothLeAgent(peer.context, new BlePeer.Recorder(events));
		device = peer.device(ADDRESS);
	}

	/** Connects the agent to a peer with the heart rate service, whose control point can't be read. */
	BluetoothGatt connect() {
		// The assertion comes first because accept needs the connector this request creates.
		assertTrue(agent.connect(device));
		// The second service's characteristic has only the write property, which the async test
		// relies on to see a read refused.
		BluetoothGatt gatt = accept(agent.getConnector(device), BlePeer.service(HRS, ALL_PROPERTIES, HRM),
				BlePeer.service(BATTERY, BluetoothGattCharacteristic.PROPERTY_WRITE, CONTROL));
		// Clears the connected and discovered lines, so callers assert only on their own events.
		events.clear();
		return gatt;
	}

	@Test
	public void scanReportsAdvertisersFilteredByService() throws Exception {
		ShadowBluetoothLeScanner radio = shadowOf(peer.adapter.getBluetoothLeScanner());
		// The two records differ only in their last two bytes; the HRS and BATTERY filters below
		// each pick out one advertiser from them.
		byte[] heartRate = {0x02, 0x01, 0x06, 0x03, 0x03, 0x0D, 0x18};
		byte[] battery = {0x02, 0x01, 0x06, 0x03, 0x03, 0x0F, 0x18};
		// Both results stay registered with the shadow scanner for every scan in this test; the
		// last argument is the timestamp.
		radio.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(heartRate), -40, 1));
		radio.addScanResult(new ScanResult(peer.device("00:11:22:33:44:02"), ScanRecord.parseFromBytes(battery), -70, 2));

		agent.startScan();
		// The test polls because results arrive asynchronously, and sorting afterwards removes any
		// dependence on delivery order.
		awaitEvents(2);
		Collections.sort(events);
		assertEquals(Arrays.asList("scanned 00:11:22:33:44:01 -40 0201060303" + "0D18",
				"scanned 00:11:22:33:44:02 -70 0201060303" + "0F18"), events);
		agent.stopScan();
		// Stopping must remove the scan callback from the shadow scanner.
		assertTrue(radio.getScanCallbacks().isEmpty());

		events.clear();
		// With a 200 ms timeout, only the heart rate advertiser passes, and the scan must then end
		// by itself without a call to stopScan.
		agent.startScan(new UUID[] {HRS}, 200);
		awaitEvents(1);
		awaitScanStopped(radio); // by the timeout
		assertEquals(Arrays.asList("scanned 00:11:22:33:44:01 -40 0201060303" + "0D18"), events);

		events.clear();
		agent.startScan(new UUID[] {BATTERY});
		awaitEvents(1);
		assertEquals(Arrays.asList("scanned 00:11:22:33:44:02 -70 0201060303" + "0F18"), events);
		events.clear();
		// A failure raised through the registered callback is reported once and also ends the
		// scan.
		radio.getScanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
		assertEquals(Arrays.asList("scanFailed " + ScanCallback.SCAN_FAILED_INTERNAL_ERROR), events);
		assertTrue(radio.getScanCallbacks().isEmpty());

		events.clear();
		// With the adapter off, startScan reports the agent's own error code before returning and
		// never registers with the scanner.
		shadowOf(peer.adapter).setEnabled(false);
		agent.startScan();
		assertEquals(Arrays.asList("scanFailed " + LeBluetoothBase.ERROR_BLUETOOTH_OFF), events);
		assertTrue(radio.getScanCallbacks().isEmpty());
	}

	/** Holding the scanner's lock keeps the old timer from its wait until the scan is restarted. */
	@Test
	public void restartedScanOutlivesTheOldTimer() throws Exception {
		LeScanner scanner = new LeScanner(peer.context);
		LeScanner.ScanListener listener = new LeScanner.ScanListener() {
			public void onScanStarted() {}
			public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {}
			public void onScanStopped() {}
			public void onError(int errorCode) {}
		};
		synchronized (scanner) {
			scanner.startScan(null, listener, 100);
			// Sleeping past the first timeout makes sure the old timer is already waiting for the
			// lock when the restart happens.
			Thread.sleep(200);
			scanner.startScan(null, listener, LeScanner.NO_TIMEOUT);
		}
		// The old timer gets 500 ms once the lock is released, and the assertion requires it to
		// leave the newer untimed scan running.
		Thread.sleep(500);
		synchronized (scanner) {
			assertTrue(scanner.isScanning());
		}
		// Without this call the untimed scan would run on after the test ends.
		scanner.stopScan();
	}

	/** Waits for the scan's timer thread, whose events arrive on the main looper. */
	void awaitEvents(int count) throws InterruptedException {
		// The loop runs up to 200 rounds of 10 ms, about 2 s, idling the looper each round; the
		// final assert also fails if too many events arrive.
		for (int i = 0; i < 200 && events.size() < count; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(count, events.size());
	}

	static void awaitScanStopped(ShadowBluetoothLeScanner radio) throws InterruptedException {
		// Same 2 s bound, but it polls the shadow scanner's callbacks instead of events, and does
		// not idle the looper.
		for (int i = 0; i < 200 && !radio.getScanCallbacks().isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertTrue(radio.getScanCallbacks().isEmpty());
	}

	@Test
	public void connectDiscoversServicesOrReportsFailure() {
		assertTrue(agent.connect(device));
		accept(agent.getConnector(device), BlePeer.service(HRS, ALL_PROPERTIES, HRM));
		// Connection and discovery are both reported, in that order, while accept runs.
		assertEquals(Arrays.asList("connected " + ADDRESS, "discovered " + ADDRESS), events);

		events.clear();
		BluetoothGatt gatt = agent.getConnector(device).getBluetoothGatt();
		// A failed discovery reported after a good one yields discoverFailed with the GATT_FAILURE
		// status, 257.
		radio(gatt).onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
		idle();
		assertEquals(Arrays.asList("discoverFailed " + ADDRESS + " 257"), events);

		events.clear();
		shadowOf(peer.adapter).setEnabled(false);
		BluetoothDevice other = peer.device("00:11:22:33:44:02");
		// connect returns false at once, and the failure still reaches the callback as a
		// connectFailed line.
		assertFalse(agent.connect(other));
		idle();
		assertEquals(Arrays.asList("connectFailed 00:11:22:33:44:02 3 257"), events);

		events.clear();
		// The adapter is still disabled here, so the expected code 1 instead of 3 shows that the
		// LE feature check runs before the adapter check.
		shadowOf(peer.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse(agent.connect(peer.device("00:11:22:33:44:03")));
		idle();
		assertEquals(Arrays.asList("connectFailed 00:11:22:33:44:03 1 257"), events);
	}

	@Test
	public void disconnectByAppAndByPeer() {
		connect();
		// A disconnect started by the app is reported as a plain disconnected line.
		agent.disconnect(device);
		idle();
		assertEquals(Arrays.asList("disconnected " + ADDRESS), events);

		BluetoothGatt gatt = connect();
		// A clean disconnect from the peer gives the same line and leaves the connector marked as
		// not connected.
		radio(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals(Arrays.asList("disconnected " + ADDRESS), events);
		assertFalse(agent.getConnector(device).isConnected());

		gatt = connect();
		// A disconnect with a non-success status first yields disconnectFailed carrying that
		// status, then the usual disconnected line.
		radio(gatt).onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED); // connection timed out
		idle();
		assertEquals(Arrays.asList("disconnectFailed " + ADDRESS + " 503 8", "disconnected " + ADDRESS), events);

		connect();
		agent.getConnector(device).connect(ADDRESS); // reconnects without a callback
		idle();
		// The single expected line shows the old link reported closed, while the new, unanswered
		// attempt adds no event.
		assertEquals(Arrays.asList("disconnected " + ADDRESS), events);
	}

	@Test
	public void readReportsThePeersValue() {
		connect();
		// Setting the value on the characteristic stands in for the value the peer holds.
		agent.getCharacteristic(device, HRS, HRM).setValue(new byte[] {0x06, 0x48});
		agent.readValue(HRS, HRM, device);
		// BATTERY is a service UUID, not a characteristic of HRS, so this read finds nothing and
		// produces no event.
		agent.readValue(HRS, BATTERY, device);
		// The assertion follows without idling, so the read callback has run by the time readValue
		// returns here.
		assertEquals(Arrays.asList("chara 2a37 status 0 type 2 0648"), events);
	}

	@Test
	public void writeReachesThePeer() {
		BluetoothGatt gatt = connect();
		agent.writeValue(HRS, HRM, device, new byte[] {1, 2, 3});
		// The shadow records the bytes of the latest write, which shows the value reached the gatt
		// and not only the local characteristic.
		assertArrayEquals(new byte[] {1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());
		// The type field differs by operation in these tests: 2 for a read, 3 for a write, 1 for a
		// notification and 5 for switching notifications.
		assertEquals(Arrays.asList("chara 2a37 status 0 type 3 010203"), events);
	}

	@Test
	public void notificationsAreEnabledDeliveredAndDisabled() {
		BluetoothGatt gatt = connect();
		// Enabling writes 0100 to the client configuration descriptor, reported as a desc line
		// before any notification arrives.
		agent.notification(HRS, HRM, device, true);
		BlePeer.notify(gatt, agent.getCharacteristic(device, HRS, HRM), new byte[] {0x00, 0x50});
		// Disabling writes 0000 to the same descriptor.
		agent.notification(HRS, HRM, device, false);
		assertEquals(Arrays.asList("desc 2902 status 0 type 5 0100", "chara 2a37 status 0 type 1 0050",
				"desc 2902 status 0 type 5 0000"), events);
	}

	@Test
	public void rssiIsRead() {
		BluetoothGatt gatt = connect();
		// The shadow answers with this RSSI, and the trailing 0 in the expected line is the
		// success status.
		shadowOf(gatt).setRssi(-63);
		agent.readRssi(device);
		assertEquals(Arrays.asList("rssi " + ADDRESS + " -63 0"), events);
	}

	@Test
	public void asyncOperationsCompleteInQueueOrder() throws Exception {
		connect();
		final List<String> results = Collections.synchronizedList(new ArrayList<String>());
		// Seven operations are queued, so the latch opens only when every callback has fired;
		// otherwise the await fails after 2 s.
		final CountDownLatch done = new CountDownLatch(7);
		LeAsyncCallback callback = new LeAsyncCallback() {
			@Override
			public void onLeAsyncResult(LeAsyncEvent event, boolean complete) {
				results.add(event + " " + complete);
				done.countDown();
			}
		};
		LeDeviceConnector connector = agent.getConnector(device);
		agent.getCharacteristic(device, HRS, HRM).setValue(new byte[] {0x06, 0x48});
		BluetoothGattDescriptor cccd = agent.getCharacteristic(device, HRS, HRM).getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
		// All seven are queued before any completes, and the results must come back in exactly
		// this submission order, with 500 ms allowed for each.
		agent.readValueAsync(HRS, HRM, device, 500, callback);
		agent.writeValueAsync(HRS, HRM, device, new byte[] {9}, 500, callback);
		agent.notificationAsync(HRS, HRM, device, true, 500, callback);
		agent.readRssiAsync(device, 500, callback);
		connector.readDescAsync(cccd, 500, callback);
		connector.writeDescAsync(cccd, new byte[] {0, 0}, 500, callback);
		agent.readValueAsync(BATTERY, CONTROL, device, 500, callback); // not readable: refused
		assertTrue(done.await(2, TimeUnit.SECONDS));
		agent.waitIdle(device, 100);
		assertEquals(Arrays.asList("chara read: 2a37 true", "chara write: 2a37, value: 09 true",
				"chara notify: 2a37, enabled: true true", "rssi read true", "desc read: 2902 true",
				"desc write: 2902, value: 0000 true", "chara read: 2a39 false"), results);
		assertTrue(events.contains("chara 2a37 status 0 type 3 09"));
		// The descriptor read returns 0100 because the notification switch queued earlier has
		// already written it, which confirms the queue order; descriptor reads report type 4.
		assertTrue(events.contains("desc 2902 status 0 type 4 0100"));
	}

	@Test
	public void bluetoothStateIsReportedWhileConnected() {
		connect();
		// While a device is connected, each adapter broadcast reaches the Recorder as its raw
		// state number, in the order sent.
		sendAdapterState(BluetoothAdapter.STATE_TURNING_OFF);
		sendAdapterState(BluetoothAdapter.STATE_OFF);
		sendAdapterState(BluetoothAdapter.STATE_TURNING_ON);
		sendAdapterState(BluetoothAdapter.STATE_ON);
		assertEquals(Arrays.asList("state 13", "state 10", "state 11", "state 12"), events);

		agent.disconnect(device);
		idle();
		events.clear();
		// Once the only device has disconnected, state broadcasts no longer reach the Recorder.
		sendAdapterState(BluetoothAdapter.STATE_OFF);
		assertTrue(events.isEmpty());

		// an attempt given up before it connected was never counted as a connected device
		agent.connect(device);
		agent.disconnect(device);
		idle();
		connect();
		sendAdapterState(BluetoothAdapter.STATE_ON);
		// Exactly one state line shows the agent listens again after the new connection.
		assertEquals(Arrays.asList("state 12"), events);
	}

	/**
	 * Sends the broadcast through the application context and idles, so registered receivers have
	 * run before this returns.
	 */
	void sendAdapterState(int state) {
		peer.context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		idle();
	}

	@Test
	public void connectorBroadcastsItsEvents() {
		final List<Intent> intents = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {LeDeviceConnector.ACTION_STATE_CHANGED, LeDeviceConnector.ACTION_ERROR,
				LeDeviceConnector.ACTION_DATA_READ, LeDeviceConnector.ACTION_DATA_WRITE,
				LeDeviceConnector.ACTION_DATA_NOTIFY, LeDeviceConnector.ACTION_DATA_RSSI}) {
			filter.addAction(action);
		}
		// Each intent must name this app's package, as the getPackage check below asserts.
		peer.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intents.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		agent.connect(device);
		LeDeviceConnector connector = agent.getConnector(device);
		// Enabled before accept, so the connection changes made during accept are broadcast as
		// well.
		connector.setBroadcastEnabled(true);
		BluetoothGatt gatt = accept(connector, BlePeer.service(HRS, ALL_PROPERTIES, HRM));
		agent.getCharacteristic(device, HRS, HRM).setValue(new byte[] {0x07});
		agent.readValue(HRS, HRM, device);
		BlePeer.notify(gatt, agent.getCharacteristic(device, HRS, HRM), new byte[] {0x08});
		shadowOf(gatt).setRssi(-55);
		agent.readRssi(device);
		// A failed discovery comes out as an ERROR intent with error 502 and status 257.
		radio(gatt).onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
		idle();

		List<String> seen = new ArrayList<String>();
		// Flattens each intent into one line of action suffix and extras, printing -1 or null for
		// absent extras and hex for byte arrays.
		for (Intent intent : intents) {
			assertEquals(peer.context.getPackageName(), intent.getPackage());
			Object data = intent.getExtras().get(LeDeviceConnector.EXTRA_DATA);
			seen.add(intent.getAction().replace("com.melnovan.ble.action.", "") + " "
					+ intent.getStringExtra(LeDeviceConnector.EXTRA_ADDRESS) + " "
					+ intent.getStringExtra(LeDeviceConnector.EXTRA_UUID) + " "
					+ intent.getIntExtra(LeDeviceConnector.EXTRA_TYPE, -1) + " "
					+ intent.getIntExtra(LeDeviceConnector.EXTRA_ERROR, -1) + " "
					+ intent.getIntExtra(LeDeviceConnector.EXTRA_STATUS, -1) + " "
					+ (data instanceof byte[] ? HexUtils.toHexString((byte[]) data) : data));
		}
		// Connection, RSSI and error intents carry the address; read and notify intents carry the
		// characteristic UUID instead. The two STATE_CHANGED lines have statuses 2 and then 3.
		assertEquals(Arrays.asList("STATE_CHANGED " + ADDRESS + " null -1 -1 2 null",
				"STATE_CHANGED " + ADDRESS + " null -1 -1 3 null",
				"DATA_READ null " + HRM + " 2 -1 0 07",
				"DATA_NOTIFY null " + HRM + " 1 -1 0 08",
				"DATA_RSSI " + ADDRESS + " null -1 -1 0 -55",
				"ERROR " + ADDRESS + " null -1 502 257 null"), seen);
	}

	@Test
	public void lookupsFindTheConnectedDevicesGatt() {
		connect();
		// connect() leaves services discovered, so lookups by UUID work at once.
		assertTrue(agent.getConnector(device).isServicesDiscovered());
		assertEquals(HRS, agent.getService(device, HRS).getUuid());
		assertEquals(HRM, agent.getCharacteristic(device, HRS, HRM).getUuid());
		// An unknown service or a characteristic asked of the wrong service gives null, and so
		// does the connector of a device that never connected.
		assertNull(agent.getService(device, GattInfo.uuidFromShort("1800")));
		assertNull(agent.getCharacteristic(device, HRS, CONTROL));
		assertNull(agent.getConnector(peer.device("00:11:22:33:44:02")));
	}
}
