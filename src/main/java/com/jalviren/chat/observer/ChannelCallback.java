package com.jalviren.chat.observer;

import com.twilio.chat.Channel;

/**
 * Result of looking a channel up by its unique name.
 */
public interface ChannelCallback {
    void onChannelExist(Channel channel);

    void onChannelCreationFailed();
}
