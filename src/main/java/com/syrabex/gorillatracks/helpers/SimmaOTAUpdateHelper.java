/*
 * Flashes ELD firmware over a Bluetooth RFCOMM link: connectDevice opens the socket and starts a
 * reader thread, and updateFirmware starts a flash thread that turns an asset file into framed
 * packets. Each packet is a flag byte, a two-byte length, a command byte, payload and a checksum,
 * and flag or escape bytes after the leading flag are escaped. The reader thread unframes incoming
 * bytes, and processPacket sets a static volatile flag and calls notifyAll. That releases the
 * flash thread, which waits in a matching await method after each command. connectDevice must
 * succeed first, because the flash thread writes to mSocket and interrupts mReadThread.
 */
package com.syrabex.gorillatracks.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.syrabex.gorillatracks.driverscreens.eld.EldInfoFragment;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is utility for bluetooth firmware updates of eld devices.
 */

public class SimmaOTAUpdateHelper {

    private static final String TAG = "SIMMA_OTA";

    /**
     * Frame delimiter and escape bytes, with the SLIP values. Inside a frame 0xC0 goes out as 0xDB
     * 0xDC and 0xDB goes out as 0xDB 0xDD; escapeAfterFlag applies this on send and
     * processCharFromBus undoes it on receive.
     */
    private static final byte RS232_FLAG = (byte)0xc0;
    private static final byte RS232_ESCAPE = (byte)0xdb;
    private static final byte RS232_ESCAPE_FLAG = (byte)0xdc;
    private static final byte RS232_ESCAPE_ESCAPE = (byte)0xdd;

    /**
     * Command bytes sit right after the two length bytes. Replies to them arrive as result packets
     * that carry the same value one byte later, as a subtype.
     */
    private static final byte VNA_BL2_START = 0x64;
    private static final byte VNA_BL2_DATA = 0x65;
    private static final byte VNA_BL2_STOP = 0x66;
    private static final byte VNA_HMAC = 0x6E;
    /**
     * processPacket matches the literal -4 (0xFC) as the command byte of a result packet, then
     * switches on the subtype that follows.
     */
    private static final byte VNA_RESULT = -4;
    /**
     * Same value as the literal 70 that processPacket treats as the unlock reply.
     */
    private static final byte VNA_HMAC_UNLOCKED = 0x46;

    private static final UUID sppUUID = UUID.fromString("");

    /**
     * flashRun calls this callback's success and failure dialogs, so they run on the flash thread,
     * not the caller's.
     */
    private EldInfoFragment.OnSimmaFirmwareUpdate mCallback;

    /**
     * Only the two values checked in flashRun pick a firmware asset; any other value ends the
     * flash thread before anything is sent.
     */
    private String mDeviceType;
    /**
     * Only the value 61 adds the HMAC unlock handshake before the start command.
     */
    private int mSoftwareVersion = -1;

    private Context mContext;

    // bytes received in serial bus
    private byte[] m_buffer;

    /**
     * Expected byte count after the flag: the length field plus its own two bytes. It is -1 until
     * both length bytes arrive, so no checksum comparison can match early.
     */
    private int m_size;
    /**
     * Number of bytes stored in m_buffer since the last flag byte.
     */
    private int m_count;

    /**
     * isStuffed means the previous byte was an escape. isInvalid makes the parser ignore bytes
     * until the next flag; it is set on a bad escape, on overflow, or after a frame is delivered.
     */
    private boolean isStuffed;
    private boolean isInvalid;

    /**
     * The reader thread sets these acknowledgement flags in processPacket, and the await method
     * that consumes one clears it. Because they are static, every instance shares them.
     */
    private volatile static boolean mNextLine = false;
    private volatile static boolean mStart = false;
    private volatile static boolean mComplete = false;
    private volatile static boolean mHMAC = false;

    private BluetoothSocket mSocket;
    /**
     * disconnect clears this. The reader loop ends on an interrupt only when it is false.
     */
    private boolean mConnected;

    /**
     * mFlashThread runs flashRun and mReadThread runs readRun. updateFirmware and connectDevice
     * start one only when none is alive.
     */
    private Thread mFlashThread;
    private Thread mReadThread;

    public SimmaOTAUpdateHelper(Context context, EldInfoFragment.OnSimmaFirmwareUpdate callback,
                                String deviceType, int firmwareVersion) {
        mContext = context;
        mCallback = callback;
        mDeviceType = deviceType;
        mSoftwareVersion = firmwareVersion;
    }

