/*
 * Adapts J1939 receipts into two distance callbacks. The high-resolution vehicle distance PGN goes
 * to onDistanceHigh and the vehicle distance PGN goes to onDistance, each with p2 as the source
 * address. A null callback turns every receipt into a no-op, and both branches need at least eight
 * data bytes.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import android.util.Log;

import com.syrabex.hodinv.eldlib.consts.Pgn;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptTxJ1939;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldHandlerDistance extends EldHandlerReceiptTxJ1939 {

	public interface Callback {
		void onDistance(long high, long low, byte sourceAddress);
        void onDistanceHigh(long high, long low, byte sourceAddress);
	}

	public EldHandlerDistance(final Callback callback) {

        super(new EldHandlerReceiptTxJ1939.Callback() {
            @Override
            public void onReceiptTxJ1939(byte type, long pgn2, byte p1, byte p2, byte p3, byte[] pgn) {
                if (callback != null) {

                    // The first value is built from bytes 3,2,1,0 and the second from bytes
                    // 7,6,5,4; a payload under eight bytes is skipped without a log.
                    if (pgn2 == Pgn.HighResolutionVehicleDistance && pgn.length >= 8) {
                        Log.d("DIST", String.format("11 %02X %02X %02X %02X", pgn[0], pgn[1], pgn[2], pgn[3]));
                        Log.d("DIST", String.format("22 %02X %02X %02X %02X", pgn[7], pgn[6], pgn[5], pgn[4]));
                        callback.onDistanceHigh(
                                EldMessageUtils.bytesToDWord(pgn[3], pgn[2], pgn[1], pgn[0]),
                                EldMessageUtils.bytesToDWord(pgn[7], pgn[6], pgn[5], pgn[4]),
                                p2
                        );
                    }
                    // Here the word order is the reverse of the high-resolution case: the first
                    // argument comes from bytes 7..4 and the second from bytes 3..0. A short
                    // payload only logs an error.
                    if (pgn2 == Pgn.VehicleDistance) {
                        if (pgn.length >= 8) {

                            Log.d("DIST", String.format("1 %02X %02X %02X %02X", pgn[0], pgn[1], pgn[2], pgn[3]));
                            Log.d("DIST", String.format("2 %02X %02X %02X %02X", pgn[7], pgn[6], pgn[5], pgn[4]));

                            callback.onDistance(
                                    EldMessageUtils.bytesToDWord(pgn[7], pgn[6], pgn[5], pgn[4]),
                                    EldMessageUtils.bytesToDWord(pgn[3], pgn[2], pgn[1], pgn[0]),
                                    p2
                            );
                        } else {Log.d("TAG", "error");}
                    }
                }
            }
        });
    }
}
