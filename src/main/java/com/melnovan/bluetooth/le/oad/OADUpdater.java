/*
 * Runs an over-the-air firmware update of a BLE device through a LeDeviceConnector. prepare()
 * finds the OAD and connection-control services, enables notifications on the identify
 * characteristic, writes 0 and then 1 to it, and waits for either a notification carrying the
 * target's image header or a timeout. A received header leads to a connection-parameter write and
 * the PrepareCallback. send() then needs a target header and a successful service check: it loads
 * the image file, requires its image type to differ from the target's, writes the file header, and
 * starts a thread that writes indexed 16-byte blocks in timed bursts. Error, progress and stop
 * events are posted to a Handler, so those callbacks run on the thread that built this object.
 */
package com.melnovan.bluetooth.le.oad;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melnovan.bluetooth.le.LeDeviceConnector;
import com.melnovan.bluetooth.util.HexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Requires API level 18, the level that added the android.bluetooth GATT classes used here.
 */
@TargetApi(18)
public class OADUpdater {

    static final String TAG = OADUpdater.class.getName();
    static final boolean VERBOSE = false;

    /**
     * The image type comes from bit 0 of a header version: an odd version is IMG_B and an even one
     * is IMG_A; IMG_NIL means no fallback type is set.
     */
    public static final char IMG_NIL = 0;
    public static final char IMG_A   = 'A';
    public static final char IMG_B   = 'B';

    /**
     * Codes passed to ErrorCallback.onError.
     */
    public static final int ERROR_NO_OAD_SERVICE                = 100;
    public static final int ERROR_NO_OAD_CHARACTERISTIC         = 101;
    public static final int ERROR_FILE_NOT_EXIST                = 102;
    public static final int ERROR_FILE_OPEN_FAILED              = 103;
    public static final int ERROR_IMAGE_TARGET_INFO_NOT_GOT     = 104;
    public static final int ERROR_IMAGE_INCOMPATIBLE            = 105;
    public static final int ERROR_CONN_PARAMS_NOT_SET           = 106;
    public static final int ERROR_DISCONNECT                    = 107;
    public static final int ERROR_RESEND_COUNT_OUT              = 108;

    /**
     * At most this many bytes (256 KiB) of an image are read, in a single read call.
     */
    private static final int FILE_BUFFER_SIZE   = 0x40000;  // Size of the file buffer in bytes.
    /**
     * One block carries 16 image bytes, which is 4 flash words of HAL_FLASH_WORD_SIZE bytes;
     * OAD_BUFFER_SIZE adds 2 bytes in front for the block index.
     */
    private static final int OAD_BLOCK_SIZE     = 16;
    private static final int HAL_FLASH_WORD_SIZE = 4;
    private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
    private static final int OAD_IMG_HDR_SIZE = 8;

    /**
     * Message codes handled by mInnerHandler.
     */
    private static final int MSG_ERROR = 1;
    private static final int MSG_PROGINFO = 2;
    private static final int MSG_TARG_IMG_TIMEOUT = 3;
    private static final int MSG_STOP = 4;

    private Params mParams = new Params();

    private LeDeviceConnector mConnector;

    private PrepareCallback mPrepareCallback;
    private ErrorCallback mErrorCallback;
    private SendCallback mSendCallback;

    private Context mContext;

    private BluetoothGattService mOADService;
    private BluetoothGattService mConnControlService;

    private BluetoothGattCharacteristic mCharIdentify;
    private BluetoothGattCharacteristic mCharBlock;
    private BluetoothGattCharacteristic mCharConnReq;

    /**
     * Holds the whole image; each block is copied from offset bytesDone.
     */
    private final byte[] mFileBuffer    = new byte[FILE_BUFFER_SIZE];
    private final byte[] mOADBuffer     = new byte[OAD_BUFFER_SIZE];

    private OADImageHdr mFileImgHdr = null;
    /**
     * Filled by the identify notification or by the timeout fallback; send() refuses to load a
     * file while it is null.
     */
    private OADImageHdr mTargImgHdr = null;
    private ProgressInfo mProgInfo = new ProgressInfo();

    private boolean mServiceOk = false;
    /**
     * Volatile because ProgramLoop reads it on its own thread while stop() clears it from the
     * caller's thread.
     */
    private volatile boolean mProgramming = false;
    private boolean mGattUpdateReceiverRegistered = false;

