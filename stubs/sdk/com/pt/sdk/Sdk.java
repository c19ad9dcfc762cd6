// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: the SDK singleton holding the app context and the web-service API key.
package com.pt.sdk;

import android.content.Context;

public class Sdk {
    private static final Sdk sInstance = new Sdk();
    private Context mContext;
    private String mApiKey;

    public static Sdk getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        mContext = context.getApplicationContext();
    }

    Context getContext() {
        return mContext;
    }

    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    public String getApiKey() {
        return mApiKey;
    }
}
