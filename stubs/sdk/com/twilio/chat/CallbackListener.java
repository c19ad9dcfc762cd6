// Stand-in for Twilio Programmable Chat (com.twilio:chat-android): the result callback of every
// asynchronous call; results arrive on the main thread.
package com.twilio.chat;

import android.util.Log;

public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
        Log.w("TwilioChat", "Error " + errorInfo.getCode() + ": " + errorInfo.getMessage());
    }
}
