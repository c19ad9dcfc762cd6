package com.jalviren.chat.observer;

import com.twilio.chat.Channel;

/**
 * Told when a new channel has been created.
 */
public interface ChannelObserver {
    void onChannelCreated(Channel channel);
}
