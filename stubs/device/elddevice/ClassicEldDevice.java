package elddevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the classic-Bluetooth (SPP) ELD adapter that EldApplication.enable() (J1939 and
 * J1587) and enableOBD2() reach through BChannel and EldController. It is no hardware: it bonds a
 * device at the given address in Robolectric's Bluetooth shadows and sits at the other end of the
 * streams of the BluetoothSocket shadow that the app connects.
 * <p>
 * Frames both ways: C0, two length bytes (payload + 1), payload, checksum (two's complement of the
 * byte sum of length and payload); C0 and DB inside a frame go as DB DC and DB DD. The device
 * <ul>
 * <li>sends its status (message 23 with hardware and firmware version) every second;</li>
 * <li>acks every command it reads with (00, type); a request (FF, type) is acked with its type;</li>
 * <li>keeps no unidentified-driving records: the record count request gets (80, 0);</li>
 * <li>answers J1939 PGN requests (5, over PGN EA00), J1587 PID requests (8, PID 0) and OBD2
 *     requests (2A) with the value asked for, and
 *     keeps the digital odometer it is sent (2E), which it reports as message 46 (with its
 *     status, once it holds one);</li>
 * <li>twice a second forwards the J1939 PGNs or J1587 PIDs the app set filters for (1 and 3), made
 *     from the values it is given; on OBD2 it only answers.</li>
 * </ul>
 */
public class ClassicEldDevice {
    public enum Bus { J1939, J1587, OBD2 }

    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int ENGINE_RPM = 800;

    private final Bus mBus;
    private final int mFirmware;
    private final InputStream mFromApp;
    private final OutputStream mToApp;
    private final List<byte[]> mReceived = new CopyOnWriteArrayList<>();
    private final Set<Long> mPgnFilters = new CopyOnWriteArraySet<>();
    private final Set<Integer> mPidFilters = new CopyOnWriteArraySet<>();
    private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
    private boolean mInFrame;
    private boolean mEscape;
    private volatile boolean mOn = true;

    private volatile double mSpeedKmh;
    private volatile double mOdometerKm;
    private volatile double mEngineHours;
    private volatile String mVin = "";
    private volatile int mDigitalOdometer;

