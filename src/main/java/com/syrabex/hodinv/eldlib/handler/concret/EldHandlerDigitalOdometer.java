/*
 * Turns a message of type 46 into one odometer value and hands it to a subclass through
 * onDigitalOdometer.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.message.EldMessage;

public abstract class EldHandlerDigitalOdometer extends EldHandler {
    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return message.getType() == 46;
    }

    @Override
    public void handleMessage(EldMessage message) {
        ConnectionLog.d("DIGITAL_ODO", "odometer msg received");
        byte[] payload = message.getPayload();
        // A payload that is null or under five bytes is dropped, and no callback is made.
        if (payload == null || payload.length < 5) {
            return;
        }
        onDigitalOdometer(msbbufto32(payload));
    }

    /**
     * Reads bytes 1..4 big-endian and skips byte 0, so 00 00 00 01 00 gives 256; a byte 1 of 0x80
     * or more gives a negative int.
     */
    private int msbbufto32(byte[] b)
    {
        int x;
        x = (b[1] & 0xFF);
        x = (x << 8) | (b[2] & 0xFF);
        x = (x << 8) | (b[3] & 0xFF);
        x = (x << 8) | (b[4] & 0xFF);
        return x;
    }

    public abstract void onDigitalOdometer(int odo);
}
