package com.jalviren.chat.observer;

/**
 * Told when ChatManager has walked the user's channels.
 */
public interface CallBack {
    void onUserFetchCompleted();
}