    private boolean mLoadFromAssets = false;
    /**
     * The connector's broadcast setting from before registration, restored when the receiver is
     * unregistered.
     */
    private boolean mBroadcastEnabled;
    /**
     * Failed block writes since the last periodic reset; compared with Params.maxResendCount.
     */
    private int mResendCount;
    /**
     * Used as the target's image type only if no identify notification arrives before the prepare
     * timeout.
     */
    private char mTargImgType = IMG_NIL;

    public OADUpdater(Context context, LeDeviceConnector connector) {
        mContext = context;
        mConnector = connector;
    }

    // ------------------------------------------------------- 提供可配置属性
    public Params getParameters() {
        return mParams;
    }

    public void setParameters(Params params) {
        if (params == null) {
            throw new IllegalArgumentException("Should not be null.");
        }
        mParams = params;
    }

    /**
     * Has an effect only when the target does not answer before the prepare timeout.
     */
    public OADUpdater setTargImgType(char imgType) {
        mTargImgType = imgType;
        return this;
    }

    public OADUpdater setErrorCallback(ErrorCallback callback) {
        mErrorCallback = callback;
        return this;
    }

    public OADUpdater setLoadFromAssets(boolean loadFromAssets) {
        mLoadFromAssets = loadFromAssets;
        return this;
    }

    public boolean isServiceOk() {
        return mServiceOk;
    }

    public boolean isTransferring() {
        return mProgramming;
    }

    public OADImageHdr getFileImgHdr() {
        return mFileImgHdr;
    }

    public OADImageHdr getTargImgHdr() {
        return mTargImgHdr;
    }

    public ProgressInfo getOADProgInfo() {
        return mProgInfo;
    }

    // ------------------------------------------------------- 与设备交互, 检测OAD状态
    public OADUpdater prepare(PrepareCallback callback) {
        return prepare(mParams.prepareTimeoutMs, callback);
    }

    /**
     * Failures inside checkOADService report their own errors. The timeout message is always
     * posted after a successful request; if a header has arrived by then, the timeout only
     * unregisters the receiver.
     */
    public OADUpdater prepare(int delayMs, PrepareCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback should not be null");
        }
        mPrepareCallback = callback;

        if (checkOADService()) {
            if (requestTargetImageInfo()) {
                mInnerHandler.sendEmptyMessageDelayed(MSG_TARG_IMG_TIMEOUT, delayMs);
            } else {
                Log.w(TAG, "Failed to get target info");
                notifyError(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
            }
        }
        return this;
    }

    /**
     * Treats discovered services as the sign of a live connection; otherwise it clears mServiceOk
     * and reports ERROR_DISCONNECT.
     */
    private boolean checkConnection() {
        if (mConnector.isServicesDiscovered()) {
            return true;
        } else {
            mServiceOk = false;
            notifyError(ERROR_DISCONNECT);
            return false;
        }
    }

    /**
     * A missing service, or both missing, yields a single ERROR_NO_OAD_SERVICE, and any missing
     * characteristic yields ERROR_NO_OAD_CHARACTERISTIC. Only the all-present path sets mServiceOk
     * to true.
     */
    private boolean checkOADService() {
        if (checkConnection()) {
            mOADService = mConnector.getService(OadGattInfo.OAD_SERVICE);
            mConnControlService = mConnector.getService(OadGattInfo.CONN_CONTROL_SERVICE);

            if (mOADService == null || mConnControlService == null) {
                if (mOADService == null) {
                    Log.w(TAG, "no oad service: " + OadGattInfo.OAD_SERVICE);
                }
                if (mConnControlService == null) {
                    Log.w(TAG, "no connection control Service: " + OadGattInfo.CONN_CONTROL_SERVICE);
                }
                notifyError(ERROR_NO_OAD_SERVICE);
            } else {
                mCharIdentify = mOADService.getCharacteristic(OadGattInfo.OAD_IDENTIFY_CHAR);
                mCharBlock = mOADService.getCharacteristic(OadGattInfo.OAD_BLOCK_CHAR);
                mCharConnReq = mConnControlService.getCharacteristic(OadGattInfo.CONN_REQUEST_CHAR);

                if (mCharIdentify == null || mCharBlock == null || mCharConnReq == null) {
                    Log.w(TAG, "no oad characteristics");
                    notifyError(ERROR_NO_OAD_CHARACTERISTIC);
                } else {
                    // Block writes skip the ATT response; each write still waits for the connector
                    // to go idle in writeCharacteristic.
                    mCharBlock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    mServiceOk = true;
                    return true;
                }
            }
        }
        mServiceOk = false;
        return false;
    }

