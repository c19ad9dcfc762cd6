/*
 * Unpacks a VNA_MSG_REC_BATCH payload: byte 1 gives how many records follow. Each record's
 * odometer, engine figures, position and date-time are read at fixed offsets and passed to
 * onParsedRecord in order. onComplete follows once the loop ends, or is called at once when the
 * payload is null or under two bytes.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import android.util.Log;

import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.message.EldMessage;

public abstract class EldHandlerBatchRecord extends EldHandler {
    /**
     * A hemisphere byte equal to DIRECTION_S negates the latitude, and one equal to DIRECTION_W
     * negates the longitude; any other value leaves it positive.
     */
    private static final int DIRECTION_S = 83;
    private static final int DIRECTION_W = 87;

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return message.getType() == MessageType.VNA_MSG_REC_BATCH;
    }

    @Override
    public void handleMessage(EldMessage message) {
        msgsRecBatch(message.getPayload());
    }

    private void msgsRecBatch(byte[] buf) {
        int rcounter = 0;
        int buf_U_k = 2; //index in buf to buf_U
        byte[] buf_U = buf;

        if (buf_U == null || buf_U.length < buf_U_k) {
            onComplete();
            return;
        }

        System.out.println("\nrecords sent = " + buf[1]);
        Log.v("CONNECTION UD","buf_U: " + buf_U[buf_U_k-1]);

        // Loops up to the unsigned count in byte 1, but stops early once byte rcounter+36, the
        // last one a record reads, would be past the end; records start 35 bytes apart.
        for (int rc = 0; rc < (buf_U[buf_U_k-1] & 0xFF) && rcounter + 36 < buf_U.length; rc++)
        {
            Log.v("CONNECTION","odometer: " +  msbbufto24_U(buf_U, rcounter + 8));
            Log.v("CONNECTION","  engine speed: " +  msbbufto16_U(buf_U, rcounter + 11));
            Log.v("CONNECTION","  engine hours: " +  msbbufto24_U(buf_U, rcounter + 13));
            Log.v("CONNECTION","  road speed:" + (buf_U[rcounter + 17]&0xff));

            // Fields are big-endian: a 24-bit odometer at rcounter+8, a 16-bit engine speed at
            // +11, 24-bit engine hours at +13 and one unsigned road-speed byte at +17.
            int odometer = msbbufto24_U(buf_U, rcounter + 8);
            int engineSpeed = msbbufto16_U(buf_U, rcounter + 11);
            int engineHours = msbbufto24_U(buf_U, rcounter + 13);
            int roadSpeed = (buf_U[rcounter + 17]&0xff);

/*=============================================
                    Lat
            ===========================================*/
            double lat_dec = (double)msbbufto24_U(buf_U, rcounter + 21)/100000.0;
            int lat_dd = buf_U[rcounter + 22 - 2] & 0xFF;

/*=============================================
                    Long
            ===========================================*/
            double lon_dec = (double)msbbufto24_U(buf_U, rcounter + 27)/100000.0;
            int lon_dd = buf_U[rcounter + 28-2]&0xFF;

/*=============================================
                     Other
            ===========================================*/
            double lat = getLatitude(buf_U[rcounter + 23-4]&0xFF, lat_dd + lat_dec, buf_U[rcounter + 24]&0xFF);
            double lon = getLongitude(buf_U[rcounter + 30-5]&0xFF, lon_dd + lon_dec, buf_U[rcounter + 35-5]&0xFF);

            Log.v("CONNECTION","SV:" + (buf_U[rcounter + 18]&0xff));

            Log.v("CONNECTION", String.format("Lat:%f   Lon: %f ", lat, lon));

            Log.v("CONNECTION","Date: "+buf_U[rcounter+31]+"/"+buf_U[rcounter+32]+"/"+(buf_U[rcounter+33]+2000)+":  "+buf_U[rcounter+34]+":"+buf_U[rcounter+35]+":"+buf_U[rcounter+36]);

            // Both strings are built from unsigned bytes 31..36 with no zero padding, and the year
            // field adds 2000 to byte 33.
            String date = (buf[rcounter + 31]&0xff) +"-"+
                    (buf[rcounter + 32]&0xff) +"-"+
                    ((buf[rcounter + 33]&0xff)+2000);
            String time = (buf[rcounter + 34]&0xff) +":"+
                    (buf[rcounter + 35]&0xff) +":"+
                    (buf[rcounter + 36]&0xff);

            onParsedRecord(lat, lon, date, time, odometer, engineSpeed, engineHours, roadSpeed);

            rcounter+=35;
        }

        onComplete();
    }

    /**
     * Reads three bytes from k as a big-endian unsigned value, so 01 02 03 gives 66051.
     */
    private int msbbufto24_U(byte[] b, int k)
    {
        int x = 0;
        x = (b[k] & 0xFF);
        x = (x << 8) | (b[k + 1] & 0xFF);
        x = (x << 8) | (b[k + 2] & 0xFF);
        return x;
    }

    public int msbbufto16_U(byte[] b, int k)
    {
        int x = 0;
        x = (b[k] & 0xFF);
        x = (x << 8) | (b[k + 1] & 0xFF);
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

    public abstract void onComplete();
    public abstract void onParsedRecord(double lat, double lon, String date, String time, int odo, int engineSpeed, int engineHours, int roadSpeed);
}
