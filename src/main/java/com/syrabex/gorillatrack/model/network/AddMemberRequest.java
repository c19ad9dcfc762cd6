package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST chat/addMemeberToChannel: the user to add to the channel.
 */
public class AddMemberRequest {

    @SerializedName("channelName")
    private String mChannelName;

    @SerializedName("userId")
    private String mUserId;

    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }
}
