/*
 * Runs a BLE link to one device address as a state machine. open() queues a scanning state, and
 * each state hands the channel its successor through postNewState, which swaps and starts it on
 * the main looper. States report back through the BleStepsHandler methods: postReady stores the
 * connected GATT that writeBytes uses, postGattClosed clears it, and onRead logs incoming
 * notification bytes before passing them on. close() drops queued state posts, closes the current
 * state and resets to a closed one. A partial wake lock is held from open until close, or until a
 * delay state releases it.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.syrabex.hodinv.eldlib.EldLogger;
import com.syrabex.hodinv.eldlib.channel.EldChannel;
import com.syrabex.hodinv.eldlib.channel.EldStatusListener;

public class BleChannel implements EldChannel, BleStepsHandler {

    /**
     * State switches run on this main-looper handler, so close() can drop a queued postNewState
     * and stop a new state from starting after the channel is closed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Application mContext;
    private final String mAddress;
    private EldLogger mLogger;
    private BluetoothGatt mGatt;
    private BluetoothGattService mService;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private EldStatusListener mEldStatusListener;
    private boolean mOpened = false;
    private BleChannelState mState = new BleStateClosed(this);
    /**
     * A no-op reader used when no callback is set, so onRead can always call mOnReadCallback
     * without a null check.
     */
    private EldChannel.OnReadCallback FAKE_CALLBACK = new EldChannel.OnReadCallback() { public void onRead(byte [] send) {}};
    private EldChannel.OnReadCallback mOnReadCallback = FAKE_CALLBACK;
    /**
     * Wait in milliseconds before the next scan after a failed attempt; BleStateDelay reads it
     * through getReconnectRate, and the default 60000 is one minute.
     */
    private long mReconnectRate = 60000;
    private PowerManager.WakeLock mLock;


    public BleChannel(Application context, String address) {
        mContext = context;
        mAddress = address;
        PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BleChannel");
    }

    @Override public void acquireWakeLock() {
        if(!mLock.isHeld()) {
            mLock.acquire();
        }
    }

    @Override public void releaseWakeLock() {
        if(mLock.isHeld()) {
            mLock.release();
        }
    }

    @Override public void setReconnectRate(long milliseconds) {
        mReconnectRate = milliseconds;
    }

    /**
     * Drops the bytes unless the channel is open and a GATT is ready. The write characteristic is
     * looked up once and cached; if the service or characteristic is absent, nothing is sent. The
     * reliable write begun here is committed when BleStateConnect's onCharacteristicWrite calls
     * executeReliableWrite.
     */
    @Override public void writeBytes(byte[] bytes) {
        if(!mOpened) {
            return;
        }

        if(mGatt == null) {
            return;
        }

        if(mWriteCharacteristic == null) {
            mService = mGatt.getService(BleUuids.SERVICE_UUID);
            if(mService != null) {
                mWriteCharacteristic = mService.getCharacteristic(BleUuids.WRITE_CHARACTERISTIC_UUID);
            }
        }

        if(mWriteCharacteristic != null) {
            mGatt.beginReliableWrite();
            mWriteCharacteristic.setValue(bytes);
            if(mLogger != null) {
                mLogger.logSendToChannel(bytes);
            }
            if(mGatt == null) {
                throw new IllegalStateException("mGatt is null");
            }
            mGatt.writeCharacteristic(mWriteCharacteristic);
        }

    }

    @Override public void setOnRead(OnReadCallback callback) {
        mOnReadCallback = callback != null ? callback : FAKE_CALLBACK;
    }

    /**
     * The current state is closed first so its timers, scan or GATT stop. The scanning state then
     * starts later on the main looper, not inside this call.
     */
    @Override public void open() {
        mOpened = true;
        mState.close();
        postNewState(new BleStateScanning(this));
        acquireWakeLock();
    }

    /**
     * Clearing mOpened makes writeBytes a no-op. Removing handler messages discards any state
     * change that is posted but has not yet run.
     */
    @Override public void close() {
        mOpened = false;
        mHandler.removeCallbacksAndMessages(null);
        mState.close();
        mState = new BleStateClosed(this);
        releaseWakeLock();
    }

    @Override public void setLogger(EldLogger logger) {
        mLogger = logger;
    }

    /**
     * The swap is posted rather than run at once, so a state that calls this from start() or a
     * callback finishes before its successor starts. The outgoing state is not closed here; the
     * states shown clear their own timers or scans before posting a successor.
     */
    @Override public void postNewState(final BleChannelState newState) {
        mHandler.post(new Runnable() {
            @Override public void run() {
                Log.d("NEXT_STATE", newState.toString());
                mState = newState;
                mState.start();
            }
        });
    }


    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public String getFilter() {
        return mAddress;
    }

    /**
     * Reached only from a started state, after notifications are enabled; from then on writeBytes
     * can send through this GATT.
     */
    @Override public void postReady(BluetoothGatt gatt) {
        mGatt = gatt;
        if(mEldStatusListener != null) {
            mEldStatusListener.onConnect();
        }
    }

    @Override public void postWaiting() {
        if(mEldStatusListener != null) {
            mEldStatusListener.onWaiting();
        }
    }

    /**
     * With the GATT cleared, writeBytes drops data until the next postReady.
     */
    @Override public void postGattClosed() {
        mGatt = null;
    }

    @Override public void deviceWasFound(boolean found) {
        if(mEldStatusListener != null) {
            mEldStatusListener.onFound(found);
        }
    }

    @Override public long getReconnectRate() {
        return mReconnectRate;
    }

    /**
     * Reached through the active state, which forwards only while it is started.
     */
    @Override  public void onRead(byte [] send) {
        if(mLogger != null) {
            mLogger.logReceivedFromChannel(send);
        }
        mOnReadCallback.onRead(send);
    }

    @Override public void setStatusCallback(EldStatusListener l) {
        mEldStatusListener = l;
    }
}