    /** Bonds a device at {@code address} and starts answering on its socket. */
    public ClassicEldDevice(String address, Bus bus, int firmware) throws IOException {
        mBus = bus;
        mFirmware = firmware;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP);
        mFromApp = shadowOf(socket).getOutputStreamSink();
        mToApp = shadowOf(socket).getInputStreamFeeder();
        start(this::read);
        start(this::broadcast);
    }

    public void setValues(double speedKmh, double odometerKm, double engineHours, String vin) {
        mSpeedKmh = speedKmh;
        mOdometerKm = odometerKm;
        mEngineHours = engineHours;
        mVin = vin;
    }

    /** Whether a command with this payload has been read. */
    public boolean received(int... payload) {
        byte[] expected = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            expected[i] = (byte) payload[i];
        }
        for (byte[] command : mReceived) {
            if (Arrays.equals(expected, command)) {
                return true;
            }
        }
        return false;
    }

    public void close() {
        mOn = false;
    }

    private void start(Runnable loop) {
        Thread thread = new Thread(loop, "ClassicEldDevice");
        thread.setDaemon(true);
        thread.start();
    }

    private void read() {
        try {
            // the app never flushes, so a blocking read would wake only once a second
            while (mOn) {
                if (mFromApp.available() > 0) {
                    onByte(mFromApp.read());
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app closed its end
        }
    }

    private void broadcast() {
        for (int tick = 0; mOn; tick++) {
            if (tick % 2 == 0) {
                byte[] status = new byte[15];
                status[0] = 23;
                status[13] = 2;
                status[14] = (byte) mFirmware;
                send(status);
                if (mDigitalOdometer != 0) {
                    sendDigitalOdometer();
                }
            }
            if (mBus == Bus.J1939) {
                for (long pgn : mPgnFilters) {
                    sendPgn(pgn);
                }
            } else if (mBus == Bus.J1587) {
                for (int pid : mPidFilters) {
                    sendPid(pid);
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void onByte(int b) {
        if (b == 0xC0) {
            mInFrame = true;
            mEscape = false;
            mFrame.reset();
            return;
        }
        if (!mInFrame) {
            return;
        }
        if (mEscape) {
            mFrame.write(b == 0xDC ? 0xC0 : 0xDB);
            mEscape = false;
        } else if (b == 0xDB) {
            mEscape = true;
            return;
        } else {
            mFrame.write(b);
        }
        byte[] f = mFrame.toByteArray();
        if (f.length > 2 && f.length == 2 + ((f[0] & 0xFF) << 8 | (f[1] & 0xFF))) {
            mInFrame = false;
            int sum = 0;
            for (byte x : f) {
                sum += x;
            }
            if ((sum & 0xFF) == 0) {
                onCommand(Arrays.copyOfRange(f, 2, f.length - 1));
            }
        }
    }

    private void onCommand(byte[] p) {
        mReceived.add(p);
        int type = p[0] & 0xFF;
        if (type == 0xFF && p.length > 1) {
            send(new byte[]{0, p[1]});
            if (p[1] == 0x50) {
                send(new byte[]{0x50, 0, 0, 0, 0});
            }
        } else if (type == 0x2A) {
            send(new byte[]{0, 0x2A});
            if (p.length >= 8) {
                answerObd2(p[6] & 0xFF, p[7] & 0xFF);
            }
        } else {
            send(new byte[]{0, p[0]});
            if (type == 1 && p.length >= 5) {
                mPgnFilters.add(u(p[2]) << 16 | u(p[3]) << 8 | u(p[4]));
            } else if (type == 3 && p.length >= 3) {
                mPidFilters.add((p[1] & 0xFF) << 8 | (p[2] & 0xFF));
            } else if (type == 5 && mBus == Bus.J1939 && p.length >= 11 && (u(p[3]) << 8 | u(p[2])) == 0xEA00) {
                sendPgn(u(p[10]) << 16 | u(p[9]) << 8 | u(p[8]));
            } else if (type == 8 && mBus == Bus.J1587 && p.length >= 6 && p[2] == 0 && p[3] == 0) {
                sendPid(p[5] & 0xFF);
            } else if (type == 0x2E && p.length >= 5) {
                mDigitalOdometer = (int) be(p, 1, 4);
                sendDigitalOdometer();
            }
        }
    }

    private void sendPgn(long pgn) {
        byte[] data;
        if (pgn == 0xFEF1) {
            long speed = Math.round(mSpeedKmh * 256);
            data = new byte[]{-1, (byte) speed, (byte) (speed >> 8), -1, -1, -1, -1, -1};
        } else if (pgn == 0xF004) {
            int rpm = ENGINE_RPM * 8;
            data = new byte[]{-1, -1, -1, (byte) rpm, (byte) (rpm >> 8), -1, -1, -1};
        } else if (pgn == 0xFEE5) {
            data = concat(le32(Math.round(mEngineHours / 0.05)), new byte[]{-1, -1, -1, -1});
        } else if (pgn == 0xFEC1) {
            data = concat(le32(Math.round(mOdometerKm * 1000 / 5)), le32(0));
        } else if (pgn == 0xFEEC) {
            data = mVin.getBytes();
        } else {
            return;
        }
        send(concat(new byte[]{6, 0, (byte) (pgn >> 16), (byte) (pgn >> 8), (byte) pgn, 0, 0,
                (byte) data.length}, data));
    }

    private void sendPid(int pid) {
        byte[] data;
        if (pid == 84) {
            data = new byte[]{(byte) Math.round(mSpeedKmh / 0.804672)};
        } else if (pid == 190) {
            int rpm = ENGINE_RPM * 4;
            data = new byte[]{(byte) rpm, (byte) (rpm >> 8)};
        } else if (pid == 245) {
            data = le32(Math.round(mOdometerKm / 1.609344 * 10));
        } else if (pid == 247) {
            data = le32(Math.round(mEngineHours / 0.05));
        } else if (pid == 237) {
            data = mVin.getBytes();
        } else {
            return;
        }
        send(concat(new byte[]{9, (byte) 0x80, 0, (byte) pid}, data));
    }

    private void answerObd2(int mode, int pid) {
        byte[] data;
        if (mode == 1 && pid == 0x0C) {
            int rpm = ENGINE_RPM * 4;
            data = new byte[]{(byte) (rpm >> 8), (byte) rpm};
        } else if (mode == 1 && pid == 0x0D) {
            data = new byte[]{(byte) Math.round(mSpeedKmh)};
        } else if (mode == 1 && pid == 0x1F) {
            long seconds = Math.min(0xFFFF, Math.round(mEngineHours * 3600));
            data = new byte[]{(byte) (seconds >> 8), (byte) seconds};
        } else if (mode == 1 && pid == 0x2E) {
            sendDigitalOdometer();
            return;
        } else if (mode == 9 && pid == 2) {
            // item count, the VIN and its terminating zero
            data = concat(new byte[]{1}, concat(mVin.getBytes(), new byte[]{0}));
        } else {
            return;
        }
        send(concat(new byte[]{43, 0, (byte) (data.length + 2), (byte) (0x40 | mode), (byte) pid, 1, 0,
                (byte) pid}, data));
    }

    private void sendDigitalOdometer() {
        int odo = mDigitalOdometer;
        send(new byte[]{46, (byte) (odo >> 24), (byte) (odo >> 16), (byte) (odo >> 8), (byte) odo});
    }

    private synchronized void send(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xC0);
        byte[] frame = concat(new byte[]{(byte) ((payload.length + 1) >> 8), (byte) (payload.length + 1)},
                concat(payload, new byte[1]));
        int sum = 0;
        for (byte b : frame) {
            sum += b;
        }
        frame[frame.length - 1] = (byte) -sum;
        for (byte b : frame) {
            if (b == (byte) 0xC0 || b == (byte) 0xDB) {
                out.write(0xDB);
                out.write(b == (byte) 0xC0 ? 0xDC : 0xDD);
            } else {
                out.write(b);
            }
        }
        try {
            mToApp.write(out.toByteArray());
            mToApp.flush();
        } catch (IOException e) {
            mOn = false;
        }
    }

    private static long u(byte b) {
        return b & 0xFF;
    }

    private static long be(byte[] b, int from, int count) {
        long value = 0;
        for (int i = from; i < from + count; i++) {
            value = value << 8 | (b[i] & 0xFF);
        }
        return value;
    }

    private static byte[] le32(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
