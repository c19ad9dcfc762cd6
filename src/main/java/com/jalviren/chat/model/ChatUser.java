package com.jalviren.chat.model;

/**
 * A user the driver can start a conversation with (a fleet manager from chat/getFms).
 */
public class ChatUser {
    private String mId;
    private String mName;

    public ChatUser(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
