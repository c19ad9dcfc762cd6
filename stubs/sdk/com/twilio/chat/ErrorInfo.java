// Stand-in for Twilio Programmable Chat (com.twilio:chat-android): the error a failed call reports.
package com.twilio.chat;

public class ErrorInfo {
    private final int mCode;
    private final String mMessage;

    ErrorInfo(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
