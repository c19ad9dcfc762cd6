/*
 * Checks scanned BLE devices one at a time for a GATT service with the UUID BleUuids.SERVICE_UUID,
 * and reports the devices that have it. startChecking queues every address. processQueue takes the
 * next address or, once the queue is empty, posts the collected matches to the result on the main
 * looper. processDevice connects, discovers services and then, on discovery, on disconnect or
 * after a 30-second timeout, closes the GATT and calls processQueue again. The queue and the match
 * map are carried through that chain of calls, so only one device is checked at a time.
 */
package com.syrabex.hodinv.eldlib.channel.ble.checker;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syrabex.hodinv.eldlib.channel.ble.BleHelper;
import com.syrabex.hodinv.eldlib.channel.ble.BleScanItem;
import com.syrabex.hodinv.eldlib.channel.ble.BleUuids;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class BleDeviceChecker {


    @SuppressLint("NewApi")
    public static void startChecking(final Context context, final BluetoothAdapter adapter, Map<String, BleScanItem> devices, BleHelper.ScanResult result) {
        // The keys are copied into a new LinkedList so polling the queue leaves the caller's map
        // untouched. An empty map goes straight to an empty result. The handler is bound to the
        // main looper, so connects and the final callback run there.
        processQueue(context, adapter, devices, new LinkedList<>(devices.keySet()), new HashMap<String, BleScanItem>(), result, new Handler(Looper.getMainLooper()));
    }

    @SuppressLint("NewApi")
    private static void processQueue(final Context context, final BluetoothAdapter adapter, final Map<String, BleScanItem> devices, final Queue<String> addresses, Map<String, BleScanItem> devicesThatmatches, final BleHelper.ScanResult result, final Handler handler) {
        // An empty queue is the only exit. The result goes through the handler so onScanned runs
        // on the main thread even when this is reached from a GATT callback thread.
        if (addresses.size() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    result.onScanned(devicesThatmatches);
                }
            });
            return;
        }
        processDevice(context, adapter, addresses.poll(), devices, addresses, devicesThatmatches, result, handler);
    }

    @SuppressLint("NewApi")
    private static void processDevice(final Context context, final BluetoothAdapter adapter, final String address, final Map<String, BleScanItem> devices, final Queue<String> addresses, final Map<String, BleScanItem> devicesThatmatches, final BleHelper.ScanResult result, final Handler handler) {
        // Posting moves connectGatt onto the handler's thread, even when processQueue was called
        // from a GATT callback.
        handler.post(new Runnable() {

            // Gives up on the device if it does not answer in time
            Runnable mCancelProcess = new Runnable() {

                @Override
                public void run() {
                    Log.d("BLE", "Fail for " + address + " mCancelld = " + mCancelled);
                    // The flag is set before closing, so a later connection callback for this
                    // device finds it set and does not start the next device a second time.
                    mCancelled = true;
                    if (mGatt != null) {
                        mGatt.close();
                        mGatt = null;
                    }
                    processQueue(context, adapter, devices, addresses, devicesThatmatches, result, handler);
                }
            };

            // Holds the last GATT handed to a connection callback so the timeout can close it. It
            // is null until the first callback arrives.
            protected BluetoothGatt mGatt;
            // Volatile because it is read on the GATT callback thread and written on the handler
            // thread. Once it is true, this device's callbacks no longer advance the queue.
            protected volatile boolean mCancelled = false;

            @SuppressLint("NewApi")
            @Override
            public void run() {
                // The timeout is armed before connecting, so a device that never answers still
                // releases the queue after 30000 ms.
                handler.postDelayed(mCancelProcess, 30000);
                // autoConnect is false, so this is a direct connection attempt. The address must
                // still be a key of devices here.
                devices.get(address).getDevice().connectGatt(context, false, new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                        super.onConnectionStateChange(gatt, status, newState);
                        mGatt = gatt;
                        if (newState == BluetoothGatt.STATE_CONNECTED) {
                            Log.d("BLE", "Connected for " + address + " mCancelld = " + mCancelled);
                            if (!mCancelled) {
                                // discoverServices is posted to the handler, and the flag is
                                // checked again inside because the timeout may fire between the
                                // connect callback and the posted task.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (!mCancelled) {
                                            gatt.discoverServices();
                                        }
                                    }
                                });
                            }
                        }
                        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                            Log.d("BLE", "Disconnected for " + address + " mCancelld = " + mCancelled);
                            // A disconnect ends this device. It cancels the timeout, releases the
                            // GATT and moves to the next address, unless the timeout or discovery
                            // already did so.
                            handler.removeCallbacks(mCancelProcess);
                            gatt.close();
                            if (!mCancelled) {
                                processQueue(context, adapter, devices, addresses, devicesThatmatches, result, handler);
                            }
                            // The flag is set after processQueue, so any later callback for this
                            // GATT is ignored.
                            mCancelled = true;
                        }
                    }

                    @Override
                    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        // Cancelling the timeout first keeps it from firing while the discovery
                        // result is handled.
                        handler.removeCallbacks(mCancelProcess);
                        Log.d("BLE", "Dicovered for " + address + " mCancelld = " + mCancelled);

                        // A match is decided only by getService returning non-null after
                        // discovery. The status argument is not consulted.
                        if (gatt.getService(BleUuids.SERVICE_UUID) != null) {
                            devicesThatmatches.put(address, devices.get(address));
                        }
                        gatt.close();
                        if (!mCancelled) {
                            processQueue(context, adapter, devices, addresses, devicesThatmatches, result, handler);
                        }
                        mCancelled = true;

                    }
                });
            }
        });
    }

}
