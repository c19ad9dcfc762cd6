// Stand-in for Twilio Programmable Chat (com.twilio:chat-android): the messages of one channel as
// one client's user sees them: read the latest, send, and mark as read.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Messages {
    private final ChatClient mClient;
    private final ChatStore.ChannelData mData;

    Messages(ChatClient client, ChatStore.ChannelData data) {
        mClient = client;
        mData = data;
    }

    /** The newest count messages, oldest first. */
    public void getLastMessages(final int count, final CallbackListener<List<Message>> listener) {
        ChatStore.post(new Runnable() {
            @Override
            public void run() {
                int size = mData.messages.size();
                listener.onSuccess(new ArrayList<>(mData.messages.subList(Math.max(0, size - count), size)));
            }
        });
    }

    /**
     * Stores the message (an empty body when none is given) and hands it to every listener of the
     * channel, the sender's own included. Only members may send.
     */
    public void sendMessage(final Message.Options options, final CallbackListener<Message> listener) {
        ChatStore.post(new Runnable() {
            @Override
            public void run() {
                String identity = mClient.getIdentity();
                if (mData.member(identity) == null) {
                    listener.onError(new ErrorInfo(50400, "User not member of channel"));
                    return;
                }
                Message message = new Message(ChatStore.newSid("IM"), mData.sid, identity,
                        options.mBody == null ? "" : options.mBody, new Date(), mData.messages.size());
                mData.messages.add(message);
                listener.onSuccess(message);
                for (Channel view : new ArrayList<>(mData.views)) {
                    for (ChannelListener channelListener : view.listeners()) {
                        channelListener.onMessageAdded(message);
                    }
                }
            }
        });
    }

    /** Marks the messages up to index as read and answers how many are still unread. */
    public void setLastConsumedMessageIndexWithResult(final long index, final CallbackListener<Long> listener) {
        ChatStore.post(new Runnable() {
            @Override
            public void run() {
                Member member = mData.member(mClient.getIdentity());
                if (member == null) {
                    listener.onError(new ErrorInfo(50400, "User not member of channel"));
                    return;
                }
                member.mLastConsumedMessageIndex = index;
                listener.onSuccess(mData.unconsumed(mClient.getIdentity()));
            }
        });
    }
}
