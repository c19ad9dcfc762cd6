// Stand-in for Twilio Programmable Chat (com.twilio:chat-android): the chat client of one user.
// The user's identity is read from the access token, a JWT whose payload carries
// {"grants":{"identity":"<id>_<name>"}} as the service's tokens do (the signature is not checked);
// a token that can't be read fails creation. Channels and messages live in the process-wide
// ChatStore; no network is used.
package com.twilio.chat;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ChatClient {
    private final String mIdentity;
    private final Channels mChannels;
    private final List<ChatClientListener> mListeners = new ArrayList<>();

    private ChatClient(String identity) {
        mIdentity = identity;
        mChannels = new Channels(this);
    }

    public static void create(Context context, final String accessToken, Properties properties,
                              final CallbackListener<ChatClient> listener) {
        ChatStore.post(new Runnable() {
            @Override
            public void run() {
                String identity = identityOf(accessToken);
                if (identity == null || identity.isEmpty()) {
                    listener.onError(new ErrorInfo(20101, "Invalid Access Token"));
                    return;
                }
                final ChatClient client = new ChatClient(identity);
                ChatStore.CLIENTS.add(client);
                listener.onSuccess(client);
                // The listeners added in onSuccess hear the connection and the finished sync.
                ChatStore.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ChatClientListener clientListener : client.listeners()) {
                            clientListener.onConnectionStateChange(ConnectionState.CONNECTED);
                            clientListener.onClientSynchronization(SynchronizationStatus.COMPLETED);
                        }
                    }
                });
            }
        });
    }

    private static String identityOf(String accessToken) {
        if (accessToken == null) {
            return null;
        }
        String[] parts = accessToken.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8");
            return new JSONObject(payload).getJSONObject("grants").getString("identity");
        } catch (Exception e) {
            return null;
        }
    }

    public void addListener(ChatClientListener listener) {
        mListeners.add(listener);
    }

    public Channels getChannels() {
        return mChannels;
    }

    String getIdentity() {
        return mIdentity;
    }

    List<ChatClientListener> listeners() {
        return new ArrayList<>(mListeners);
    }

    public static class Properties {
        private Properties() {
        }

        public static class Builder {
            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    public enum ConnectionState {
        CONNECTED
    }

    public enum SynchronizationStatus {
        COMPLETED
    }
}
