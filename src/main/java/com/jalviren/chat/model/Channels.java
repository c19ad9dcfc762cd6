package com.jalviren.chat.model;

import java.util.ArrayList;

/**
 * Summary of one conversation for the channel list: the other members, the last message and the
 * number of unread messages.
 */
public class Channels {
    private String mId;
    private String mDialogName;
    private ArrayList<Author> mAuthors;
    private Message mLastMessage;
    private long mUnreadCount;

    public String getId() {
        return mId;
    }

    public void setmId(String id) {
        mId = id;
    }

    public String getDialogName() {
        return mDialogName;
    }

    public void setmDialogName(String dialogName) {
        mDialogName = dialogName;
    }

    public void setmAuthors(ArrayList<Author> authors) {
        mAuthors = authors;
    }

    public Message getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        mLastMessage = lastMessage;
    }

    public long getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnReadCount(Long unreadCount) {
        mUnreadCount = unreadCount;
    }
}
