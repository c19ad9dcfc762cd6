/*
 * Decodes a single position message into signed decimal latitude and longitude for onLocation; a
 * payload that is null or under 14 bytes produces no call.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import android.util.Log;

import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.message.EldMessage;

public abstract class EldHandlerLocation extends EldHandler {
    private static final int DIRECTION_S = 83;
    private static final int DIRECTION_W = 87;

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return message.getType() == MessageType.VNA_MSG_POSITION;
    }

    @Override
    public void handleMessage(EldMessage message) {
        byte[] buf_U = message.getPayload();
        if (buf_U == null || buf_U.length < 14) {
            return;
        }

        // Latitude takes degrees from byte 1 and whole minutes from byte 2, read as a signed byte.
        // A 24-bit fraction of a minute in 1/100000 units sits at bytes 3..5, and the hemisphere
        // at byte 6. For example, minutes 12 with fraction 25000 give 12.25.
        double latdec = (double)msbbufto24(buf_U,2+1/*index in buf to msb_buf_U*/)/100000.0 + buf_U[2];
        // Longitude repeats the layout six bytes later: degrees at 7, minutes at 8, fraction at
        // 9..11 and hemisphere at 12.
        double londec = (double)msbbufto24(buf_U,2+1+6)/100000.0 + buf_U[8];

        // Byte 13 is only logged, labelled SVs.
        Log.v("onLocation","Lat: "+buf_U[1]+latdec+buf_U[6]
                +" Lon: "+buf_U[7]+londec+buf_U[12]
                +" SVs: "+buf_U[13]);

        double lat=getLatitude(buf_U[1]&0xFF,latdec,buf_U[6]&0xFF);
        double lon=getLongitude(buf_U[7]&0xFF,londec,buf_U[12]&0xFF);

        onLocation(lat, lon);
    }

    private int msbbufto24(byte[] b, int k) {
        int x = 0;
        x = (b[k] & 0xFF);
        x = (x << 8) | (b[k + 1] & 0xFF);
        x = (x << 8) | (b[k + 2] & 0xFF);
        return x;
    }

    private double getLatitude(int deg, double min, int direction) {
        double value = deg + (min / 60);
        return (direction != DIRECTION_S) ? value : value * -1;
    }

    private double getLongitude(int deg, double min, int direction) {
        double value = deg + (min / 60);
        return (direction != DIRECTION_W) ? value : value * -1;
    }

    public abstract void onLocation(double lat, double lon);
}
