/*
 * Wraps the platform name sent when asking for a chat token; it is set once and never changed.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST chat/createToken.
 */
public class ChatTokenRequest {

    @SerializedName("platform")
    private String mPlatform;

    public ChatTokenRequest(String platform) {
        mPlatform = platform;
    }
}
