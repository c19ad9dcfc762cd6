/*
 * Fetches the chat user list from the network and stores it in the ChatManager singleton. The call
 * is queued asynchronously. On success each entry becomes a ChatUser keyed by user id, with the
 * first and last name joined by a space; on failure only a 301 response shows a dialog.
 */
package com.syrabex.gorillatracks.chat;

import android.content.Context;
import android.util.Log;

import com.jalviren.chat.Utilities.ChatManager;
import com.jalviren.chat.model.ChatUser;
import com.syrabex.gorillatrack.model.network.UsersList;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.DialogHelper;

import java.util.ArrayList;

public class ChatHelper {

    public static void getChatUsersList(final Context context) {
        NetworkProvider.getProvider().enqueueCall(
                NetworkProvider.getProvider().getChatService().getUsersList(),
                new ApiCallback<UsersList[]>() {
                    @Override
                    public void onSuccess(UsersList[] result) {
                        ArrayList<ChatUser> chatUserList = new ArrayList<>();
                        // An empty array leaves the previously stored users unchanged.
                        if (result.length > 0) {
                            for (int i = 0; i < result.length; i++) {
                                // Example: first name "A" and last name "B" give the display name
                                // "A B".
                                chatUserList.add(new ChatUser(
                                        result[i].getUserId(),
                                        result[i].getFirstName() + " " + result[i].getLastName()));
                            }
                            ChatManager.getInstance().setChatUsers(chatUserList);
                        }
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        Log.w("Chat", "Error in fetching FLEET MANAGER--->");
                        // A 301 response shows the app-moved alert; any other failure is only
                        // logged.
                        if (error.getResponseCode() == 301) {
                            DialogHelper.showAppMovedAlert(context);
                        }
                    }
                }
        );
    }


}
