/*
 * Picks the engine-hours PGN out of J1939 receipts and reports it in hours through the callback,
 * ignoring every other PGN.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.consts.Pgn;
import com.syrabex.hodinv.eldlib.consts.Resolution;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptTxJ1939;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldHandlerEngineHours extends EldHandlerReceiptTxJ1939 {

    public interface Callback {
        void onEngineHours(double engineHours);
    }

    public EldHandlerEngineHours(final Callback callback) {

        super(new EldHandlerReceiptTxJ1939.Callback() {
            @Override
            public void onReceiptTxJ1939(byte type, long pgn2, byte p1, byte p2, byte p3, byte[] pgn) {
                if (callback != null) {
                    // Needs a non-null payload of at least four bytes. The word passed bytes
                    // 3,2,1,0 is scaled by Resolution.EngineHoursPerBit, so a raw count N gives N
                    // times that resolution.
                    if (pgn2 == Pgn.EngineHours && pgn != null && pgn.length >= 4) {
                        callback.onEngineHours(Resolution.EngineHoursPerBit
                                * EldMessageUtils.bytesToDWord(pgn[3], pgn[2], pgn[1], pgn[0]));
                    }
                }
            }
        });
    }
}
