/*
 * Finds nearby ELD Bluetooth devices with a 15-second classic discovery or a 15-second BLE scan.
 * Both scans refill the static mFoundDevices, keyed by MAC address. filterDevices then keeps only
 * devices whose name starts with "ELD" or "FL", and the filtered map goes to the caller's callback
 * with an empty paired-device set. Classic results arrive through the static broadcast receiver
 * registered for the scan. BLE results arrive through a LeScanCallback that can require an
 * advertised service UUID, which parseAdvertisementPacket decodes. getSignalStrength and
 * BTDevice's ordering rank devices by RSSI.
 */
package com.syrabex.hodinv.eldlib.channel.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BHelper {
    /**
     * 15000 ms, used by both scans.
     */
    private static final long SCAN_TIME = 15 * 1000;
    /**
     * Written by the receiver or the LE callback during a scan, and replaced by filterDevices at
     * its end.
     */
    private static Map<String, BTDevice> mFoundDevices;
    /**
     * Records whether the receiver has been unregistered, so the delayed task calls
     * unregisterReceiver at most once per scan.
     */
    private static boolean unRegistered;

    public static void scanForEldDevices(final Context context, final ScanResult result) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The paired-device set handed to the result is always empty.
        final Set<BluetoothDevice> finalPairedDevices = Collections.emptySet();
        // Each scan starts with a fresh map, so the map handed to the previous scan's result
        // is left intact.
        mFoundDevices = new HashMap<>();
        if (adapter == null) {
            // With no adapter, the caller gets an empty map at once and no receiver is registered.
            Toast.makeText(context, "Your device not support bluetooth", Toast.LENGTH_LONG).show();
            result.onScanned(mFoundDevices, finalPairedDevices);
            return;
        }
        register(context);
        unRegistered = false;
        adapter.startDiscovery();
        // new Handler() binds to the calling thread's Looper, so this must be called from a looper
        // thread. The task stops discovery after SCAN_TIME whether or not discovery has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!unRegistered){
                    unregister(context);
                }
                unRegistered = true;
                adapter.cancelDiscovery();
                filterDevices();
                result.onScanned(mFoundDevices, finalPairedDevices);
            }
        }, SCAN_TIME);
    }

    private final static BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Short.MIN_VALUE stands in when the intent carries no RSSI.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                // The first sighting wins: later broadcasts for the same address do not update its
                // RSSI.
                if (!mFoundDevices.containsKey(device.getAddress())) {
                    Log.d("CONNECTION", "found device: " + device.getAddress() + " Name: " + device.getName());
                    addDevice(device, rssi);
                }
            }
        }
    };

    private static void register(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The receiver is registered on the caller's context, and the same context unregisters it
        // in the delayed task.
        context.registerReceiver(mReceiver, filter);
    }

    private static void unregister(Context context){
        context.unregisterReceiver(mReceiver);

    }


    public interface LeScanResult {
        void onFoundLeDevice(Map<String, BTDevice> result, Set<BluetoothDevice> pairedDevices);

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void scanLeDevice(final UUID mSelectedUUID, final LeScanResult leScanResult) {

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // As in the classic scan, this set is always empty.
        Set<BluetoothDevice> finalPairedDevices = Collections.emptySet();
        mFoundDevices = new HashMap<>();
        if (adapter == null) {
            leScanResult.onFoundLeDevice(mFoundDevices, finalPairedDevices);
            return;
        }
        final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {


            @Override
            public void onLeScan(final BluetoothDevice pDevice, int rssi, byte[] scanRecord) {
                synchronized (mFoundDevices) {
                    // With a UUID, a device is added only once and only if its advertisement lists
                    // that UUID. Without one, every callback calls addDevice, so the latest RSSI
                    // wins.
                    if (mSelectedUUID != null) {
                        if (!mFoundDevices.containsKey(pDevice.getAddress())) {
                            if (parseAdvertisementPacket(scanRecord).contains(mSelectedUUID)) {
                                Log.d("BLE_UUID", "match");
                                addDevice(pDevice, (short) rssi);
                            } else {
                                if (parseAdvertisementPacket(scanRecord).size() > 0) {
                                    Log.d("BLE_UUID", "not match");
                                }
                            }
                        }
                    } else {
                        addDevice(pDevice, (short) rssi);
                    }
                }
            }
        };

        // The delayed task is posted before the scan starts. It stops the scan, filters the map
        // and reports it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Below JELLY_BEAN_MR2 no scan starts and no result is reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    adapter.stopLeScan(leScanCallback);
                    filterDevices();
                    leScanResult.onFoundLeDevice(mFoundDevices, finalPairedDevices);
                }
            }
        }, SCAN_TIME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            adapter.startLeScan(leScanCallback);
        }
    }


    /**
     * Walks the advertisement as length-prefixed AD structures: a length byte that counts the type
     * byte plus the data, then the type byte, then the data. It collects service UUIDs from 16-bit
     * and 128-bit lists. A zero length, or a structure that runs past the buffer, ends the walk.
     */
    private static List<UUID> parseAdvertisementPacket(final byte[] advertisedData) {
        byte[] buffer = Arrays.copyOf(advertisedData, advertisedData.length);

        int offset = 0;
        // Check if there is enough data to parse.
        List<UUID> uuids = new LinkedList<UUID>();
        // At least three bytes must remain: a length, a type and one data byte.
        while (offset < (buffer.length - 2)) {
            // Parse length, type, and data.
            int len = buffer[offset++] & 0xFF;
            if (len == 0)
                break;
            // Stop if the announced field runs past the end of the packet.
            if (offset + len > buffer.length)
                break;

            // The type is read as a signed byte value.
            int type = buffer[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still counts the type byte, so len > 2 means at least two data bytes
                    // remain. For example, len 5 holds the type plus 4 bytes and yields two UUIDs
                    // as len goes 5, 3, 1.
                    while (len > 2) {
                        int uuid16 = buffer[offset++] & 0xFF;
                        uuid16 |= ((buffer[offset++] & 0xFF) << 8);
                        len -= 2;

                        // The 16-bit value is read low byte first and placed in the Bluetooth base
                        // UUID. For example, bytes 0x0D 0x18 give 0x180D and
                        // "0000180d-0000-1000-8000-00805f9b34fb".
                        uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        // Each 128-bit UUID takes 16 bytes. The offset++ in wrap plus the 15 added
                        // in finally move the offset by 16 per UUID, even when wrap throws and the
                        // catch continues.
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer buffer2 = ByteBuffer.wrap(buffer, offset++,
                                    16).order(ByteOrder.LITTLE_ENDIAN);
                            long mostSignificantBit = buffer2.getLong();
                            long leastSignificantBit = buffer2.getLong();

                            Log.d("UUID", "=" + new UUID(leastSignificantBit,
                                    mostSignificantBit).toString());
                            uuids.add(new UUID(leastSignificantBit,
                                    mostSignificantBit));

                        } catch (IndexOutOfBoundsException e) {
                            continue;
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;
                case 0xFF:
                    while (len > 1) {
                        len--;
                    }
                    break;

                default:
                    // Skips the data bytes, which number len - 1 because the type byte was already
                    // consumed.
                    offset += (len - 1);
                    break;
            }
        }
        return uuids;
    }


    private static void addDevice(BluetoothDevice device, short rssi) {
        // put replaces any earlier entry for the same address.
        mFoundDevices.put(device.getAddress(), new BTDevice(device, rssi, device.getName()));
    }

    private static void filterDevices() {
        Map<String, BTDevice> filteredDevices = new HashMap<>();
        for (Map.Entry<String, BTDevice> box : mFoundDevices.entrySet()) {
            // The name test is a case-sensitive prefix check, and devices with no name are
            // dropped.
            if (box.getValue().getmName() != null && (box.getValue().getmName().startsWith("ELD") || box.getValue().getmName().startsWith("FL"))) {
                filteredDevices.put(box.getKey(), box.getValue());
            }
        }
        // The shared map is replaced, so the map reported to the callback holds only matching
        // devices.
        mFoundDevices = filteredDevices;
    }
    
    /**
     * Maps an RSSI value to a label. For example, -65 gives "Excellent", and -80 gives "Good"
     * because it is at most -70 and above -85.
     */
    public static String getSignalStrength(int rssi){
        String output = "";
        if (rssi > -70) {
            output = "Excellent";
        } else if (rssi <= -70 && rssi > -85) {
            output = "Good";
        } else if (rssi <= -85 && rssi > -100) {
            output = "Fair";
        } else if (rssi <= -100 && rssi > -110) {
            output = "Weak";
        } else if (rssi <= 110) {
            output = "Poor";
        }
        return output;

    }

    public interface ScanResult {
        void onScanned(Map<String, BTDevice> result, Set<BluetoothDevice> pairedDevices);
    }

    public static class BTDevice implements Comparable<BTDevice> {
        private BluetoothDevice device;
        private int rssi;
        private String mName;

        public BTDevice(BluetoothDevice device, int rssi, String name) {
            this.device = device;
            this.rssi = rssi;
            mName = name;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setDevice(BluetoothDevice device) {
            this.device = device;
        }

        public int getRssi() {
            return rssi;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public String getmName() {
            return mName;
        }

        public void setmName(String mName) {
            this.mName = mName;
        }

        @Override
        public int compareTo(BTDevice btDevice) {
            // A higher RSSI sorts first: -60 comes before -75, and equal values compare as 0.
            if (this.getRssi() > btDevice.getRssi()) {
                return -1;
            }

            if (this.getRssi() < btDevice.getRssi()) {
                return 1;
            }

            return 0;
        }
    }
}
