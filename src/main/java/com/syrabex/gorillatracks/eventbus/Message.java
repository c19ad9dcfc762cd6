/*
 * Wraps one Intent in an object that can be passed around as an event; the intent field is public
 * and can be replaced after construction.
 */
package com.syrabex.gorillatracks.eventbus;

import android.content.Intent;

public class Message {
    public Intent mIntent;

    public Message(Intent intent) {
        setmIntent(intent);
    }

    public Intent getmIntent() {
        return mIntent;
    }

    public void setmIntent(Intent mIntent) {
        this.mIntent = mIntent;
    }
}
