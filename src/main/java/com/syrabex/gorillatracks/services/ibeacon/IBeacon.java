package com.syrabex.gorillatracks.services.ibeacon;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

/**
 * An iBeacon advertisement: manufacturer specific data holding 0x02 0x15, a 16 byte proximity
 * UUID, major and minor (2 bytes each, big endian) and the signed measured power at 1 m.
 */
public class IBeacon {

    private static final int AD_TYPE_MANUFACTURER_SPECIFIC = 0xFF;
    /**
     * Company id (2), beacon type (1), data length (1), UUID (16), major (2), minor (2), power (1).
     */
    private static final int IBEACON_DATA_LENGTH = 25;

    private final String mProximityUuid;
    private final int mMajor;
    private final int mMinor;
    private final int mTxPower;

    private IBeacon(String proximityUuid, int major, int minor, int txPower) {
        mProximityUuid = proximityUuid;
        mMajor = major;
        mMinor = minor;
        mTxPower = txPower;
    }

    /**
     * Walks the advertising structures of a scan record and returns the iBeacon it carries, or
     * null when there is none.
     */
    public static IBeacon fromScanData(byte[] scanRecord, int rssi, BluetoothDevice device) {
        if (scanRecord == null) {
            return null;
        }
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            int data = index + 2;
            if (type == AD_TYPE_MANUFACTURER_SPECIFIC && length - 1 >= IBEACON_DATA_LENGTH
                    && scanRecord[data + 2] == 0x02 && scanRecord[data + 3] == 0x15) {
                return new IBeacon(uuid(scanRecord, data + 4),
                        unsignedShort(scanRecord, data + 20),
                        unsignedShort(scanRecord, data + 22),
                        scanRecord[data + 24]);
            }
            index += length + 1;
        }
        return null;
    }

    private static int unsignedShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    private static String uuid(byte[] bytes, int offset) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                hex.append('-');
            }
            hex.append(String.format(Locale.US, "%02x", bytes[offset + i] & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Lower case, 8-4-4-4-12.
     */
    public String getProximityUuid() {
        return mProximityUuid;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getTxPower() {
        return mTxPower;
    }
}
