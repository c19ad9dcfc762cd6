// Stand-in for Twilio Programmable Chat (com.twilio:chat-android): one client's access to the
// channels of the shared ChatStore: its subscribed channels, a look-up and a builder.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Channels {
    private final ChatClient mClient;
    private final Map<String, Channel> mViews = new HashMap<>();

    Channels(ChatClient client) {
        mClient = client;
    }

    /** The channels this client's user is a member of, oldest first. */
    public List<Channel> getSubscribedChannels() {
        List<Channel> channels = new ArrayList<>();
        for (ChatStore.ChannelData data : ChatStore.CHANNELS.values()) {
            if (data.member(mClient.getIdentity()) != null) {
                channels.add(view(data));
            }
        }
        return channels;
    }

    /** Finds a channel by sid or unique name; a private one only for its members. */
    public void getChannel(final String sidOrUniqueName, final CallbackListener<Channel> listener) {
        ChatStore.post(new Runnable() {
            @Override
            public void run() {
                ChatStore.ChannelData data = ChatStore.find(sidOrUniqueName);
                if (data == null || (data.type == Channel.ChannelType.PRIVATE && data.member(mClient.getIdentity()) == null)) {
                    listener.onError(new ErrorInfo(50300, "Channel not found"));
                } else {
                    listener.onSuccess(view(data));
                }
            }
        });
    }

    public ChannelBuilder channelBuilder() {
        return new ChannelBuilder();
    }

    /** This client's one Channel object for the stored channel. */
    Channel view(ChatStore.ChannelData data) {
        Channel channel = mViews.get(data.sid);
        if (channel == null) {
            channel = new Channel(mClient, data);
            mViews.put(data.sid, channel);
            data.views.add(channel);
        }
        return channel;
    }

    public class ChannelBuilder {
        private String mUniqueName;
        private Channel.ChannelType mType = Channel.ChannelType.PUBLIC;

        public ChannelBuilder withUniqueName(String uniqueName) {
            mUniqueName = uniqueName;
            return this;
        }

        public ChannelBuilder withType(Channel.ChannelType type) {
            mType = type;
            return this;
        }

        /** Creates the channel with the creating user as its first member. */
        public void build(final CallbackListener<Channel> listener) {
            ChatStore.post(new Runnable() {
                @Override
                public void run() {
                    if (mUniqueName != null && ChatStore.find(mUniqueName) != null) {
                        listener.onError(new ErrorInfo(50307, "Channel with provided unique name already exists"));
                        return;
                    }
                    ChatStore.ChannelData data = new ChatStore.ChannelData(ChatStore.newSid("CH"), mUniqueName, mType);
                    ChatStore.CHANNELS.put(data.sid, data);
                    ChatStore.join(data, mClient.getIdentity());
                    listener.onSuccess(view(data));
                }
            });
        }
    }
}
