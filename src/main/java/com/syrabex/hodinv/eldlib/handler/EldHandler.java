/*
 * Base for handlers: callers test isMessageForHandler first, because the handleMessage
 * implementations assume the matched type.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.message.EldMessage;

public abstract class EldHandler {
    public abstract boolean isMessageForHandler(EldMessage message);

    public abstract void handleMessage(EldMessage message);
}
