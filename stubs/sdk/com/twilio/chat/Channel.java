// Stand-in for Twilio Programmable Chat (com.twilio:chat-android): one client's view of a channel
// of the shared ChatStore. A view reaches full synchronisation (ALL) shortly after it is first
// handed out, and tells its listeners then.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Channel {
    private final ChatClient mClient;
    private final ChatStore.ChannelData mData;
    private final List<ChannelListener> mListeners = new ArrayList<>();
    private SynchronizationStatus mSynchronizationStatus = SynchronizationStatus.METADATA;

    Channel(ChatClient client, ChatStore.ChannelData data) {
        mClient = client;
        mData = data;
        ChatStore.post(new Runnable() {
            @Override
            public void run() {
                mSynchronizationStatus = SynchronizationStatus.ALL;
                for (ChannelListener listener : listeners()) {
                    listener.onSynchronizationChanged(Channel.this);
                }
                for (ChatClientListener listener : mClient.listeners()) {
                    listener.onChannelSynchronizationChange(Channel.this);
                }
            }
        });
    }

    public String getSid() {
        return mData.sid;
    }

    public String getUniqueName() {
        return mData.uniqueName;
    }

    /** No friendly names are set through this stand-in; the unique name stands for it. */
    public String getFriendlyName() {
        return mData.uniqueName;
    }

    public SynchronizationStatus getSynchronizationStatus() {
        return mSynchronizationStatus;
    }

    public Members getMembers() {
        return new Members(mData);
    }

    public Messages getMessages() {
        return new Messages(mClient, mData);
    }

    public void getUnconsumedMessagesCount(final CallbackListener<Long> listener) {
        ChatStore.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(mData.unconsumed(mClient.getIdentity()));
            }
        });
    }

    public void addListener(ChannelListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ChannelListener listener) {
        mListeners.remove(listener);
    }

    List<ChannelListener> listeners() {
        return new ArrayList<>(mListeners);
    }

    public enum ChannelType {
        PUBLIC, PRIVATE
    }

    public enum SynchronizationStatus {
        METADATA, ALL
    }

    public enum UpdateReason {
        ATTRIBUTES
    }
}
