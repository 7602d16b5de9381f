/*
 * Runs GATT operations one at a time on a single worker thread. Callers on any thread enqueue
 * typed events; run() takes each in turn, calls the matching LeDeviceConnector method and hands
 * the result to the event's callback. run() loops only while runningThread is this thread, so
 * start() must be used rather than calling run() directly. quit() clears that flag and queues a
 * plain event so a blocked take() returns; events still queued behind the one taken are then left
 * unprocessed.
 */
package com.melnovan.bluetooth.le;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class LeEventThread extends Thread {

    /**
     * Unbounded, so put() in enqueue does not wait for space; events are handled in the order they
     * were put.
     */
    private BlockingQueue<LeAsyncEvent> queue;
    /**
     * Loop-control flag; volatile so a quit() from another thread is seen at the loop's next
     * check.
     */
    private volatile Thread runningThread;

    private LeDeviceConnector connector;

    public LeEventThread(LeDeviceConnector connector) {
        this.connector = connector;
        this.queue = new LinkedBlockingQueue<LeAsyncEvent>();
    }

    @Override
    public synchronized void start() {
        // Set before super.start() so the new thread already sees itself as runningThread on its
        // first check.
        runningThread = this;
        super.start();
    }

    public void quit() {
        runningThread = null;
        // add a dummy block to wake up take();
        enqueue(new LeAsyncEvent());
    }

    /**
     * Each enqueue* method wraps its arguments in the matching event; a timeout of 0 or less skips
     * the idle wait in dispatchResult, and the callback may be null.
     */
    public void enqueueReadCharacteristic(BluetoothGattCharacteristic characteristic, int timeout, LeAsyncCallback callback) {
        enqueue(new LeAsyncEvent.CharacteristicReadEvent(characteristic, timeout, callback));
    }

    public void enqueueWriteCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int timeout, LeAsyncCallback callback) {
        enqueue(new LeAsyncEvent.CharacteristicWriteEvent(characteristic, value, timeout, callback));
    }

    public void enqueueSetNotification(BluetoothGattCharacteristic characteristic, boolean enabled, int timeout, LeAsyncCallback callback) {
        enqueue(new LeAsyncEvent.CharacteristicNotifyEvent(characteristic, enabled, timeout, callback));
    }

    public void enqueueReadDescriptor(BluetoothGattDescriptor descriptor, int timeout, LeAsyncCallback callback) {
        enqueue(new LeAsyncEvent.DescriptorReadEvent(descriptor, timeout, callback));
    }

    public void enqueueWriteDescriptor(BluetoothGattDescriptor descriptor, byte[] value, int timeout, LeAsyncCallback callback) {
        enqueue(new LeAsyncEvent.DescriptorWriteEvent(descriptor, value, timeout, callback));
    }

    public void enqueueReadRemoteRssi(int timeout, LeAsyncCallback callback) {
        enqueue(new LeAsyncEvent.RssiReadEvent(timeout, callback));
    }

    /**
     * If the calling thread is interrupted while putting, the stack trace is printed and the event
     * is dropped, so its callback never fires.
     */
    public void enqueue(LeAsyncEvent event) {
        try {
            queue.put(event);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            Thread thisThread = Thread.currentThread();
            LeAsyncEvent event;
            while (runningThread == thisThread) {
                // Blocks until an event arrives; the event queued by quit() wakes it so the loop
                // condition is checked again.
                event = queue.take();

                // Each TYPE_ code of LeDeviceConnector maps to one event subclass; any other type is
                // taken and skipped.
                switch (event.type) {
                    case LeDeviceConnector.TYPE_NOTIFY: {
                        processSetNotification((LeAsyncEvent.CharacteristicNotifyEvent)event);
                        break;
                    }
                    case LeDeviceConnector.TYPE_READ_CHAR: {
                        processReadCharacteristic((LeAsyncEvent.CharacteristicReadEvent)event);
                        break;
                    }
                    case LeDeviceConnector.TYPE_WRITE_CHAR: {
                        processWriteCharacteristic((LeAsyncEvent.CharacteristicWriteEvent)event);
                        break;
                    }
                    case LeDeviceConnector.TYPE_READ_DESC: {
                        processReadDescriptor((LeAsyncEvent.DescriptorReadEvent)event);
                        break;
                    }
                    case LeDeviceConnector.TYPE_WRITE_DESC: {
                        processWriteDescriptor((LeAsyncEvent.DescriptorWriteEvent)event);
                        break;
                    }
                    case LeDeviceConnector.TYPE_READ_RSSI: {
                        processReadRemoteRssi((LeAsyncEvent.RssiReadEvent)event);
                        break;
                    }

                }
            }

        } catch (InterruptedException e) {
            // An interrupt while waiting in take() also ends the loop and the thread.
            e.printStackTrace();
        }
    }

    /**
     * A refused request gives false at once. With a positive timeout, an issued request gives
     * whether the connector went idle within that time; with 0, the call's own result. Waiting
     * blocks the worker, so later events wait too.
     */
    private void dispatchResult(LeAsyncEvent event, boolean result) {
        if (result && event.timeout > 0) {
            result = connector.waitIdle(event.timeout);
        }
        if (event.callback != null) {
            event.callback.onLeAsyncResult(event, result);
        }
    }


    /**
     * The connector's return value says only whether the request was issued; dispatchResult then
     * may replace it with the idle-wait outcome.
     */
    private void processReadCharacteristic(LeAsyncEvent.CharacteristicReadEvent event) {
        boolean result = connector.readCharacteristic(event.characteristic);
        dispatchResult(event, result);
    }

    @SuppressLint("NewApi")
    private void processWriteCharacteristic(LeAsyncEvent.CharacteristicWriteEvent event) {
        // The value is copied into the characteristic here, on the worker thread just before the
        // write, not when the event was queued.
        event.characteristic.setValue(event.value);
        boolean result = connector.writeCharacteristic(event.characteristic);
        dispatchResult(event, result);
    }

    private void processSetNotification(LeAsyncEvent.CharacteristicNotifyEvent event) {
        boolean result = connector.setCharacteristicNotification(event.characteristic, event.enabled);
        dispatchResult(event, result);
    }

    private void processReadDescriptor(LeAsyncEvent.DescriptorReadEvent event) {
        boolean result = connector.readDescriptor(event.descriptor);
        dispatchResult(event, result);
    }

    @SuppressLint("NewApi")
    private void processWriteDescriptor(LeAsyncEvent.DescriptorWriteEvent event) {
        // As for characteristics, the value is set on the descriptor only when its turn in the
        // queue comes.
        event.descriptor.setValue(event.value);
        boolean result = connector.writeDescriptor(event.descriptor);
        dispatchResult(event, result);
    }

    private void processReadRemoteRssi(LeAsyncEvent.RssiReadEvent event) {
        boolean result = connector.readRemoteRssi();
        dispatchResult(event, result);
    }
}
