/*
 * Carries one chat message's id, text, creation time and author for the chatkit message list,
 * filled either all at once by the four-argument constructor or field by field through the setm
 * setters.
 */
package com.jalviren.chat.model;

import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.Date;

/**
 * One chat message as the message list and the channel summaries show it.
 */
public class Message implements IMessage {
    private String mId;
    private String mText;
    private Date mCreatedAt;
    private Author mAuthor;

    /**
     * Leaves every field null until the setters fill it, so each getter returns null before then.
     */
    public Message() {
    }

    public Message(String id, String text, Date createdAt, Author author) {
        mId = id;
        mText = text;
        mCreatedAt = createdAt;
        mAuthor = author;
    }

    @Override
    public String getId() {
        return mId;
    }

    public void setmId(String id) {
        mId = id;
    }

    @Override
    public String getText() {
        return mText;
    }

    public void setmText(String text) {
        mText = text;
    }

    /**
     * Narrows IUser to Author, so callers get the avatar-bearing author without a cast.
     */
    @Override
    public Author getUser() {
        return mAuthor;
    }

    public void setmAuthor(Author author) {
        mAuthor = author;
    }

    @Override
    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setmCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }
}
