/*
 * Retrofit calls for chat: checking whether chat is enabled, fetching users, exchanging a
 * ChatTokenRequest for a ChatToken, and adding a member to a channel. Each returns a Call that
 * does nothing until the caller executes or enqueues it.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.jalviren.chat.model.ChatToken;
import com.syrabex.gorillatrack.model.network.AddMemberRequest;
import com.syrabex.gorillatrack.model.network.AddMemeberResponse;
import com.syrabex.gorillatrack.model.network.ChatServiceStatus;
import com.syrabex.gorillatrack.model.network.ChatTokenRequest;
import com.syrabex.gorillatrack.model.network.UsersList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ChatService {
    @GET("chat/isChatEnabled")
    Call<ChatServiceStatus> isChatServiceEnabled();

    /**
     * Typed as an array, so a JSON [] reply becomes a zero-length array rather than null.
     */
    @GET("chat/getFms")
    Call<UsersList[]> getUsersList();

    @POST("chat/createToken")
    Call<ChatToken> getAccessToken(@Body ChatTokenRequest chatTokenRequest);

    @POST("chat/addMemeberToChannel")
    Call<AddMemeberResponse> addMember(@Body AddMemberRequest addMemberRequest);
}
