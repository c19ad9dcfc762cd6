/*
 * Watches incoming acknowledgement messages and fires a callback when one matches the command the
 * handler was built for.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageAck;

public class EldHandlerAck extends EldHandler {

    private Callback mCallback;
    /**
     * Its doesAckMatch decides which acks count; acks for other commands are ignored.
     */
    private EldCommand mCommandToWaitAck;

    public EldHandlerAck(EldCommand commandToWaitAck, Callback callback) {
        mCommandToWaitAck = commandToWaitAck;
        mCallback = callback;
    }

    public boolean isMessageForHandler(EldMessage message) {
        return message.getType() == MessageType.VNA_MSG_ACK;
    }

    public void handleMessage(EldMessage message) {
        // The cast holds only after isMessageForHandler has accepted type 0.
        EldMessageAck ack = (EldMessageAck) message;
        if (mCommandToWaitAck.doesAckMatch(ack)) {
            mCallback.onAck();
        }
    }

    public interface Callback {
        void onAck();
    }
}
