// Stand-in for Twilio Programmable Chat (com.twilio:chat-android): one message of a channel, and
// the options a new one is sent with.
package com.twilio.chat;

import java.util.Date;

public class Message {
    private final String mSid;
    private final String mChannelSid;
    private final String mAuthor;
    private final String mBody;
    private final Date mDateCreated;
    private final long mMessageIndex;

    Message(String sid, String channelSid, String author, String body, Date dateCreated, long messageIndex) {
        mSid = sid;
        mChannelSid = channelSid;
        mAuthor = author;
        mBody = body;
        mDateCreated = dateCreated;
        mMessageIndex = messageIndex;
    }

    public static Options options() {
        return new Options();
    }

    public String getSid() {
        return mSid;
    }

    public String getChannelSid() {
        return mChannelSid;
    }

    /** The identity of the member who sent it. */
    public String getAuthor() {
        return mAuthor;
    }

    public String getMessageBody() {
        return mBody;
    }

    public Date getDateCreatedAsDate() {
        return mDateCreated;
    }

    public long getMessageIndex() {
        return mMessageIndex;
    }

    public static class Options {
        String mBody;

        public Options withBody(String body) {
            mBody = body;
            return this;
        }
    }

    public enum UpdateReason {
        BODY
    }
}
