/*
 * Encodes an odometer value as a five-byte datagram that is sent once. Subclasses must implement
 * onDatagramSend, which runs each time the datagram is built.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.command.EldCommandBaseAck;
import com.syrabex.hodinv.eldlib.message.EldDatagram;

public abstract class EldSetDigitalOdometerRequest extends EldCommandBaseAck {

    private double mOdometer;

    public EldSetDigitalOdometerRequest(double odometer) {
        super((byte) 0x51, null);
        mOdometer = odometer;
    }

    @Override
    public EldDatagram getDatagram() {
        byte[] data = new byte[5];
        // The reading is scaled by 10 and truncated, then written big-endian in bytes 1 to 4. For
        // example, 1234.56 becomes 12345, which is 0x00 0x00 0x30 0x39.
        int odo = (int) (mOdometer * 10);
        data[0] = (byte) 0x2E;
        data[1] = (byte) ((odo >> 24) & 0xFF);
        data[2] = (byte) ((odo >> 16) & 0xFF);
        data[3] = (byte) ((odo >> 8) & 0xFF);
        data[4] = (byte) ((odo >> 0) & 0xFF);
        ConnectionLog.d("DIGITAL_ODO", "datagram accessed");
        // Runs on every getDatagram call, before the datagram is returned, so repeated calls fire
        // it repeatedly.
        onDatagramSend();
        return new EldDatagram(data);
    }

    public abstract void onDatagramSend();

    @Override
    public boolean isRepeating() {
        return false;
    }
}
