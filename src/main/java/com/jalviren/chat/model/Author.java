/*
 * Holds a chat participant's id, name and avatar exactly as the constructor receives them, and
 * gives them to the message list through the chatkit IUser getters; nothing changes them
 * afterwards.
 */
package com.jalviren.chat.model;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * A chat participant as the message list shows it.
 */
public class Author implements IUser {
    private String mId;
    private String mName;
    private String mAvatar;

    public Author(String id, String name, String avatar) {
        mId = id;
        mName = name;
        mAvatar = avatar;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getAvatar() {
        return mAvatar;
    }
}