    /* connect to a simma device.
     * we connect via RFCOMM
     */
    public BluetoothSocket connectDevice(String addr, boolean reflection) {

        mConnected = false;
        BluetoothDevice device;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // A missing adapter or address returns null without touching mSocket or the reader thread.
        if (adapter != null && addr != null) {
            device = adapter.getRemoteDevice(addr);
        } else {
            return null;
        }

        // With reflection, only the channel-1 socket is tried. Otherwise the service-record socket
        // is tried first, and the channel-1 socket is the fallback on IOException.
        if (reflection) {
            try {
                Log.d(TAG, "Reconnect with invoke");
                mSocket = invokeConnect(device);
                mConnected = mSocket != null;
            } catch (Exception e) {
                Log.e(TAG, "this was a bad idea", e);
            }

        } else {
            try {
                // Bonding starts only for unbonded devices on API 19 and later. createBond returns
                // at once, so the fixed 5 second sleep below gives pairing time before the socket
                // is created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && device.getBondState() == BluetoothDevice.BOND_NONE) {
                    ConnectionLog.d("CONNECTION", "Creating bond, bond state value: " + device.getBondState());
                    device.createBond();
                }

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mSocket = device.createRfcommSocketToServiceRecord(sppUUID);

                // connect to the device. if this throws an exception, use the reflection trick.
                mSocket.connect();
                mConnected = true;
            } catch (IOException t) {
                // connection failed, try reflection method
                Log.e(TAG, "Insecure failed, trying reflection");
                try {
                    // The failed socket is closed before mSocket is replaced, so its resources are
                    // released.
                    if (mSocket != null) {
                        mSocket.close();
                    }
                } catch (IOException t1) {
                    Log.e(TAG, "", t1);
                }

                try {
                    mSocket = invokeConnect(device);
                    mConnected = mSocket != null;
                } catch (Exception e) {
                    Log.e(TAG, "this was a bad idea", e);
                    // if reflection failed, give up
                }
            }
        }

        // Each successful connect allocates a fresh 4096-byte receive buffer and resets m_count,
        // which drops any partial frame from an earlier link.
        if (mConnected) {
            // set up reader thread
            m_buffer = new byte[4096];
            m_count = 0;

            // A reader that is still alive is interrupted and yielded on until it ends. A new
            // reader starts only when none was alive.
            if (mReadThread != null && mReadThread.isAlive()) {
                mReadThread.interrupt();
                while (mReadThread.isAlive()) {
                    Thread.yield();
                }
            } else {
                mReadThread = new Thread(readRun);
                mReadThread.setPriority(4);
                mReadThread.start();
            }
        } else { // not connected
            // if at any point our connection failed, just disconnect
            disconnect();
        }

