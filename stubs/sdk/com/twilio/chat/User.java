// Stand-in for Twilio Programmable Chat (com.twilio:chat-android): a chat user, named only in
// ChatClientListener's callbacks; this stand-in sends no user events.
package com.twilio.chat;

public class User {
    public enum UpdateReason {
        FRIENDLY_NAME
    }
}
