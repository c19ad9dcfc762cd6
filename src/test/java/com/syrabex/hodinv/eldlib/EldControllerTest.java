/*
 * Drives EldController through a fake channel. Byte frames pushed into the channel's read callback
 * are parsed by the controller and handed to whichever registered handlers accept them. Commands
 * sent through the controller come out as bytes on the channel's write side. Handler callbacks
 * append text to mSeen, and each test compares the whole list at once, so both the values and
 * their order are checked. The command tests wait with blocking queues and timeouts because writes
 * and completions happen asynchronously. setUp builds a fresh channel and controller for each
 * test, and tearDown closes the controller.
 */
package com.syrabex.hodinv.eldlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrabex.hodinv.eldlib.application.EldApplicationReliableQueue;
import com.syrabex.hodinv.eldlib.channel.EldChannel;
import com.syrabex.hodinv.eldlib.channel.EldStatusListener;
import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.command.EldCommandAck;
import com.syrabex.hodinv.eldlib.command.EldLoginCommandRequest;
import com.syrabex.hodinv.eldlib.command.concret.EldCommandRequestRecordCount;
import com.syrabex.hodinv.eldlib.consts.Resolution;
import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.handler.EldHandlerDistanceJ1587;
import com.syrabex.hodinv.eldlib.handler.EldHandlerHMACSeed;
import com.syrabex.hodinv.eldlib.handler.EldHandlerHashReceipt;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptTxJ1939;
import com.syrabex.hodinv.eldlib.handler.EldHandlerVelocityJ1587;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerBatchRecord;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerDigitalOdometer;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerDistance;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerEngineHours;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerEngineHoursJ1587;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerLocation;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerRPMJ1587;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerRecCount;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerStatus;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerVin;
import com.syrabex.hodinv.eldlib.handler.concret.EldHandlerVin1939;
import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Frames of shared/notes/eld-test-vectors.txt (part A) read from a fake channel through
 * EldController to the real handlers, and the controller's command contract. The protocol core needs
 * no part of the app, so a plain Application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EldControllerTest {

    /** The device end of the channel: records what is written and hands frames to the reader. */
    static class FakeChannel implements EldChannel {
        /**
         * Frames in the order they were written. A BlockingQueue lets the test wait, with a
         * timeout, for the controller's writes.
         */
        final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
        /**
         * When set, each write is answered at once by an ack frame, so a queue of commands never
         * stalls on a reply. The field is volatile because the writes may come from a thread other
         * than the test's.
         */
        volatile boolean ackEverything;
        /**
         * Set by the controller through setOnRead. receive throws a NullPointerException while it
         * is still null.
         */
        OnReadCallback reader;

        @Override public void setOnRead(OnReadCallback callback) { reader = callback; }
        @Override public void setReconnectRate(long ms) { }
        @Override public void open() { }
        @Override public void setStatusCallback(EldStatusListener listener) { }
        @Override public void close() { }
        @Override public void setLogger(EldLogger logger) { }

        @Override
        public void writeBytes(byte[] data) {
            written.add(data);
            if (ackEverything) {
                // Replies with frame(0, b), where b is the fourth written byte. The mask keeps b
                // in 0 to 255, so bytes above 0x7F do not turn negative.
                receive(frame(0, data[3] & 0xFF));
            }
        }

        void receive(byte[] bytes) {
            reader.onRead(bytes);
        }
    }

    private FakeChannel mChannel;
    private EldController mController;
    /**
     * Callbacks append here in arrival order, and each test asserts on its toString.
     */
    private final List<String> mSeen = new ArrayList<>();

    @Before
    public void setUp() {
        mChannel = new FakeChannel();
        mController = new EldController(mChannel);
        // A new channel and controller for each test, so handlers and pending commands from one
        // test never reach another.
        mController.open();
    }

    @After
    public void tearDown() {
        mController.close();
    }

    @Test
    public void j1939FramesGiveSpeedHoursDistanceAndVin() {
        // Mirrors the speed rule for PGN FEF1: data[2] and data[1] form a word, high byte first,
        // which is scaled by Resolution.VelocityPerBit. Other PGNs are ignored.
        mController.addHandler(new EldHandlerReceiptTxJ1939((port, pgn, prio, da, sa, data) -> {
            // EldApplication's speed rule for PGN FEF1.
            if (pgn == 0xFEF1L) {
                mSeen.add("kmh=" + EldMessageUtils.bytesToWord(data[2], data[1]) * Resolution.VelocityPerBit);
            }
        }));
        mController.addHandler(new EldHandlerEngineHours(hours -> mSeen.add("hours=" + hours)));
        mController.addHandler(new EldHandlerDistance(new EldHandlerDistance.Callback() {
            @Override public void onDistance(long dist, long trip, byte src) { mSeen.add("dist=" + dist + "/" + trip + "/" + src); }
            @Override public void onDistanceHigh(long dist, long trip, byte src) { mSeen.add("high=" + dist + "/" + src); }
        }));
        mController.addHandler(new EldHandlerVin1939((src, vin) -> mSeen.add("vin=" + new String(vin) + "/" + src)));

        // One complete frame per call, and the expected list has exactly one entry per frame in
        // this order. A frame reaching the wrong handler, or two handlers, would show up as a
        // mismatch.
        mChannel.receive(hex("C0 00 11 06 00 00 FE F1 00 FF 08 FF 00 19 FF FF FF FF FF E0"));
        mChannel.receive(hex("C0 00 11 06 00 00 FE E5 00 FF 08 A0 86 01 00 FF FF FF FF DC"));
        mChannel.receive(hex("C0 00 11 06 00 00 FE E0 00 17 08 10 00 00 00 40 42 0F 00 4B"));
        mChannel.receive(hex("C0 00 11 06 00 00 FE C1 00 17 08 40 4B 4C 00 00 00 00 00 34"));
        mChannel.receive(hex("C0 00 1A 06 00 00 FE EC 00 00 11 31 46 55 4A 47 4C 44 52 31 32 4C 4D 31 32 33 34 35 AB"));

        assertEquals("[kmh=25.0, hours=5000.0, dist=1000000/16/23, high=5000000/23, vin=1FUJGLDR12LM12345/0]",
                mSeen.toString());
    }

    @Test
    public void j1587FramesGiveEngineHoursSpeedOdometerAndVin() {
        mController.addHandler(new EldHandlerRPMJ1587(on -> mSeen.add("engine=" + on)));
        mController.addHandler(new EldHandlerEngineHoursJ1587(hours -> mSeen.add("hours=" + hours)));
        mController.addHandler(new EldHandlerVelocityJ1587(speed -> mSeen.add("speed=" + speed)));
        mController.addHandler(new EldHandlerDistanceJ1587((miles, mid) -> mSeen.add("odo=" + miles + "/" + mid)));
        // The VIN callback ignores its second argument, so only the text is compared.
        mController.addHandler(new EldHandlerVin((vin, mid) -> mSeen.add("vin=" + new String(vin))));

        mChannel.receive(hex("C0 00 07 09 80 00 BE 20 1C 76"));
        mChannel.receive(hex("C0 00 09 09 80 00 F7 A0 86 01 00 50"));
        mChannel.receive(hex("C0 00 06 09 80 00 54 64 B9"));
        mChannel.receive(hex("C0 00 09 09 80 00 F5 40 42 0F 00 E8"));
        mChannel.receive(hex("C0 00 16 09 80 00 ED 31 46 55 4A 47 4C 44 52 31 32 4C 4D 31 32 33 34 35 3A"));

        assertEquals("[engine=true, hours=5000.0, speed=100.0, odo=100000.0/-128, vin=1FUJGLDR12LM12345]",
                mSeen.toString());
    }

    @Test
    public void deviceMessagesGiveStatusLocationRecordsOdometerAndHmac() {
        mController.addHandler(new EldHandlerStatus() {
            // Reports bytes 13 and 14 of the raw status payload.
            @Override public void onStatus(byte[] s) { mSeen.add("hw=" + s[13] + " sw=" + s[14]); }
        });
        mController.addHandler(new EldHandlerLocation() {
            @Override public void onLocation(double lat, double lon) { mSeen.add(String.format("loc=%.5f,%.5f", lat, lon)); }
        });
        mController.addHandler(new EldHandlerRecCount() {
            @Override public void onRecCount(int count) { mSeen.add("records=" + count); }
        });
        mController.addHandler(new EldHandlerBatchRecord() {
            @Override public void onComplete() { mSeen.add("batch complete"); }
            @Override public void onParsedRecord(double lat, double lon, String date, String time, int odo, int rpm, int eh, int spd) {
                mSeen.add(String.format("rec=%.5f,%.5f %s %s odo=%d rpm=%d eh=%d spd=%d", lat, lon, date, time, odo, rpm, eh, spd));
            }
        });
        mController.addHandler(new EldHandlerDigitalOdometer() {
            @Override public void onDigitalOdometer(int odo) { mSeen.add("digitalOdo=" + odo); }
        });
        // The seed handler reports only the seed's length, and the hash handler reports the
        // enabled flag.
        mController.addHandler(new EldHandlerHMACSeed(seed -> mSeen.add("seed=" + seed.length)));
        mController.addHandler(new EldHandlerHashReceipt(enabled -> mSeen.add("hmac=" + enabled)));

        // One frame per handler above, in the same order as the expected list. The batch record
        // frame yields two entries: the parsed record and then the completion call.
        mChannel.receive(hex("C0 00 10 17 00 00 00 00 00 00 00 00 00 00 00 00 02 3B 9C"));
        mChannel.receive(hex("C0 00 0F 45 29 34 01 0B F8 4E 57 25 01 4D 98 57 09 3B"));
        mChannel.receive(hex("C0 00 06 50 00 00 00 05 A5"));
        mChannel.receive(hex("C0 00 26 51 01 00 00 00 00 00 00 01 E2 40 05 DC 00 27 10 00 37 09 29 34 01 0B F8 4E 57 25 01 4D 98 57 03 0F 18 0D 2D 1E 23"));
        mChannel.receive(hex("C0 00 06 2E 00 12 D6 87 5D"));
        mChannel.receive(hex("C0 00 22 6E 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10 11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F 20 60"));
        mChannel.receive(hex("C0 00 03 70 01 8C"));

        assertEquals("[hw=2 sw=59, loc=41.87810,-87.63090, records=5,"
                + " rec=41.87810,-87.63090 3-15-2024 13:45:30 odo=123456 rpm=1500 eh=10000 spd=55, batch complete,"
                + " digitalOdo=1234567, seed=33, hmac=true]", mSeen.toString());
    }

    @Test
    public void framingSurvivesSplitGarbageBadChecksumEscapesAndFailingHandlers() {
        // Three handlers are registered. The J1939 one throws on the short frame, and the last one
        // accepts any type-6 message and never throws. Seeing only the last one's entry shows that
        // a throwing handler neither adds output nor stops dispatch.
        mController.addHandler(new EldHandlerReceiptTxJ1939((port, pgn, prio, da, sa, data) -> mSeen.add("j1939")));
        mController.addHandler(new EldHandlerRecCount() {
            @Override public void onRecCount(int count) { mSeen.add("records=" + count); }
        });
        mController.addHandler(new EldHandler() {
            @Override public boolean isMessageForHandler(EldMessage message) { return message.getType() == 6; }
            @Override public void handleMessage(EldMessage message) { mSeen.add("short j1939 still handed on"); }
        });

        // Two bytes of garbage before the start byte, then a frame split across two reads. The
        // controller must skip the garbage and join the halves, which gives the first entry,
        // records=7.
        mChannel.receive(hex("01 02 C0 00 06 50 00"));
        mChannel.receive(hex("00 00 07 A3"));
        // The same bytes as the valid record-count frame of the previous test except the last one,
        // so the checksum fails and no entry appears for it.
        mChannel.receive(hex("C0 00 06 50 00 00 00 05 A6"));
        // The frame with escape sequences. It gives the second records entry, which shows the
        // escaped bytes were restored before the value was read.
        mChannel.receive(hex("C0 00 06 50 00 00 DB DC DB DD 0F"));
        // Too short for EldHandlerReceiptTxJ1939, which throws on it.
        mChannel.receive(frame(6, 0));

        assertEquals("[records=7, records=49371, short j1939 still handed on]", mSeen.toString());
    }

    @Test
    public void commandsAreWrittenInTurnAndCompletedOnce() throws Exception {
        // Three commands are queued at once: one that needs no reply, one the test acks, and one
        // that is never answered.
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        // Completes true as soon as it is written, with no reply awaited.
        EldCommand noAck = new EldCommandAck(callback(results, "noAck"), (byte) 0x45);
        EldCommand acked = new EldCommandRequestRecordCount();
        acked.setResult(callback(results, "acked"));
        EldCommand unanswered = new EldCommandRequestRecordCount();
        unanswered.setResult(callback(results, "unanswered"));
        mController.sendCommand(noAck);
        mController.sendCommand(acked);
        mController.sendCommand(unanswered);

        // Frames appear on the wire in sendCommand order, and the next one is written only after
        // the previous command completes.
        assertArrayEquals(hex("C0 00 03 00 45 B8"), mChannel.written.poll(2, TimeUnit.SECONDS));
        assertEquals("noAck=true", results.poll(2, TimeUnit.SECONDS));
        assertArrayEquals(hex("C0 00 03 FF 50 AE"), mChannel.written.poll(2, TimeUnit.SECONDS));
        // An ack for another message type neither completes it nor lets the next one go.
        mChannel.receive(hex("C0 00 03 00 05 F8"));
        // Half a second with no result and no further write shows that the controller is still
        // waiting for this command's own ack.
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
        assertNull(mChannel.written.peek());
        // An ack carrying 0x50, the byte after FF in the written frame, completes the acked
        // command.
        mChannel.receive(frame(0, 0x50));
        assertEquals("acked=true", results.poll(1, TimeUnit.SECONDS));

        assertArrayEquals(hex("C0 00 03 FF 50 AE"), mChannel.written.poll(2, TimeUnit.SECONDS));
        // No ack is ever sent, so the wait has to outlast EldController.ACK_TIMEOUT. The command
        // then completes false.
        assertEquals("unanswered=false", results.poll(EldController.ACK_TIMEOUT + 1000, TimeUnit.MILLISECONDS));
        // A late ack completes nothing a second time.
        mChannel.receive(frame(0, 0x50));
        // The callback would add " again" on a second onResult, and null here means no completion
        // arrived at all.
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void repeatingCommandsOfTheReliableQueueArePaced() throws Exception {
        // Every write is acked at once, so only the controller's own pacing limits how often the
        // queue repeats the login.
        mChannel.ackEverything = true;
        EldApplicationReliableQueue queue = new EldApplicationReliableQueue(mController, null);
        queue.addMessage(new EldLoginCommandRequest());
        queue.send();

        Thread.sleep(1000);
        int writes = mChannel.written.size();
        // At least two writes show that the command repeats. At most one per WRITE_INTERVAL, plus
        // one, shows the pacing. For example, an interval of 100 ms would allow up to 11 writes in
        // the second.
        assertTrue("writes in 1 s: " + writes, writes >= 2 && writes <= 1000 / EldController.WRITE_INTERVAL + 1);
    }

    @Test
    public void hardClearOfTheReliableQueueLeavesItIdle() throws Exception {
        EldApplicationReliableQueue queue = new EldApplicationReliableQueue(mController, null);
        queue.addMessage(new EldLoginCommandRequest());
        queue.send();
        // The login is written but never acked, so the queue stays busy with it.
        assertArrayEquals(hex("C0 00 07 55 01 02 03 04 00 9A"), mChannel.written.poll(2, TimeUnit.SECONDS));

        // The login still waits for its ack; cleared, it completes false and the queue goes idle.
        queue.hardClear();
        queue.addMessage(new EldCommandRequestRecordCount());
        // sendIfIdle writes only when the queue is idle. The record-count frame arriving within a
        // second shows that hardClear left the queue idle.
        queue.sendIfIdle();
        assertArrayEquals(hex("C0 00 03 FF 50 AE"), mChannel.written.poll(1, TimeUnit.SECONDS));
    }

    /**
     * Turns each completion into name=value text. A second onResult adds " again", so a repeated
     * completion can be seen in the results queue.
     */
    private static FutureCallback<Boolean> callback(final BlockingQueue<String> results, final String name) {
        final AtomicInteger calls = new AtomicInteger();
        return new FutureCallback<Boolean>() {
            @Override public void onResult(Boolean result) { results.add(name + "=" + result + (calls.incrementAndGet() > 1 ? " again" : "")); }
            @Override public void onError(Throwable error) { results.add(name + " error " + error); }
        };
    }

    /** A device frame: C0, length, payload, checksum. */
    private static byte[] frame(int... payload) {
        // The payload is taken as ints so that values above 127 can be passed without casts.
        // EldDatagram builds the framed bytes from it.
        byte[] data = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            data[i] = (byte) payload[i];
        }
        return new com.syrabex.hodinv.eldlib.message.EldDatagram(data).getBytes();
    }

    private static byte[] hex(String s) {
        // Expects single-space-separated hex tokens. The cast keeps the low eight bits, so "C0"
        // becomes the byte -64.
        String[] parts = s.split(" ");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }
}
