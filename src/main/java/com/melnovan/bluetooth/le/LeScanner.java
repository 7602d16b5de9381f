/*
 * Runs timed Bluetooth LE scans and forwards their events to one ScanListener, on the main thread
 * where possible. startScan checks the adapter state, cancels any previous timer and scan, then
 * starts a ScanTimerThread that begins the scan and, unless the timeout is NO_TIMEOUT, stops it
 * once its wait ends. The scan itself goes through a ScanBackend chosen once by API level: the
 * adapter's startLeScan below 21, BluetoothLeScanner from 21. The scanning flag changes only
 * inside the synchronized startScanInternal and stopScanInternal, and the timer takes the same
 * lock around its own steps.
 */
package com.melnovan.bluetooth.le;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class LeScanner extends LeBluetoothBase {

    /**
     * Sent to onError when the backend's start returns false.
     */
    public static final int ERROR_SCAN_START_FAILED = 300;

    /**
     * Also used when a timeout of zero or less, other than NO_TIMEOUT, is given.
     */
    public static final long DEFAULT_SCAN_TIMEOUT_MS = 5000l;
    /**
     * The timer then never stops the scan; it runs until stopScan(), the next startScan or a scan
     * error.
     */
    public static final long NO_TIMEOUT = -1l;

    private boolean scanning = false;
    private ScanListener listener;
    private Handler mainHandler;

	public LeScanner(Context context) {
		super(context);
        mainHandler = new Handler(mContext.getMainLooper());
	}

    public boolean isScanning() {
        return scanning;
    }

    public void startScan(ScanListener listener) {
        // A null UUID array means no service filter.
        startScan(null, listener, DEFAULT_SCAN_TIMEOUT_MS);
    }

    public void startScan(UUID[] serviceUuids, ScanListener listener, long timeout) {
        if (listener == null) {
            throw new IllegalArgumentException("unspecified callback");
        }
        // Stored before the state check so an error reaches it; it also replaces the listener of a
        // running scan, so the stop notice for that scan goes to the new listener.
        this.listener = listener;
		int status = super.bluetoothLeState();
		if (status != LeBluetoothBase.VALID) {
			// Reported at once on the caller's thread, not posted to the main thread.
			this.listener.onError(status);
            return;
		}
        // The old timer is cancelled and any running scan stopped before a new timer starts, so
        // two scans never overlap.
        if (scanTask != null) {
            scanTask.cancel();
        }
        stopScanInternal();
        scanTask = new ScanTimerThread(serviceUuids, timeout);
        scanTask.start();
    }

    public void stopScan() {
        if (scanTask != null) {
            scanTask.cancel();
        }
        stopScanInternal();
    }

    private synchronized void startScanInternal(UUID[] serviceUuids) {
        // getScanner() is first called here, after bluetoothLeState() has cached the adapter.
        if (getScanner().start(serviceUuids)) {
            scanning = true;
            notifyScanStarted();
        } else {
            notifyError(ERROR_SCAN_START_FAILED);
        }
    }

    private synchronized void stopScanInternal() {
        if (scanning) {
            getScanner().stop();
            scanning = false;
            notifyScanStopped();
        }
    }

    private ScanBackend scanner;
    /**
     * Created lazily because both backends read mBluetoothAdapter in their constructors, so it
     * must already be set.
     */
    private ScanBackend getScanner() {
        if (scanner == null) {
            if (Build.VERSION.SDK_INT < 21) {
                scanner = new LegacyScanner(this);
            } else {
                scanner = new LollipopScanner(this);
            }
        }
        return scanner;
    }

    private boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Each notify* method calls the listener directly on the main thread and otherwise posts the
     * call; a posted call reads the listener field when it runs.
     */
    private void notifyScanStarted() {
        if (listener == null) {
            return;
        }
        if (isOnMainThread()) {
            listener.onScanStarted();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onScanStarted();
                }
            });
        }
    }

    private void notifyDeviceFound(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        if (listener == null) {
            return;
        }
        if (isOnMainThread()) {
            listener.onDeviceFound(device, rssi, scanRecord);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceFound(device, rssi, scanRecord);
                }
            });
        }
    }

    private void notifyScanStopped() {
        if (listener == null) {
            return;
        }
        if (isOnMainThread()) {
            listener.onScanStopped();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onScanStopped();
                }
            });
        }
    }

    private void notifyError(final int status) {
        if (listener == null) {
            return;
        }
        if (isOnMainThread()) {
            listener.onError(status);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(status);
                }
            });
        }
    }

    protected void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        notifyDeviceFound(device, rssi, scanRecord);
    }

    /**
     * The code is passed on as given; from the API-21 backend it is the ScanCallback.onScanFailed
     * code. The timer is then cancelled and the scan stopped.
     */
    protected void onError(int errorCode) {
        notifyError(errorCode);
        stopScan();
    }

    /**
     * start's result tells whether the scan began; stop's result is not read by its callers.
     */
    private static interface ScanBackend {
        boolean start(UUID[] serviceUuids);
        boolean stop();
    }

    private static class LegacyScanner implements BluetoothAdapter.LeScanCallback, ScanBackend {
        protected LeScanner scanner;
        protected BluetoothAdapter adapter;

        public LegacyScanner(LeScanner scanner) {
            this.scanner = scanner;
            this.adapter = this.scanner.mBluetoothAdapter;
        }

        @Override
        public boolean start(UUID[] serviceUuids) {
            return adapter.startLeScan(serviceUuids, this);
        }

        @Override
        public boolean stop() {
            // Stopping needs the same callback object that started the scan, which is why this
            // backend is its own callback.
            adapter.stopLeScan(this);
            return true;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            scanner.onDeviceFound(device, rssi, scanRecord);
        }
    }

    private static class LollipopScanner implements ScanBackend {
        protected LeScanner scanner;
        protected BluetoothLeScanner leScanner;

        public LollipopScanner(LeScanner scanner) {
            this.scanner = scanner;
            this.leScanner = this.scanner.mBluetoothAdapter.getBluetoothLeScanner();
        }

        @Override
        public boolean start(UUID[] serviceUuids) {
            ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
            // One filter per service UUID, none for a null array, so then every advertiser is
            // reported. This always returns true; a failure arrives later through onScanFailed.
            List<ScanFilter> filters = null;
            if (serviceUuids != null) {
                filters = new ArrayList<ScanFilter>();
                for (UUID uuid : serviceUuids) {
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
                }
            }
            leScanner.startScan(filters, settings, scanCallback);
            return true;
        }

        @Override
        public boolean stop() {
            try {
                leScanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                // stopScan can throw IllegalStateException, for example when the adapter is off;
                // it is only logged and stop still returns true.
                Log.e("LedevicScanner", e.getMessage());
            }

            return true;
        }

        /**
         * One callback instance per backend, so stopScan always matches the startScan that used
         * it.
         */
        private ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                // The record bytes become null when the result has no scan record.
                scanner.onDeviceFound(result.getDevice(), result.getRssi(), record == null ? null : record.getBytes());
            }

            @Override
            public void onScanFailed(int errorCode) {
                scanner.onError(errorCode);
            }
        };
    }

    /**
     * The current timer; each startScan replaces it after cancelling the old one.
     */
    private ScanTimerThread scanTask;
    private class ScanTimerThread extends Thread {

        private UUID[] serviceUuids;
        private long timeout;
        /**
         * Volatile because cancel() runs on the caller's thread while run() reads it on the timer
         * thread.
         */
        private volatile boolean cancelled;

        public ScanTimerThread(UUID[] serviceUuids, long timeout) {
            this.serviceUuids = serviceUuids;
            this.timeout = timeout;
            this.cancelled = false;
        }

        /**
         * If cancel() runs before the timer starts its scan, none is started. Otherwise it wakes
         * the wait, and the caller of cancel() stops the scan.
         */
        private void cancel() {
            cancelled = true;
            synchronized (this) {
                notifyAll();
            }
        }

        @Override
        public void run() {
            // The lock makes the cancelled check and the start one step against stopScanInternal:
            // if cancel() comes just after the check, the canceller's stopScanInternal waits for
            // the lock and then stops this scan.
            synchronized (LeScanner.this) {
                if (cancelled) return;

                startScanInternal(serviceUuids);
            }

            if (timeout != NO_TIMEOUT) {
                if (timeout <= 0) {
                    // For example, a timeout of 0 gives a 5000 ms wait.
                    timeout = DEFAULT_SCAN_TIMEOUT_MS;
                }
                synchronized (this) {
                    try {
                        // Returns on timeout or on cancel()'s notifyAll.
                        this.wait(timeout);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A cancelled timer leaves the scan to whoever cancelled it, which may have
                // started a new one.
                synchronized (LeScanner.this) {
                    if (!cancelled) stopScanInternal();
                }
            }
        }
    }

    /**
     * Callbacks arrive on the main thread, except onError from startScan's state check, which runs
     * on the caller's thread.
     */
    public static interface ScanListener {
        public void onScanStarted();
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
        public void onScanStopped();
        public void onError(int errorCode);
    }

}
