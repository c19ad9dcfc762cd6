/*
 * Hands the raw payload of a VNA_MSG_STATS message to onStatus unchanged, with no null or length
 * check, so the subclass must cope with any payload.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.message.EldMessage;

public abstract class EldHandlerStatus extends EldHandler {

	@Override
	public boolean isMessageForHandler(EldMessage message) {
		return message.getType() == MessageType.VNA_MSG_STATS;
	}

    @Override
    public void handleMessage(EldMessage message) {
        onStatus(message.getPayload());
    }

	public abstract void onStatus(byte[] status);
}
