/*
 * Static BLE helpers. scanForEldDevices runs a 10-second LE scan on the main thread and collects
 * each device whose advertisement lists SERVICE_UUID. When the timer fires it hands ScanResult a
 * copy of the results keyed by address. parseAdvertisementPacket walks the advertisement's
 * length-type-data records to gather service UUIDs, and getBluetoothAdapter picks how to obtain
 * the adapter by API level.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class  BleHelper {

    /**
     * The returned status is synchronous; onScanned is called only when the result is Started,
     * about 10 seconds later.
     */
    public static ScanStatus scanForEldDevices(Context context, final ScanResult result) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return ScanStatus.WrongThread;
        }
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        // Handler() binds to the calling thread's looper, which the check above guarantees is the
        // main one, so the timer also runs on the main thread.
        Handler handler = new Handler();
        final Map<String, BleScanItem> devices = new HashMap<>();
        if (adapter == null || !adapter.isEnabled()) {
            return ScanStatus.NoBluetooth;
        }
        final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Scan callbacks can arrive on another thread, hence the lock shared with the
                // timer's copy. Only matching devices are stored, so an address that did not match
                // is parsed again on its next packet.
                synchronized (devices) {
                    if (devices.containsKey(device.getAddress())) {
                        return;
                    }
                    List<UUID> parse = parseAdvertisementPacket(scanRecord);
                    if (parse.contains(BleUuids.SERVICE_UUID)) {
                        Log.d("BLE_UUID","match");
                        devices.put(device.getAddress(), new BleScanItem(device, rssi));
                    } else {
                        if(parseAdvertisementPacket(scanRecord).size()>0) {
                            Log.d("BLE_UUID", "not match");
                        }
                    }
                }
            }
        };
        // After 10000 ms the scan stops and a snapshot is delivered, so results that arrive later
        // do not change the map the caller received.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.stopLeScan(callback);
                Map<String, BleScanItem> out;
                synchronized (devices) {
                    out =  new HashMap<>(devices);
                }
                result.onScanned(out);
            }
        }, 10000);

        // The timer is posted before the scan starts; if starting fails it is removed and
        // onScanned never fires.
        if (!adapter.startLeScan(callback)) {
            handler.removeCallbacksAndMessages(null);
            return ScanStatus.NotStarted;
        }
        return ScanStatus.Started;
    }

    /**
     * Extracts the service UUIDs listed in a BLE advertisement packet.
     */
    private static List<UUID> parseAdvertisementPacket(final byte[] advertisedData) {
        byte[] buffer = Arrays.copyOf(advertisedData, advertisedData.length);
        int offset = 0;
        List<UUID> uuids = new LinkedList<>();
        // Each record is a length byte, then a type byte, then len - 1 data bytes, because the
        // length counts the type byte. A zero length, or a record running past the buffer, ends
        // parsing.
        while (offset < (buffer.length - 2)) {
            int len = buffer[offset++] & 0xff;
            if (len == 0)
                break;
            if (offset + len > buffer.length)
                break;
            int type = buffer[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // Example: record 05 03 0D 18 0F 18 has len 5 and type 3. Bytes 0D 18 read
                    // little-endian give 0x180D and "0000180d-0000-1000-8000-00805f9b34fb"; then
                    // 0F 18 gives 0x180F. len goes 5 to 3 to 1, and offset has moved the 4 data
                    // bytes.
                    while (len > 2) {
                        int uuid16 = buffer[offset++] & 0xff;
                        uuid16 |= ((buffer[offset++] & 0xff) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len > 16) {
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer buffer1 = ByteBuffer.wrap(buffer, offset++, 16).order(
                                    ByteOrder.LITTLE_ENDIAN);
                            long mostSignificantBit = buffer1.getLong();
                            long leastSignificantBit = buffer1.getLong();
                            Log.d("UUID","="+(new UUID(leastSignificantBit, mostSignificantBit)).toString());
                            uuids.add(new UUID(leastSignificantBit,
                                    mostSignificantBit));
                        } catch (IndexOutOfBoundsException e) {
                            // Defensive programming.
                            continue;
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            // offset moves 16 per UUID, one in the wrap call and 15 here, and the
                            // finally block does this even when the wrap throws.
                            len -= 16;
                        }
                    }
                    break;
                case 255://manufacturer UUID's
                    while (len > 1) {
                        len--;
                    }
                // Skips the record's data bytes, len - 1 of them, since the type byte was already
                // read.
                default:
                    offset += (len - 1);
                    break;
            }
        }

        return uuids;
    }

    /**
     * Uses BluetoothManager from API 18 and the default adapter before that; the result can be
     * null on a device without Bluetooth.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        final BluetoothAdapter bluetoothAdapter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    /**
     * Only Started means onScanned will later be called; each other value means the scan did not
     * begin.
     */
    public enum ScanStatus {
        Started,
        NoBluetooth,
        NotStarted,
        WrongThread,
    }


    public interface ScanResult {
        void onScanned(Map<String, BleScanItem> devices);
    }

}
