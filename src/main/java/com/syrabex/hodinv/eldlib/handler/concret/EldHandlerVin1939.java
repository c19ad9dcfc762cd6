/*
 * Forwards J1939 receipts whose PGN equals Pgn.VIN to the callback, passing the whole data array
 * unparsed.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.consts.Pgn;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptTxJ1939;

public class EldHandlerVin1939 extends EldHandlerReceiptTxJ1939 {

    public interface Callback {
        void onVIN(byte sourceAddress, byte[] pgn);
    }

    public EldHandlerVin1939(final Callback callback) {

        super(new EldHandlerReceiptTxJ1939.Callback() {
            @Override
            public void onReceiptTxJ1939(byte type, long pgn2, byte p1, byte p2, byte p3, byte[] pgn) {
                if (callback != null) {
                    if (pgn2 == Pgn.VIN) {
                        // Unlike the J1587 VIN handler, this passes the source address p2 first
                        // and the bytes second; a null callback or any other PGN makes no call.
                        callback.onVIN(p2, pgn);
                    }
                }
            }

        });
    }
}
