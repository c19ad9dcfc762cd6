package com.jalviren.chat.observer;

/**
 * Listener type held by the user search screen.
 */
public interface ChatListener {
}