        // Returns the connected socket, or null when every attempt failed, because disconnect
        // clears mSocket.
        return mSocket;
    }

    // wrapper to open the socket connection through reflection.
    private BluetoothSocket invokeConnect(BluetoothDevice device) {
        // Returns null when Bluetooth is off. Otherwise it calls createRfcommSocket(int) by
        // reflection with channel 1, which connects to that channel directly instead of looking up
        // a service record.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            return null;
        }

        try {
            Method method = device.getClass().getMethod(
                    "createRfcommSocket", new Class[]{int.class});
            BluetoothSocket socket = (BluetoothSocket) method.invoke(device,
                    1);
            socket.connect();
            return socket;
        } catch (Exception e) {
            Log.e(TAG, "this was a bad idea", e);
            return null;
        }
    }

    /**
     * Runs the blocking read loop on mReadThread, using the socket held in mSocket when the thread
     * starts.
     */
    private Runnable readRun = new Runnable() {

        @Override
        public void run() {
            receiveDataFromBT(mSocket);
        }
    };

    /**
     * Body of mFlashThread: optional unlock, then start, then data packets built from the file's
     * records, then complete. Each send blocks until its acknowledgement arrives, so records are
     * handled strictly in file order.
     */
    private Runnable flashRun = new Runnable() {

        @Override
        public void run() {

            Log.d(TAG, "opening file");
            try {
                BufferedReader reader;

                // The device type chooses the asset. An IOException while opening or reading only
                // prints its stack trace and ends the thread.
                if (mDeviceType.equals("AOBRD")) {
                    Log.d(TAG, mDeviceType);
                    reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open("")));
                }
                else if (mDeviceType.equals("")) {
                    Log.d(TAG, mDeviceType);
                    reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open("")));
                }
                else {
                    Log.d(TAG, "Device Type Error");
                    return;
                }

                Pattern pattern = Pattern.compile("");

                String line;
                Matcher matcher;
                long baseAddress = 0;
                // Holds the decoded bytes of one contiguous address run. It is flushed when it
                // reaches 128 bytes, when the address jumps, or at end of file.
                int[] dataBuf = new int[1024];
                int bufSize = 0;
                // startAddress is the device address of dataBuf[0]. nextAddress is where the next
                // record must begin to extend the same run.
                long startAddress = 0;
                long nextAddress = 0;

                int length;
                long address;
                int type;
                String data;
                int checksum;

                if (mSoftwareVersion == 61) {
                    // for software version 61, unlock the device with HMAC before moving on.
                    txHMAC();
                    awaitHMACAck();
                }

                // The start command must be acknowledged before any data packet goes out.
                txStart();
                awaitStartAck();

		
		 /* This next block reads through the firmware file, and determines
		 * whether each section of data should be part of the same "packet"
		 * or not. a new "packet" is started whenever nextAddress becomes
		 * inconsistent with the address in the file. 
		 */                                
                while ((line = reader.readLine()) != null) {
                    matcher = pattern.matcher(line);
                    // Lines that the pattern does not match are skipped without error.
                    if (!matcher.find()) {
                        continue;
                    }

                    // Groups 1 to 5 are read as hex: byte count, 16-bit offset, record type, data
                    // characters and record checksum.
                    length = Integer.parseInt(matcher.group(1), 16);
                    address = (long) Integer.parseInt(matcher.group(2), 16);
                    type = Integer.parseInt(matcher.group(3), 16);
                    data = matcher.group(4);
                    checksum = Integer.parseInt(matcher.group(5), 16);

                    switch (type) {
                        case 0:    //Data record
                            // Example: with baseAddress 0x08000000 and eight consecutive 16-byte
                            // records at offsets 0x0000 to 0x0070, the eighth record brings
                            // bufSize to 128. One packet then covers 0x08000000, and startAddress
                            // moves to 0x08000080. A following record at 0x0200 differs from
                            // nextAddress, so a new run starts at 0x08000200.
                            address += baseAddress;
                            if (address != nextAddress) {
                                if (bufSize != 0) {
                                    txData(startAddress, dataBuf, bufSize);
                                    bufSize = 0;
                                }

                                startAddress = address;
                            }
                            for (int i = 0; i < length; ++i) {
                                // Each data byte is two hex characters, so byte i comes from
                                // characters 2i and 2i+1.
                                dataBuf[bufSize++] = Integer.parseInt(String.valueOf(data.charAt(i * 2)) + data.charAt(i * 2 + 1), 16);
                            }
                            nextAddress = address + length;
                            if (bufSize >= 128) {
                                txData(startAddress, dataBuf, bufSize);
                                bufSize = 0;
                                startAddress = nextAddress;
                            }
                            Long.toHexString(startAddress);
                            break;
                        case 1:    //End of File record
                            // 0xFF is the checksum of the end-of-file record. With it, the
                            // remainder is flushed, complete is sent and acknowledged, success is
                            // reported and the link is closed; any other value reports failure.
                            if (checksum == 0xff) {
                                // transmit what remains in the buffer if what remains isn't zero
                                if (bufSize != 0) {
                                    txData(startAddress, dataBuf, bufSize);
                                }
                                txComplete();
                                awaitCompleteAck();
                                mCallback.showSuccessDialog();
                                // disconnect clears mConnected before the reader is interrupted,
                                // so the reader loop is allowed to end.
                                disconnect();
                                mReadThread.interrupt();
                            } else {
                                mCallback.showFailureDialog();
                            }
                            break;
                        case 2:    //Extended Segment Address Record
                            baseAddress = Integer.parseInt(data + "00", 16);
                            break;
                        case 3:    //Start Segment Address Record
                            break;
                        case 4:    //Extended Linear Address Record
                            // Only a two-byte record at offset 0 is expected here; anything else
                            // shows the failure dialog.
                            if (length != 2 || address != 0) {
                                mCallback.showFailureDialog();
                            }
                            // Appending four hex zeros shifts the value left 16 bits; for example,
                            // data 0800 gives baseAddress 0x08000000 for later data records.
                            baseAddress = Long.parseLong(data + "0000", 16);
                            break;
                        case 5:    //Start Linear Address Record
                            break;
                    }
                }

                reader.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sent after the optional unlock. flashRun then waits in awaitStartAck for a result packet
     * with subtype VNA_BL2_START.
     */
    private void txStart() {
        TxStruct tx = new TxStruct(new byte[]{}, 5);
        sendCommand(tx);
    }

    private void txHMAC() {

        Log.v(TAG, "txHMAC");
        // The checksum covers indices 0 to 3 while index 0 is still zero, so the flag is excluded:
        // 0x00+0x02+0x6E = 0x70, and its negation is 0x90. The flag is written afterwards, and
        // none of these bytes needs escaping.
        byte[] txBuf = new byte[5];
        txBuf[1] = 0x00;                    // high byte of packet length. this is always 0
        txBuf[2] = 0x02;                    // low byte of packet length. no payload for this command.
        txBuf[3] = VNA_HMAC;
        txBuf[4] = (byte)checksum(txBuf, txBuf.length - 1);
        txBuf[0] = RS232_FLAG;

        Log.v(TAG, bytesToHexString(txBuf));
        TxStruct tx = new TxStruct(txBuf, txBuf.length);
        sendCommand(tx);
    }

    private void sendCommand(TxStruct tx) {
        // With no socket, for example after disconnect, nothing is written. An IOException is only
        // logged and is not passed to the caller.
        if (mSocket != null) {
            try {
                OutputStream os = mSocket.getOutputStream();
                os.write(tx.getBuf(), 0, tx.getLen());
            } catch (IOException e) {
                Log.e(TAG, "Send Command Socket Closed", e);
            }
        }
    }

    /**
     * Blocks the flash thread until the reader thread sets mStart. An interrupt is logged and
     * waiting continues. The flag is cleared on return, so the next start needs a new reply.
     */
    private synchronized void awaitStartAck() {

        while (!mStart) {
            try {
                wait();
            } catch (InterruptedException e) {
                Log.e(TAG, "interrupted waiting for complete signal.");
            }
        }

        mStart = false;
    }

    /**
     * Same handshake for mHMAC, which processPacket sets on an unlock reply or after answering a
     * challenge.
     */
    private synchronized void awaitHMACAck() {
        while (!mHMAC) {
            try {
                wait();
            } catch (InterruptedException e) {
                Log.e(TAG, "interrupted waiting for complete signal.");
            }
        }

        mHMAC = false;
    }

    /**
     * Each data packet is acknowledged before the next one is built, so at most one is in flight.
     */
    private void txData(long addr, int[] buf, int size) {

        Log.d(TAG, String.format("", addr, size));

        buildPacket(addr, buf, size);

        // wait until the device acknowledges this packet
        awaitDataWriteAck();
    }

    private void buildPacket(long addr, int[] buf, int size) {
        // Capacity size + 9 covers the flag, two length bytes, command, four address bytes and
        // checksum, before escaping.
        ArrayList<Byte> packet = new ArrayList<>(size + 9);
        packet.add(RS232_FLAG);
        packet.add((byte) 0);
        // The length counts the command, four address bytes, payload and checksum, hence size + 6;
        // for example, 128 data bytes give 134 (0x86). The high length byte is always 0 here.
        packet.add((byte) (size + 6));
        packet.add(VNA_BL2_DATA);
        // The address goes out big-endian: 0x08000080 becomes 08 00 00 80.
        packet.add((byte) ((addr >> 24) & 0xff));
        packet.add((byte) ((addr >> 16) & 0xff));
        packet.add((byte) ((addr >> 8) & 0xff));
        packet.add((byte) (addr & 0xff));

        for (int i = 0; i < size; ++i) {
            packet.add((byte) (buf[i] & 0xff));
        }

        // The checksum is computed over unescaped bytes and escaping runs afterwards, which
        // matches the receiver, since it unescapes before checking.
        byte cksum = cksum(packet);
        packet.add(cksum);

        escapeAfterFlag(packet);

        String string = bytesToHexString(packet.toArray(new Byte[packet.size()]));
        Log.v(TAG, string);

        TxStruct tx = new TxStruct(packet);
        sendCommand(tx);
    }

    /** Escapes each flag or escape byte after the leading flag, in place. */
    private static void escapeAfterFlag(ArrayList<Byte> packet) {
        // Starting at index 1 leaves the leading flag in place. ListIterator.add inserts before
        // the cursor, so added bytes are never revisited: C0 01 C0 DB becomes C0 01 DB DC DB DD.
        ListIterator<Byte> it = packet.listIterator(1);
        while (it.hasNext()) {
            Byte o = it.next();
            if (o == RS232_FLAG) {
                it.set(RS232_ESCAPE);
                it.add(RS232_ESCAPE_FLAG);
            } else if (o == RS232_ESCAPE) {
                it.add(RS232_ESCAPE_ESCAPE);
            }
        }
    }

    /**
     * Released by a result packet with subtype VNA_BL2_DATA.
     */
    private synchronized void awaitDataWriteAck() {
        while (!mNextLine) {
            try {
                wait();
            } catch (InterruptedException e) {
                Log.e(TAG, "await data interrupted");
            }
        }
        mNextLine = false;
    }

    /**
     * The result is the two's-complement negation of the byte sum. All bytes after the flag plus
     * the checksum therefore add to 0 mod 256, the same rule that checksum(byte[], int) applies on
     * receive.
     */
    private byte cksum(ArrayList<Byte> packet) {
        // cancels out the leading flag byte
        byte checksum = (byte) -RS232_FLAG;

        for (Byte x : packet) {
            checksum += x;
        }
        checksum = (byte) (~checksum);
        checksum += 1;

        return checksum;
    }

    private void txComplete() {
        // Sent once after the last data packet. awaitCompleteAck then waits for a result with
        // subtype VNA_BL2_STOP.
        TxStruct tx = new TxStruct(new byte[]{}, 5);
        sendCommand(tx);
    }

    private synchronized void awaitCompleteAck() {

        while (!mComplete) {
            try {
                wait();
            } catch (InterruptedException e) {
                Log.e(TAG, "interrupted waiting for complete signal.");
            }
        }

        mComplete = false;

    }

    /**
     * Starts flashRun on a new thread and returns at once. If a flash thread is still alive, it is
     * interrupted and yielded on, and no new one starts. The await methods keep waiting through
     * interrupts, so that loop ends only when the flash thread finishes.
     */
    public void updateFirmware() {

        if (mFlashThread != null && mFlashThread.isAlive()) {
            mFlashThread.interrupt();
            while (mFlashThread.isAlive()) {
                Thread.yield();
            }
        } else {
            mFlashThread = new Thread(flashRun);
            mFlashThread.start();
        }
    }

    /**
     * Pairs a byte array with the number of its bytes that sendCommand writes from index 0. The
     * list constructor unboxes each Byte into a new array.
     */
    private class TxStruct {
        private byte[] buf;
        private int len;

        public TxStruct() {
            buf = new byte[10];
            len = 0;
        }

        public TxStruct(int size, int len) {
            buf = new byte[size];
            this.len = len;
        }

        public TxStruct(byte[] buf, int len) {
            this.buf = buf;
            this.len = len;
        }

        public TxStruct(ArrayList<Byte> packet) {
            buf = new byte[packet.size()];
            this.len = packet.size();

            for (int i = 0; i < len; ++i) {
                buf[i] = packet.get(i);
            }
        }

        public void setLen(int len) {
            this.len = len;
        }

        public int getLen() {
            return len;
        }

        /**
         * Out-of-range indexes are ignored instead of throwing.
         */
        public void setBuf(int index, byte b) {
            if (index < 0 || index >= buf.length) {
                return;
            }
            buf[index] = b;
        }

        public byte[] getBuf() {
            return buf;
        }
    }

    /**
     * Blocks on read and hands each chunk to parseMessage on this reader thread. It returns at end
     * of stream or on any IOException, so closing the socket in disconnect ends it. An interrupt
     * ends it only once mConnected is false.
     */
    private void receiveDataFromBT(BluetoothSocket socket) {

        int numRead = -1;

        try {

            final byte[] readBuffer = new byte[1024];
            if (socket == null) {
                return;
            }

            InputStream is = socket.getInputStream();

            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    // Thread.interrupted clears the interrupt status, so an interrupt seen while
                    // still connected is consumed and reading continues.
                    if (Thread.interrupted() && !mConnected) {
                        break;
                    }
                    // Read from the InputStream
                    numRead = is.read(readBuffer);
                    Thread.sleep(1);
                    // Hand the obtained bytes to the packet parser
                    if (numRead != -1) {
                        parseMessage(readBuffer, numRead);
                    } else {
                        is.close();
                        return;
                    }

                } catch (IOException e) {
                    if (!mConnected && Thread.interrupted()) {
                        is.close();
                        return;
                    }
                    is.close();
                    return;
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the thread only when disconnected;
                    // otherwise the loop keeps reading.
                    if (!mConnected) {
                        is.close();
                        Log.e(TAG, "Interrupted read", e);
                        return;
                    }
                }
            }

            is.close();
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Bytes are fed one at a time, so one frame may span several reads, and one read may hold
     * several frames.
     */
    public void parseMessage(byte[] message, int len) {

        for (int i = 0; i < len; ++i) {
            processCharFromBus(message[i]);
        }
    }

    private void processCharFromBus(byte b) {
        try {
            //got a frame flag so start a fresh packet
            if (b == RS232_FLAG) {
                // A flag byte resets all framing state wherever it arrives, so a broken frame is
                // dropped at the next flag.
                isInvalid = false;
                isStuffed = false;
                m_size = -1;
                m_count = 0;
            } else if (isInvalid) {
                return;
            } else if (b == RS232_ESCAPE) {
                //got an escaped character, next one means something special
                isStuffed = true;
                return;
            } else {
                //got a character that has been unescaped, handle it like started with a 0xdb
                if (isStuffed) {
                    isStuffed = false; //prep for next character
                    if (b == RS232_ESCAPE_ESCAPE) // convert back into an 0xDB
                    {
                        b = RS232_ESCAPE;
                    } else if (b == RS232_ESCAPE_FLAG) // convert the flag into an 0xC0
                    {
                        b = RS232_FLAG;
                    } else {
                        isInvalid = true; // otherwise, don't know what to do, so flag invalid packet
                        return;
                    }
                }
                // Bytes beyond the 4096-byte buffer mark the frame invalid instead of being
                // written past its end.
                if (m_count < m_buffer.length) {
                    m_buffer[m_count++] = b;
                } else {
                    isInvalid = true; //packet size too long for buffer
                }
            }
            // Once both length bytes are stored, m_size becomes the length plus 2. For example, 00
            // 02 gives 4: two length bytes, the command and the checksum.
            if (m_count == 2) {
                m_size = ((m_buffer[0] << 8) | (m_buffer[1] & 0xff)) + 2;
            }

            //packet is complete and its checksum matches
            if (m_count == m_size && b == checksum(m_buffer, m_count - 1)) {
                // processPacket reads m_buffer itself, not a copy, on this thread, before any
                // later byte can overwrite it.
                --m_count;
                byte[] msg = m_buffer;

                //got a complete packet, process it
                processPacket(msg);

                isInvalid = true; //don't allow it to process again and send the entire buffer again
            }
        } catch (Exception e) {
            Log.e(TAG, "processChar", e);
        }

    }

    private void processPacket(byte[] buffer) {
        // buffer[0] and buffer[1] hold the length, buffer[2] the command, and buffer[3] the
        // subtype of a result packet.
        switch (buffer[2]) {

            case -4: {
                switch (buffer[3]) {
                    case VNA_BL2_DATA: {
                        if (buffer[4] == 1) {
                            mNextLine = false;
                        }
                        mNextLine = true;
                        // notifyAll needs the monitor, hence synchronized(this). The waiter
                        // rechecks its flag after every wake-up.
                        synchronized (this) {
                            notifyAll();
                        }
                    }
                    break;

                    case VNA_BL2_STOP: {
                        mComplete = true;
                        synchronized (this) {
                            notifyAll();
                        }
                    }
                    break;

                    case VNA_BL2_START: {
                        mStart = true;
                        synchronized (this) {
                            notifyAll();
                        }
                    }
                    break;
                }
                break;
            }

            // 70 equals VNA_HMAC_UNLOCKED, and this reply releases awaitHMACAck.
            case 70: // HMAC unlocked.
            {
                ConnectionLog.i(TAG, "VNA_HMAC_UNLOCKED");
                mHMAC = true;
                synchronized (this) {
                    notifyAll();
                }
                break;
            }

            // 110 equals VNA_HMAC, sent by the device as a challenge. The 32 bytes after the
            // command are hashed with HMAC-SHA256, and the digest goes back under command 111.
            case 110: {

                // key holds buffer indices 2 to 35, so key[1..32] are buffer[3..34], the challenge
                // bytes after the command.
                byte[] key = Arrays.copyOfRange(buffer, 2, 36);
                String keyString = "";
                byte[] byteKey = keyString.getBytes();
                byte[] hmacData = new byte[32];
                String result = null;

                try {
                    // Getting an instance from the specified package using the specified algorithm
                    Mac sha256HMAC = Mac.getInstance("HmacSHA256");

                    // Make hash
                    SecretKeySpec secretKey = new SecretKeySpec(byteKey, "HmacSHA256");
                    sha256HMAC.init(secretKey);

                    // Copy 32 bytes from buffer as payload for hash
                    System.arraycopy(key, 1, hmacData, 0, 32);

                    byte[] mac_data = sha256HMAC.doFinal(hmacData);
                    result = EldMessageUtils.bytesToHex(mac_data);
                    Log.i(TAG, "Hex of Hash: " + result);
                    // Send the hash back

                    byte[] cmd = new byte[37];
                    // Reply layout: index 0 is the flag, 1 and 2 the length 0x0022 (34 = command,
                    // 32 digest bytes, checksum), 3 the command 111, 4 to 35 the digest, and 36
                    // the checksum. The flag is written after the checksum is computed.
                    cmd[1] = 0;
                    cmd[2] = 0x22;
                    cmd[3] = 111;

                    System.arraycopy(mac_data, 0, cmd, 4, 32);

                    cmd[cmd.length - 1] = EldMessageUtils.checksum(cmd);
                    cmd[0] = (byte) 0x0c0;
                    Log.v(TAG, "HMAC: " + bytesToHexString(cmd));

                    // a flag or escape byte after the leading flag is escaped, as in buildPacket
                    ArrayList<Byte> packet = new ArrayList<>(cmd.length);
                    for (byte b : cmd) {
                        packet.add(b);
                    }
                    escapeAfterFlag(packet);
                    TxStruct tx = new TxStruct(packet);
                    sendCommand(tx);

                } catch (NoSuchAlgorithmException e) {

                    ConnectionLog.i(TAG, "Error in creating Hash key");
                } catch (InvalidKeyException ie) {

                    ConnectionLog.i(TAG, "Error in creating Hash key");

                } catch (Exception e) {
                    ConnectionLog.i(TAG, "Exception occurred" + e.getLocalizedMessage());
                }

                // The wait is released after the reply attempt whether or not hashing succeeded,
                // so flashRun goes on to the start command in either case.
                synchronized (this) {
                    notifyAll();
                }

                ConnectionLog.i(TAG, "VNA_HMAC_UNLOCKED");
                mHMAC = true;
                synchronized (this) {
                    notifyAll();
                }

                break;
            }
        }
    }

    // sum the elements of a byte array up to a certain amount and return the checksum
    private int checksum(byte[] buffer, int size) {
        // Sums unsigned bytes into a byte (mod 256) and returns its negation, sign-extended to int
        // so it compares directly with a received byte. Example: 00 02 6E sums to 0x70 and gives
        // 0x90, which is -112.
        int i;
        byte cksum = 0;
        for (i = 0; i < size; ++i) {
            cksum += uByte(buffer[i]);
        }
        return (byte) (~(cksum & 0xff) + 1);
    }

    private int uByte(byte by) {
        return by & 0xff;
    }

    /* auxiliary debug method to print out a byte array as a string */
    public static String bytesToHexString(Byte[] bytes) {
        // Each byte is masked to 0-255 before formatting, so negative bytes are not sign-extended.
        StringBuilder buf = new StringBuilder();
        for (byte b : bytes) {
            buf.append(String.format("", b & 0xff));
        }

        return buf.toString();
    }

    /* auxiliary debug method to print out a byte array as a string */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        for (byte b : bytes) {
            buf.append(String.format("", b & 0xff));
        }

        return buf.toString();
    }

    /* close the connection and stop the reader thread */
    private void disconnect() {
        // mConnected is cleared first, so the reader's interrupt checks let it exit. Closing the
        // socket makes a blocked read throw, and nulling mSocket turns later sendCommand calls
        // into no-ops.
        this.mConnected = false;

        try {
            if (mReadThread != null) {
                mReadThread.interrupt();
            }
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }

    }
}
