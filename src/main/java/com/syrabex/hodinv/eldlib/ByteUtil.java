package com.syrabex.hodinv.eldlib;

import com.syrabex.hodinv.eldlib.BTGatt.GattHelper;

public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * Lowercase hex of the bytes, as GattHelper writes it; null (a characteristic with no value
     * yet) gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        return bytes == null ? "" : GattHelper.bytesToHexString(bytes);
    }
}
