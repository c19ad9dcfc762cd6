/*
 * Checks the Xirgo path from one MessagePack record. XirgoMessageParser.unpackAndParseMessage must
 * give back each field as it was put in. XirgoGattServiceManager, read through
 * onCharacteristicRead, must turn the same bytes into scaled live callbacks for the live-record
 * characteristic and into a single newBatchFound for the unidentified-driving one. The callbacks
 * go to a recording EldData proxy that prints doubles to four places, so computed values can be
 * compared as text.
 */
package com.syrabex.hodinv.eldlib.xirgo;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrabex.hodinv.eldlib.BTGatt.BtSmartUuid;
import com.syrabex.hodinv.eldlib.application.EldBatchData;
import com.syrabex.hodinv.eldlib.application.EldData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.jackson.dataformat.MessagePackFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The Xirgo MessagePack record of shared/notes/eld-test-vectors.txt (part E): what
 * XirgoMessageParser reads from it, and what XirgoGattServiceManager makes of it as the live
 * record and as an unidentified-driving record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XirgoMessageParserTest {
    /**
     * The recorded callback calls, one string each, in call order; cleared between the two reads.
     */
    private final List<String> mCalls = new ArrayList<>();

    /**
     * The keys are the names the parser reads, and LinkedHashMap keeps this order in the encoded
     * map. LT and LN go in as ints, BT as a one-element long array, USEQ as an int and the rest as
     * doubles.
     */
    private static byte[] sample() throws Exception {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("SPT", 100.0);
        record.put("RM", 1500.0);
        record.put("JOMI", 160934.4);
        record.put("JEH", 7200.0);
        record.put("LT", 41878100);
        record.put("LN", -87629800);
        record.put("VN", "1FUJGLDR12LM12345");
        record.put("BT", new long[]{1700000000L});
        record.put("USEQ", 3);
        // Jackson with the MessagePack factory writes the map as MessagePack bytes instead of
        // JSON.
        return new ObjectMapper(new MessagePackFactory()).writeValueAsBytes(record);
    }

    @Test
    public void theSampleRecordGivesItsValues() throws Exception {
        // The parser returns raw values unscaled: LT stays 41878100 and JOMI stays 160934.4. The
        // scaling checked in the next test is done by the manager.
        XirgoData data = XirgoMessageParser.unpackAndParseMessage(sample());
        assertEquals(100.0, data.getVbusObd2Speed(), 0);
        assertEquals(1500.0, data.getVbusObd2Rpm(), 0);
        assertEquals(160934.4, data.getJbusTrueOdometer(), 0);
        assertEquals(7200.0, data.getJbusEngineHours(), 0);
        assertEquals(41878100, data.getLatitude(), 0);
        assertEquals(-87629800, data.getLongitude(), 0);
        assertEquals("1FUJGLDR12LM12345", data.getVehicleVin());
        assertEquals(1700000000L, data.getSystemBesttime()[0]);
        assertEquals(3L, (long) data.getSequenceNumber());
    }

    @Test
    public void asLiveRecordItGivesEngineDataAndAsStoredRecordABatch() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The batch date and time are checked as fixed strings, so the default zone is set to UTC.
        // finally restores the old zone for later tests in the same JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            XirgoGattServiceManager manager = new XirgoGattServiceManager(recorder(), null, 148, RuntimeEnvironment.getApplication());
            // The gatt argument is null and status 0 is GATT_SUCCESS; the manager chooses its path
            // by the characteristic's UUID.
            manager.onCharacteristicRead(null, characteristic(BtSmartUuid.XIRGO_LIVE_REC_UUID), 0);
            // Scaled values traced from the record: SPT 100 × 0.621371 = 62.1371, JEH 7200 / 3600
            // = 2, JOMI 160934.4 / 1000 = 160.9344, and LT 41878100 / 1,000,000 = 41.8781.
            assertEquals(Arrays.asList("onEngine[true]", "onVelocity[62.1371]", "onEngineHours[2.0000]",
                    "onOdometer[160.9344]", "onLocation[41.8781, -87.6298]", "onVIN[1FUJGLDR12LM12345]"), mCalls);

            mCalls.clear();
            // The same bytes read as a stored unidentified-driving record give one newBatchFound
            // and none of the live calls.
            manager.onCharacteristicRead(null, characteristic(BtSmartUuid.XIRGO_UDR_UUID), 0);
            // Batch numbers are whole: odometer 160.9344 gives 160, engine hours 2, speed 62.1371
            // gives 62, and RPM stays 1500. The BT value is written as MM-dd-yyyy and HH:mm:ss in
            // UTC.
            assertEquals(Arrays.asList("newBatchFound[41.8781,-87.6298 11-14-2023 22:13:20 odo=160 rpm=1500 eh=2 spd=62]"), mCalls);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private EldData recorder() {
        return (EldData) Proxy.newProxyInstance(EldData.class.getClassLoader(), new Class<?>[]{EldData.class},
                (proxy, method, args) -> {
                    // A batch is printed through its getters, since only these fields are checked.
                    // args is null for a call without arguments, hence the null check before
                    // args[0].
                    if (args != null && args[0] instanceof EldBatchData) {
                        EldBatchData b = (EldBatchData) args[0];
                        mCalls.add(method.getName() + "[" + String.format("%.4f,%.4f", b.getLatMin(), b.getLonMin()) + " "
                                + b.getDate() + " " + b.getTime() + " odo=" + b.getOdometer() + " rpm=" + b.getEnginSpeed()
                                + " eh=" + b.getEngineHours() + " spd=" + b.getRoadSpeed() + "]");
                    } else {
                        StringBuilder call = new StringBuilder(method.getName()).append('[');
                        for (int i = 0; args != null && i < args.length; i++) {
                            // Doubles are printed to four places, so 62.1371 and 160.9344 compare
                            // exactly. Other values go through String.valueOf, so a null argument
                            // prints "null".
                            call.append(i == 0 ? "" : ", ").append(args[i] instanceof Double
                                    ? String.format("%.4f", (Double) args[i]) : String.valueOf(args[i]));
                        }
                        mCalls.add(call.append(']').toString());
                    }
                    return null;
                });
    }

    private static BluetoothGattCharacteristic characteristic(BtSmartUuid uuid) throws Exception {
        // A framework characteristic, run by Robolectric, with read property and permission;
        // setValue gives it the encoded sample that onCharacteristicRead then reads.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(sample());
        return characteristic;
    }
}
