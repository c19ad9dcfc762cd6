/*
 * Classic Bluetooth EldChannel for one MAC address. open resolves the device and starts a
 * ConnectThread. That thread, and the threads it hands off to, run one after another on the shared
 * single-thread executor and report back through ThreadHolder. Outgoing bytes wait in a queue
 * until a worker polls them with getMessagesForSending. Incoming bytes go through onGetBytes to
 * the logger and the read callback, and status events go to the listener when one is set.
 */
package com.syrabex.hodinv.eldlib.channel.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.syrabex.hodinv.eldlib.EldLogger;
import com.syrabex.hodinv.eldlib.channel.EldChannel;
import com.syrabex.hodinv.eldlib.channel.EldStatusListener;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BChannel implements EldChannel, ThreadHolder {
    private static final String TAG = BChannel.class.getSimpleName();
    private final Application mApplication;
    private final String mMacAddress;
    private EldStatusListener mCallback;
    private EldChannel.OnReadCallback mOnReadCallback;
    private EldLogger mLogger;
    private Thread mThread;
    /**
     * A concurrent queue, because writeBytes runs on caller threads while polling happens on the
     * executor thread. Bytes are handed out in the order they were written.
     */
    private ConcurrentLinkedQueue<byte[]> mMessages = new ConcurrentLinkedQueue<>();

    public BChannel(Application application, String macAddress) {
        mApplication = application;
        mMacAddress = macAddress;
    }

    @Override
    public void writeBytes(byte[] bytes) {
        mMessages.offer(bytes);
    }

    @Override
    public void setOnRead(OnReadCallback readCallback) {
        mOnReadCallback = readCallback;
    }

    @Override
    public void open() {
        final BluetoothAdapter adapter = ((BluetoothManager) mApplication.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // An address that is not a valid Bluetooth address makes getRemoteDevice throw, so open
        // throws as well.
        final BluetoothDevice device = adapter.getRemoteDevice(mMacAddress);
        if (device != null) {
            startConnect(device, adapter);
        }
    }

    private synchronized void startConnect(BluetoothDevice device, BluetoothAdapter adapter) {
        stopThread();
        // Passing this as the ThreadHolder lets the connect thread chain to its successor through
        // startThread.
        ConnectThread thread = new ConnectThread(device, adapter, this);
        thread.setPriority(Thread.MAX_PRIORITY);
        startThread(thread);
    }

    private synchronized void stopThread() {
        // Stopping only sets the cancel flag on Cancelable threads. It does not interrupt a run in
        // progress, which ends on its own.
        if (mThread != null) {
            if (mThread instanceof Cancelable) {
                ((Cancelable) mThread).cancel();
            }
        }
        mThread = null;
    }

    @Override
    public synchronized void startThread(Thread mThread) {
        stopThread();
        Log.d(TAG, "start thread : " + mThread.getClass().getName());
        this.mThread = mThread;
        // The Thread is submitted as a Runnable, so its run executes on the executor's single
        // worker, and the next submitted one begins only after the previous run returns.
        BSingleThreadExecutor.getInstance().getmExecutor().submit(mThread);
    }

    @Override
    public void onGetBytes(byte[] bytes) {
        if (mLogger != null) {
            mLogger.logReceivedFromChannel(bytes);
        }
        if (mOnReadCallback != null) {
            mOnReadCallback.onRead(bytes);
        }
    }

    @Override
    public byte[] getMessagesForSending() {
        // Returns null when nothing is queued.
        return mMessages.poll();
    }

    @Override
    public void logSending(byte[] bytes) {
        if (mLogger != null) {
            mLogger.logSendToChannel(bytes);
        }
    }

    @Override
    public void close() {
        // Closing stops the current thread but leaves any queued outgoing messages in place.
        stopThread();
    }

    @Override
    public void setLogger(EldLogger logger) {
        mLogger = logger;
    }

    @Override
    public void setReconnectRate(long reconnectRate) {

    }

    @Override
    public void setStatusCallback(EldStatusListener callback) {
        mCallback = callback;
    }

    @Override
    public void onConnect() {
        if(mCallback!=null) {
            mCallback.onConnect();
        }
    }

    @Override
    public void onWaiting() {
        if(mCallback!=null) {

            mCallback.onWaiting();
        }
    }

    @Override
    public void onFound(boolean found) {
        if(mCallback!=null) {

            mCallback.onFound(found);
        }
    }
}
