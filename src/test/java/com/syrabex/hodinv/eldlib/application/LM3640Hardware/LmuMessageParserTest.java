/*
 * Feeds one LMU sample at a time through a new LmuMessageParser and checks three results: the
 * parsed LmuData as text, every call the parser makes on its EldData callback, and the hex of
 * every ack it hands to the GATT link. parse builds a recording proxy and an LmuGattHelper
 * subclass, gives both to the parser and processes the sample once. The two lists it fills are
 * instance fields, so each case must clear them before calling it. The same mini event report ends
 * in a batch with parser driver 0 and in the live callbacks with driver 148.
 */
package com.syrabex.hodinv.eldlib.application.LM3640Hardware;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.syrabex.hodinv.eldlib.application.EldData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The CalAmp LMU samples of LmuSampleMessages through LmuMessageParser, with the values of
 * shared/notes/eld-test-vectors.txt (part B): the parsed data, what reaches the EldData callback and
 * the acks handed to the GATT link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LmuMessageParserTest {

    /**
     * Each EldData call in call order, as its method name followed by Arrays.toString of its
     * arguments, or "[]" for a call without arguments.
     */
    private final List<String> mCalls = new ArrayList<>();
    /**
     * The hex text of every ack passed to sendAcknowledgement, in the order they were sent.
     */
    private final List<String> mAcks = new ArrayList<>();

    private LmuMessageParser parse(long driverId, String sample) {
        // The handler returns null for every method. The proxy therefore only works for calls
        // whose return type is not primitive; a primitive return would make that call throw
        // NullPointerException.
        EldData callback = (EldData) Proxy.newProxyInstance(EldData.class.getClassLoader(), new Class<?>[]{EldData.class},
                (proxy, method, args) -> {
                    mCalls.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
                    return null;
                });
        // The BLE link: the acks it is asked to send are recorded.
        LmuGattHelper link = new LmuGattHelper(callback, null, driverId, RuntimeEnvironment.getApplication()) {
            @Override
            public void sendAcknowledgement(byte[] ackMessage) {
                // Overriding keeps the helper's own sendAcknowledgement from running. Only the
                // bytes are kept, as hex made by the parser's own converter so they compare with
                // the expected strings.
                mAcks.add(LmuMessageParser.bytesToHexString(ackMessage));
            }
        };
        // The helper and the parser share the same callback and driver id, so proxy calls from
        // either one land in mCalls.
        LmuMessageParser parser = new LmuMessageParser(callback, driverId, null, null, link);
        // The sample is hex text, turned into bytes before the single processLmuMessage call.
        parser.processLmuMessage(LmuMessageParser.hexStringToByteArray(sample));
        return parser;
    }

    /**
     * The last ack of each of the five samples here that send more than one ack, with parser
     * driver 0. liveReportOfThisDriverTakesTheRealtimePath expects a different last ack for driver
     * 148, so this value follows the driver id given to parse.
     */
    private static final String DRIVER_ID_WRITE = "f9941a001208080808501401060000010a00000505000000000000000024fa";

    @Test
    public void eachSampleGivesItsDataCallbacksAndAcks() {
        // Each row holds the sample, the LmuData fields between "LmuData{, " and "}", and the
        // expected callback list and ack list, both as List.toString. Batch numbers are the parsed
        // ones cut to whole numbers, not rounded: engineTotalHours 987.5 gives engineHours=987 and
        // vehicleSpeed 118.5354506 gives roadSpeed=118. latMin 26.59562110900879 is the float
        // 26.595621 widened to double. Batch eventId is 0 even where LmuData has 215.
        String[][] cases = {
            {LmuSampleMessages.EVENT_REPORT,
                "raiMessageType=4, raiServiceType=1, serviceType=UNACKNOWLEDGED_REQUEST, messsageType=2, sequenceNumber=1155, driverId=0, vehicleSpeed=0.0, odometer=0.0, engineSpeed=0.0, engineTotalHours=8276.75, latitude=26.595623, longitude=-82.03485, eventId=219, accumCount=9, reportingType=ENHANCED_32_BIT_TYPE, dateString='04-01-2018 20:04:58'",
                "[]",
                "[f91202005937fa, " + DRIVER_ID_WRITE + "]"},
            {LmuSampleMessages.MINI_EVENT_REPORT,
                "raiMessageType=4, raiServiceType=1, serviceType=ACKNOWLEDGED_REQUEST, messsageType=10, sequenceNumber=45, driverId=148, vehicleSpeed=0.0, odometer=0.0, engineSpeed=3500.0, engineTotalHours=0.0, latitude=26.595621, longitude=-82.03485, eventId=215, accumCount=9, reportingType=ENHANCED_32_BIT_TYPE, dateString='04-19-2018 22:28:29'",
                "[onUnIdentifiedSyncStarted[], newBatchFound[EldBatchData{odometer=0, enginSpeed=3500, engineHours=0, roadSpeed=0, latMin=26.59562110900879, lonMin=-82.03485107421875, date='04-19-2018', time='22:28:29', eventId=0}]]",
                "[f91202004509fa, f99412000a0808080850140201002d020000000000b1fa, " + DRIVER_ID_WRITE + "]"},
            {LmuSampleMessages.SAMPLE_APPLICATION_MESSAGE,
                "raiMessageType=4, raiServiceType=1, serviceType=ACKNOWLEDGED_REQUEST, messsageType=5, sequenceNumber=14, driverId=0, vehicleSpeed=0.0, odometer=0.0, engineSpeed=0.0, engineTotalHours=0.0, latitude=26.59561, longitude=-82.03483, eventId=0, accumCount=0, reportingType=null, dateString='04-04-2018 15:03:50'",
                "[onVIN[VIN:\0PROTO:0\0PARAMS:1,7-8,13-14,20,31,40,46\0INDCTRS:\0OEMPROTOS:0,0,12,0]]",
                "[f91202007d75fa, f99412000a0808080850140201000e02000000000019fa, " + DRIVER_ID_WRITE + "]"},
            {LmuSampleMessages.SAMPLE_DATA_WITH_RAI_HEADER_1,
                "raiMessageType=4, raiServiceType=1, serviceType=null, messsageType=0, sequenceNumber=0, driverId=0, vehicleSpeed=0.0, odometer=0.0, engineSpeed=0.0, engineTotalHours=0.0, latitude=0.0, longitude=0.0, eventId=0, accumCount=0, reportingType=null, dateString='null'",
                "[]",
                "[]"},
            {LmuSampleMessages.SAMPLE_DATA_WITH_RAI_HEADER_2,
                "raiMessageType=0, raiServiceType=0, serviceType=null, messsageType=0, sequenceNumber=0, driverId=0, vehicleSpeed=0.0, odometer=0.0, engineSpeed=0.0, engineTotalHours=0.0, latitude=0.0, longitude=0.0, eventId=0, accumCount=0, reportingType=null, dateString='null'",
                "[]",
                "[f9000a0142ff8d000008080808f7fa]"},
            {LmuSampleMessages.SAMPLE_DATA_WITH_RAI_HEADER_3,
                "raiMessageType=4, raiServiceType=1, serviceType=ACKNOWLEDGED_REQUEST, messsageType=2, sequenceNumber=26, driverId=12336, vehicleSpeed=118.5354506, odometer=2361.2098, engineSpeed=6104.1, engineTotalHours=987.5, latitude=0.0, longitude=0.0, eventId=215, accumCount=16, reportingType=STANDARD_TYPE, dateString='10-10-2017 04:26:14'",
                "[onUnIdentifiedSyncStarted[], newBatchFound[EldBatchData{odometer=2361, enginSpeed=6104, engineHours=987, roadSpeed=118, latMin=0.0, lonMin=0.0, date='10-10-2017', time='04:26:14', eventId=0}]]",
                "[f912020075b7fa, f99412000a0808080850140201001a02000000000016fa, " + DRIVER_ID_WRITE + "]"},
            {LmuSampleMessages.SAMPLE_DATA_WITH_RAI_HEADER_4,
                "raiMessageType=4, raiServiceType=1, serviceType=ACKNOWLEDGED_REQUEST, messsageType=2, sequenceNumber=3, driverId=0, vehicleSpeed=4.6752046, odometer=93.20565, engineSpeed=240.9, engineTotalHours=112.5, latitude=8.547815, longitude=76.87902, eventId=87, accumCount=16, reportingType=STANDARD_TYPE, dateString='01-01-1970 00:06:22'",
                "[onUnIdentifiedSyncStarted[], newBatchFound[EldBatchData{odometer=93, enginSpeed=240, engineHours=112, roadSpeed=4, latMin=8.547815322875977, lonMin=76.87902069091797, date='01-01-1970', time='00:06:22', eventId=0}]]",
                "[f912020035f1fa, f99412000a0808080850140201000302000000000021fa, " + DRIVER_ID_WRITE + "]"},
        };
        for (String[] c : cases) {
            // parse appends to the shared lists, so without clearing, each case would also see the
            // calls and acks of the cases before it.
            mCalls.clear();
            mAcks.clear();
            // With parser driver 0, the samples that reach the callback with engine data do so as
            // onUnIdentifiedSyncStarted then newBatchFound. This includes header 4, whose parsed
            // driverId is also 0. The event report reaches no callback but still gives two acks.
            LmuMessageParser parser = parse(0, c[0]);
            // LmuData.toString starts with "LmuData{, ", so each row holds only the fields after
            // it.
            assertEquals("LmuData{, " + c[1] + "}", parser.getLmuData().toString());
            assertEquals(c[2], mCalls.toString());
            assertEquals(c[3], mAcks.toString());
        }
    }

    @Test
    public void liveReportOfThisDriverTakesTheRealtimePath() {
        // 148 is the driverId this sample parses to. With it, the report takes the live callbacks
        // and makes no onUnIdentifiedSyncStarted or newBatchFound call.
        parse(148, LmuSampleMessages.MINI_EVENT_REPORT);

        // The live path calls, in order: odometer, velocity, engine hours, onEngine(true)
        // (engineSpeed is 3500 while speed is 0), then location with the float coordinates widened
        // to double.
        assertEquals("[onOdometer[0.0], onVelocity[0.0], onEngineHours[0.0], onEngine[true],"
                + " onLocation[26.59562110900879, -82.03485107421875]]", mCalls.toString());
        // The first two acks match the driver-0 run of the same sample; only the last one changes
        // with the driver id.
        assertEquals("[f91202004509fa, f99412000a0808080850140201002d020000000000b1fa,"
                + " f9941a001208080808501401060000010a0000050500000094000000008cfa]", mAcks.toString());
    }
}
