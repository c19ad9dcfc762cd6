// Stand-in for the hosted Twilio Programmable Chat service behind com.twilio:chat-android: one
// in-memory store per process that every ChatClient of the process shares, so what one client
// sends reaches the listeners of the others. All changes and all callbacks run on the main thread.
// addMember is the service-side call a backend makes to add a user to a channel (for the stand-in
// backend's POST chat/addMemeberToChannel); reset empties the store.
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ChatStore {
    static final Map<String, ChannelData> CHANNELS = new LinkedHashMap<>();
    static final List<ChatClient> CLIENTS = new ArrayList<>();
    private static long sNextSid = 1;

    private ChatStore() {
    }

    /** Adds the user with this identity to the channel (sid or unique name) once it exists. */
    public static void addMember(final String channelSidOrUniqueName, final String identity) {
        post(new Runnable() {
            @Override
            public void run() {
                ChannelData data = find(channelSidOrUniqueName);
                if (data != null) {
                    join(data, identity);
                }
            }
        });
    }

    public static void reset() {
        CHANNELS.clear();
        CLIENTS.clear();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static String newSid(String prefix) {
        return prefix + String.format("%032x", sNextSid++);
    }

    static ChannelData find(String sidOrUniqueName) {
        if (sidOrUniqueName == null) {
            return null;
        }
        for (ChannelData data : CHANNELS.values()) {
            if (sidOrUniqueName.equals(data.sid) || sidOrUniqueName.equals(data.uniqueName)) {
                return data;
            }
        }
        return null;
    }

    /** Makes the identity a member and tells the channel's listeners and the member's clients. */
    static void join(ChannelData data, String identity) {
        if (data.member(identity) != null) {
            return;
        }
        Member member = new Member(newSid("MB"), identity);
        data.members.add(member);
        for (Channel view : new ArrayList<>(data.views)) {
            for (ChannelListener listener : view.listeners()) {
                listener.onMemberAdded(member);
            }
        }
        for (ChatClient client : new ArrayList<>(CLIENTS)) {
            if (identity.equals(client.getIdentity())) {
                Channel view = client.getChannels().view(data);
                for (ChatClientListener listener : client.listeners()) {
                    listener.onChannelJoined(view);
                }
            }
        }
    }

    static final class ChannelData {
        final String sid;
        final String uniqueName;
        final Channel.ChannelType type;
        final List<Member> members = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        final List<Channel> views = new ArrayList<>();

        ChannelData(String sid, String uniqueName, Channel.ChannelType type) {
            this.sid = sid;
            this.uniqueName = uniqueName;
            this.type = type;
        }

        Member member(String identity) {
            for (Member member : members) {
                if (member.getIdentity().equals(identity)) {
                    return member;
                }
            }
            return null;
        }

        /** Messages after the member's last consumed index; all of them when it never read any. */
        long unconsumed(String identity) {
            Member member = member(identity);
            Long consumed = member == null ? null : member.mLastConsumedMessageIndex;
            long count = 0;
            for (Message message : messages) {
                if (consumed == null || message.getMessageIndex() > consumed) {
                    count++;
                }
            }
            return count;
        }
    }
}
