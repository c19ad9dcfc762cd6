// Stand-in for Twilio Programmable Chat (com.twilio:chat-android): a member of a channel, with the
// index of the last message it has read.
package com.twilio.chat;

public class Member {
    private final String mSid;
    private final String mIdentity;
    Long mLastConsumedMessageIndex;

    Member(String sid, String identity) {
        mSid = sid;
        mIdentity = identity;
    }

    public String getSid() {
        return mSid;
    }

    public String getIdentity() {
        return mIdentity;
    }

    public enum UpdateReason {
        LAST_CONSUMED_MESSAGE_INDEX
    }
}
