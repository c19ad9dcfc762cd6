/*
 * Keeps a static reference to the running Application so that code without a Context can reach it
 * through getInstance. Both attachBaseContext and onCreate assign it, so calls made after the
 * framework creates the application return that instance.
 */
package com.jalviren.chat;

import android.app.Application;
import android.content.Context;

public class ChatApplication extends Application {
    private static ChatApplication sChatApplicationInstance;

    public static ChatApplication getInstance() {
        if (sChatApplicationInstance == null) {
            sChatApplicationInstance = new ChatApplication();
        }
        return sChatApplicationInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sChatApplicationInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sChatApplicationInstance = this;
    }
}
