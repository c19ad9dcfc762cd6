package com.jalviren.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response of POST chat/createToken: the access token the chat client is created with.
 */
public class ChatToken {
    @SerializedName("token")
    private String mChatToken;

    public String getmChatToken() {
        return mChatToken;
    }
}