    /**
     * A failed service check only logs and returns without an error callback; load failures report
     * their own errors inside loadFile.
     */
    public void send(String filePath, SendCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback should not be null");
        }
        mSendCallback = callback;

        if (! isServiceOk()) {
            Log.w(TAG, "OAD service initialisation failed");
            return;
        }

        if (! loadFile(filePath)) {
            Log.w(TAG, "OAD image file load failed");
            return;
        }

        startProgramming();
    }

    /**
     * Header fields sit at fixed offsets in the file: version from bytes 4–5, length from bytes
     * 6–7 and a 4-byte uid from bytes 8–11. For example, version 0x0003 has bit 0 set, so the file
     * is IMG_B, and a target also running IMG_B gives ERROR_IMAGE_INCOMPATIBLE. onFileImgLoad runs
     * before this check, so the callback sees the header even for a rejected file.
     */
    private boolean loadFile(String filePath) {
        if (mTargImgHdr == null) {
            notifyError(ERROR_IMAGE_TARGET_INFO_NOT_GOT);
            return false;
        }

        boolean loadOk = false;
        if (mLoadFromAssets) {
            loadOk = loadFromAssets(filePath);
        } else {
            loadOk = loadFromFile(filePath);
        }

        if (! loadOk) {
            return false;
        }

        if (mFileImgHdr == null) {
            mFileImgHdr = new OADImageHdr();
        }

        mFileImgHdr.ver = HexUtils.buildUint16(mFileBuffer[5], mFileBuffer[4]);
        mFileImgHdr.len = HexUtils.buildUint16(mFileBuffer[7], mFileBuffer[6]);
        mFileImgHdr.imgType = ((mFileImgHdr.ver & 0x01) == 0x01) ? IMG_B : IMG_A;
        System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);

        mSendCallback.onFileImgLoad(this, mFileImgHdr);

        boolean imgOk = mFileImgHdr.imgType != mTargImgHdr.imgType;
        if (! imgOk) {
            notifyError(ERROR_IMAGE_INCOMPATIBLE);
        }
        return imgOk;
    }

    /**
     * Opens the path through the AssetManager, relative to the app's assets folder.
     */
    private boolean loadFromAssets(String filePath) {
        try {
            InputStream is = mContext.getAssets().open(filePath);
            is.read(mFileBuffer, 0, mFileBuffer.length);
            is.close();
        } catch (IOException e) {
            notifyError(ERROR_FILE_OPEN_FAILED);
            return false;
        }
        return true;
    }

    /**
     * A path that does not exist reports ERROR_FILE_NOT_EXIST; an open or read IOException reports
     * ERROR_FILE_OPEN_FAILED.
     */
    private boolean loadFromFile(String filePath) {
        File file = new File(filePath);
        if (! file.exists()) {
            notifyError(ERROR_FILE_NOT_EXIST);
            return false;
        }

        try {
            FileInputStream fis = new FileInputStream(file);
            fis.read(mFileBuffer, 0, mFileBuffer.length);
            fis.close();
        } catch (IOException e) {
            notifyError(ERROR_FILE_OPEN_FAILED);
            return false;
        }

        return true;
    }

    /**
     * Clears the flag that ProgramLoop polls and posts onStop; complete is true only if every
     * block was written.
     */
    public void stop() {
        stopProgramming();
    }

    // ------------------------------------------------------- 运行
    private void resetProgInfo() {
        mProgInfo.bytesDone = 0;
        mProgInfo.blocksDone = 0;
        mProgInfo.blocksTotal = (short) (mFileImgHdr.len / HAL_FLASH_WORD_SIZE);
        mProgInfo.bytesTotal = mFileImgHdr.len * HAL_FLASH_WORD_SIZE;
        mResendCount = 0;
    }

    /**
     * mProgramming must be true before the thread starts, or ProgramLoop exits at once;
     * resetProgInfo needs mFileImgHdr, which loadFile has just filled.
     */
    private void startProgramming() {
        registerGattUpdateReceiver();

        mProgramming = true;

        // The 12-byte payload holds the version (bytes 0–1), the length (bytes 2–3) and the uid
        // (bytes 4–7); bytes 8–11 stay zero.
        byte[] payload = new byte[OAD_IMG_HDR_SIZE + 4];
        payload[0] = HexUtils.loUint16(mFileImgHdr.ver);
        payload[1] = HexUtils.hiUint16(mFileImgHdr.ver);
        payload[2] = HexUtils.loUint16(mFileImgHdr.len);
        payload[3] = HexUtils.hiUint16(mFileImgHdr.len);
        System.arraycopy(mFileImgHdr.uid, 0, payload, 4, 4);

        mCharIdentify.setValue(payload);
        writeCharacteristic(mCharIdentify);

        resetProgInfo();
        mSendCallback.onStart(this);

        new Thread(new ProgramLoop()).start();
    }

    /**
     * Called by stop() and by programBlock on the loop thread; each call posts its own stop
     * message.
     */
    private void stopProgramming() {
        unregisterGattUpdateReceiver();
        mProgramming = false;
        notifyStop(mProgInfo.blocksDone == mProgInfo.blocksTotal);
    }

    /**
     * Runs on the ProgramLoop thread. Bytes 0–1 of the block are the block index, built from
     * blocksDone, and bytes 2–17 are taken from the file buffer at bytesDone. A failed write
     * leaves the counters unchanged, so the next call resends the same block. With the defaults,
     * the resend count clears after blocks 10, 20 and so on, and the 11th failure between two
     * clears stops with ERROR_RESEND_COUNT_OUT.
     */
    private void programBlock() {
        if (mProgInfo.blocksDone < mProgInfo.blocksTotal) {
            if (! mProgramming) return; // stopped since the loop's check
            mOADBuffer[0] = HexUtils.loUint16(mProgInfo.blocksDone);
            mOADBuffer[1] = HexUtils.hiUint16(mProgInfo.blocksDone);

            System.arraycopy(mFileBuffer, mProgInfo.bytesDone, mOADBuffer, 2, OAD_BLOCK_SIZE);
            mCharBlock.setValue(mOADBuffer);
            boolean writeOk = writeCharacteristic(mCharBlock, mParams.blockWriteTimeoutMs);
            if (writeOk) { // update progress info
                mProgInfo.blocksDone += 1;
                mProgInfo.bytesDone += OAD_BLOCK_SIZE;

                notifySendProgress();

                if (mProgInfo.blocksDone % mParams.blocksPerResendReset == 0) {
                    mResendCount = 0;
                }
            } else {
                Log.w(TAG, "GATT write block failed or timeout");

                // A lost connection already reports ERROR_DISCONNECT inside checkConnection, so
                // the transfer just stops here.
                if (! checkConnection()) {
                    mProgramming = false;
                } else {
                    if (mResendCount >= mParams.maxResendCount) {
                        mProgramming = false;
                        notifyError(ERROR_RESEND_COUNT_OUT);
                    } else {
                        mResendCount += 1;
                    }
                }
            }
        } else { // finished
            // All blocks are written, so stopProgramming reports complete as true.
            mProgramming = false;
        }
        if (! mProgramming) {
            stopProgramming();
        }
    }

    // ------------------------------------------------------- 回调
    public interface ErrorCallback {
        /**
         * Called on the Handler's thread, except for errors raised directly on a thread that is
         * not the Handler's.
         */
        public void onError(OADUpdater updater, int error);
    }

    public interface PrepareCallback {
        /**
         * connParamsOk is false when the connection-parameter write failed, which also reports
         * ERROR_CONN_PARAMS_NOT_SET.
         */
        public void onTargImgRecv(OADUpdater updater, OADImageHdr imgHdr, boolean connParamsOk);
    }

    public interface SendCallback {
        /**
         * onFileImgLoad and onStart run on the thread that called send(); onProgress and onStop
         * arrive through the Handler, and progress is a percentage.
         */
        public void onFileImgLoad(OADUpdater updater, OADImageHdr imgHdr);
        public void onStart(OADUpdater updater);
        public void onProgress(OADUpdater updater, float progress);
        public void onStop(OADUpdater updater, boolean complete);
    }

    /**
     * Posts only when a callback is set, but always unregisters the receiver, so any error ends
     * the wait for notifications.
     */
    private void notifyError(int error) {
        if (mErrorCallback != null) {
            mInnerHandler.sendMessage(mInnerHandler.obtainMessage(MSG_ERROR, error, 0));
        }
        unregisterGattUpdateReceiver();
    }

    private void notifySendProgress() {
        if (mSendCallback != null) {
            mInnerHandler.sendEmptyMessage(MSG_PROGINFO);
        }
    }

    private void notifyStop(boolean completed) {
        if (mSendCallback != null) {
            mInnerHandler.sendMessage(mInnerHandler.obtainMessage(MSG_STOP, completed ? 1 : 0, 0));
        }
    }

    // ------------------------------------------------------- 内部处理
    private final Handler mInnerHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ERROR:
                    if (mErrorCallback != null) {
                        mErrorCallback.onError(OADUpdater.this, msg.arg1);
                    }
                    break;
                case MSG_PROGINFO:
                    if (mSendCallback != null) {
                        // For example, 256 of 1024 blocks gives 25.0; a zero total gives NaN
                        // rather than an exception.
                        float progress = mProgInfo.blocksDone * 100f / mProgInfo.blocksTotal;
                        mSendCallback.onProgress(OADUpdater.this, progress);
                    }
                    break;
                case MSG_TARG_IMG_TIMEOUT:
                    unregisterGattUpdateReceiver();
                    // With neither a reply nor a fallback type, the error goes directly to the
                    // callback.
                    if (mTargImgHdr == null) {
                        // no answer from the target: fall back to the configured image type
                        if (mTargImgType != IMG_NIL) {
                            mTargImgHdr = new OADImageHdr();
                            mTargImgHdr.imgType = mTargImgType;
                            onTargImgRecv(mTargImgHdr);
                            break;
                        }

                        if (mErrorCallback != null) {
                            mErrorCallback.onError(OADUpdater.this, ERROR_IMAGE_TARGET_INFO_NOT_GOT);
                        }
                    }
                    break;
                case MSG_STOP:
                    if (mSendCallback != null) {
                        mSendCallback.onStop(OADUpdater.this, msg.arg1 == 1);
                    }
                    break;
            } // END switch
        }
    };

    /**
     * Waits startDelayMs after the header write, then repeatedly sleeps blockIntervalMs and writes
     * up to blocksPerBurst blocks. With the defaults that is 1000 ms, then 4 blocks (64 bytes) per
     * 30 ms cycle plus each write's wait. An interrupt is only printed and the loop goes on.
     */
    private class ProgramLoop implements Runnable {

        public void run() {
            try { // delay burst
                Thread.sleep(mParams.startDelayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            while(mProgramming) {
                try { // delay loop
                    Thread.sleep(mParams.blockIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // program block burst
                for (int i = 0; i < mParams.blocksPerBurst && mProgramming; i++) {
                    programBlock();
                }
            } // END while
        }
    }

    // ------------------------------------------------------- GATT交互
    private boolean requestTargetImageInfo() {
        registerGattUpdateReceiver();
        boolean result = enableNotification(mCharIdentify, true);

        if (result) {
            result = writeCharacteristic(mCharIdentify, (byte) 0x00);
        }

        if (result) {
            result = writeCharacteristic(mCharIdentify, (byte) 0x01);
        }

        return result;
    }

    private boolean setConnectionParameters() {
        // Bytes 0–3 carry connIntervalMin twice, bytes 4–5 are zero and bytes 6–7 carry
        // connIntervalMax, each as its loUint16 byte followed by its hiUint16 byte.
        byte[] value = {
            HexUtils.loUint16(mParams.connIntervalMin), HexUtils.hiUint16(mParams.connIntervalMin),
            HexUtils.loUint16(mParams.connIntervalMin), HexUtils.hiUint16(mParams.connIntervalMin),
            0x00, 0x00,
            HexUtils.loUint16(mParams.connIntervalMax), HexUtils.hiUint16(mParams.connIntervalMax)
        };

        mCharConnReq.setValue(value);
        return writeCharacteristic(mCharConnReq);
    }

    /**
     * Blocks the calling thread until the connector is idle or timeoutMs passes; false if the
     * write cannot start or the wait fails.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, int timeoutMs) {
        boolean result = mConnector.writeCharacteristic(characteristic);
        if (result) {
            result = mConnector.waitIdle(timeoutMs);
        }
        return result;
    }

    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return writeCharacteristic(characteristic, mParams.defaultTimeoutMs);
    }

    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte value) {
        characteristic.setValue(new byte[]{value});
        return writeCharacteristic(characteristic);
    }

    /**
     * Same wait as writeCharacteristic, using defaultTimeoutMs.
     */
    private boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        boolean result = mConnector.setCharacteristicNotification(characteristic, enable);
        if (result) {
            result = mConnector.waitIdle(mParams.defaultTimeoutMs);
        }
        return result;
    }

    // ------------------------------------------------------- 接收处理
    private synchronized void registerGattUpdateReceiver() {
        if (mGattUpdateReceiverRegistered) {
            return;
        }
        // remember the connector's broadcast state so it can be restored on unregister
        mBroadcastEnabled = mConnector.isBroadcastEnabled();
        mConnector.setBroadcastEnabled(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction(LeDeviceConnector.ACTION_DATA_WRITE);
        filter.addAction(LeDeviceConnector.ACTION_DATA_NOTIFY);
        // From API 33, receivers registered at runtime must state whether they are exported; this
        // one takes only in-app broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mGattUpdateReceiver, filter);
        }

        mGattUpdateReceiverRegistered = true;
    }

    private synchronized void unregisterGattUpdateReceiver() {
        if (! mGattUpdateReceiverRegistered) {
            return;
        }

        // Restores the broadcast setting saved at registration.
        mConnector.setBroadcastEnabled(mBroadcastEnabled);

        try {
            mContext.unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even if unregisterReceiver threw, so a later register starts over.
        mGattUpdateReceiverRegistered = false;
    }

    /**
     * Stops listening first, so further identify notifications are ignored. The prepare callback
     * runs whether or not the connection parameters were set.
     */
    private void onTargImgRecv(OADImageHdr imgHdr) {
        unregisterGattUpdateReceiver();

        boolean connParamsOk = setConnectionParameters();
        if (! connParamsOk) {
            notifyError(ERROR_CONN_PARAMS_NOT_SET);
        }
        mPrepareCallback.onTargImgRecv(this, imgHdr, connParamsOk);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (LeDeviceConnector.ACTION_DATA_NOTIFY.equals(action)) {
                byte[] value = intent.getByteArrayExtra(LeDeviceConnector.EXTRA_DATA);
                String uuid = intent.getStringExtra(LeDeviceConnector.EXTRA_UUID);

                // Only identify notifications of at least 4 bytes are used: version from bytes 0–1
                // and length from bytes 2–3.
                if (uuid != null && value != null && value.length >= 4
                        && uuid.equals(mCharIdentify.getUuid().toString())) {
                    if (mTargImgHdr == null) {
                        mTargImgHdr = new OADImageHdr();
                    }

                    mTargImgHdr.ver = HexUtils.buildUint16(value[1], value[0]);
                    mTargImgHdr.imgType = ((mTargImgHdr.ver & 0x01) == 0x01) ? IMG_B : IMG_A;
                    mTargImgHdr.len = HexUtils.buildUint16(value[3], value[2]);

                    onTargImgRecv(mTargImgHdr);
                }
            }
        }
    };

    /**
     * Tuning values; every *Ms field is in milliseconds, and the interval values 20 and 50 are
     * written by setConnectionParameters.
     */
    public static class Params {
        public short connIntervalMin = 0x0014;  // the minimum connection interval between two consecutive connection events
        public short connIntervalMax = 0x0032;
        public int prepareTimeoutMs = 5000;
        public int startDelayMs = 1000;
        public int blockIntervalMs = 30;
        public int blocksPerBurst = 4;
        public int blockWriteTimeoutMs = 300;
        public int defaultTimeoutMs = 500;
        /**
         * Must be nonzero, because programBlock takes blocksDone modulo this value.
         */
        public int blocksPerResendReset = 10;
        public int maxResendCount = 10;
    }
}
