/*
 * Base of every device command: a subclass builds the datagram and says whether an ack is needed
 * and which ack matches, while the optional callback held here receives success or failure through
 * setResult(boolean); with a null callback that call does nothing.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.message.EldDatagram;
import com.syrabex.hodinv.eldlib.message.EldMessageAck;

public abstract class EldCommand {
    private FutureCallback<Boolean> mResult;

    public EldCommand(FutureCallback<Boolean> result) {
        mResult = result;
    }

    public void setResult(boolean success) {
        if (mResult != null) {
            mResult.onResult(success);
        }
    }

    public void setResult(FutureCallback<Boolean> callback) {
        mResult = callback;
    }

    public abstract EldDatagram getDatagram();

    public abstract boolean needAck();

    public boolean doesAckMatch(EldMessageAck ack) {
        return false;
    }

    public boolean isRepeating() {
        return true;
    }
}
