package com.jalviren.chat.observer;

/**
 * Told when the chat client has synchronised, or could not be created.
 */
public interface ChatClientListener {
    void onSynchronisationCompleted();

    void onClientCreationFailed();
}
