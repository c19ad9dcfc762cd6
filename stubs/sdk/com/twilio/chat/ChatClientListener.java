// Stand-in for Twilio Programmable Chat (com.twilio:chat-android): client-wide events. This
// stand-in sends onConnectionStateChange, onClientSynchronization, onChannelJoined and
// onChannelSynchronizationChange; the others are never sent.
package com.twilio.chat;

public interface ChatClientListener {
    void onConnectionStateChange(ChatClient.ConnectionState connectionState);

    void onTokenExpired();

    void onTokenAboutToExpire();

    void onError(ErrorInfo errorInfo);

    void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus);

    void onChannelAdded(Channel channel);

    void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason);

    void onChannelDeleted(Channel channel);

    void onChannelInvited(Channel channel);

    void onChannelJoined(Channel channel);

    void onChannelSynchronizationChange(Channel channel);

    void onUserUpdated(User user, User.UpdateReason updateReason);

    void onUserSubscribed(User user);

    void onUserUnsubscribed(User user);

    void onNewMessageNotification(String channelSid, String messageSid, long messageIndex);

    void onAddedToChannelNotification(String channelSid);

    void onInvitedToChannelNotification(String channelSid);

    void onRemovedFromChannelNotification(String channelSid);

    void onNotificationSubscribed();

    void onNotificationFailed(ErrorInfo errorInfo);
}
