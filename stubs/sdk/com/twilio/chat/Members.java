// Stand-in for Twilio Programmable Chat (com.twilio:chat-android): the members of one channel.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Members {
    private final ChatStore.ChannelData mData;

    Members(ChatStore.ChannelData data) {
        mData = data;
    }

    public List<Member> getMembersList() {
        return new ArrayList<>(mData.members);
    }
}
