package com.jalviren.chat.Utilities;

import android.content.Context;
import android.util.Log;

import com.jalviren.chat.model.Author;
import com.jalviren.chat.model.Channels;
import com.jalviren.chat.model.ChatToken;
import com.jalviren.chat.model.ChatUser;
import com.jalviren.chat.model.CurrentUser;
import com.jalviren.chat.observer.CallBack;
import com.jalviren.chat.observer.ChannelCallback;
import com.jalviren.chat.observer.ChannelObserver;
import com.jalviren.chat.observer.ChatClientListener;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Process-wide holder of the chat client, the user's channel summaries and the active user. init
 * must run before any method that reads the context or preferences.
 */
public class ChatManager {
    public static final String TAG = "Chat";
    public static final int CHAT_ENABLED = 0;
    public static final int CHAT_DISABLED = 255;
    private static ChatManager sChatManagerInstance;
    private String mChatToken;
    private String mCurrentChannelSid;
    private Context mContext;
    private List<Channels> mChannels;
    private CurrentUser mActiveUser;
    private List<Channel> subscribedChannels;
    private ChatClient mChatClient;
    private ArrayList<ChatUser> mChatUsers = new ArrayList<>();
    private int mChannelPos;
    private Channels userChannels;
    private CallBack callBack;
    private PrefrenceManager mPrefrenceManager;
    private ChatClientListener mChatClientListener;
    /**
     * Receives the asynchronous result of ChatClient.create. On success the client is stored and
     * its event listener attached.
     */
    private CallbackListener<ChatClient> mChatClientCallback = new CallbackListener<ChatClient>() {
        @Override
        public void onSuccess(ChatClient chatClient) {
            mChatClient = chatClient;
            setChatClientListener(chatClient);
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            super.onError(errorInfo);
            // mChatClientListener is only set by the three-argument createChatClient, and this
            // line expects it to be non-null.
            mChatClientListener.onClientCreationFailed();
            Log.i(TAG, "Error in creating chat Client" + errorInfo.getMessage());
        }
    };


    private ChatManager() {
    }

    /**
     * Double-checked creation: the second null test inside the lock stops two threads that both
     * saw null from each building an instance.
     */
    public static ChatManager getInstance() {
        if (sChatManagerInstance == null) {
            Log.i(TAG, "sChatManagerInstance is null");
            synchronized (ChatManager.class) {
                if (sChatManagerInstance == null) {
                    Log.i(TAG, "creating new chat manager object");
                    sChatManagerInstance = new ChatManager();
                }
            }
        }
        return sChatManagerInstance;
    }

    /**
     * Must run before createChatClient, setChatToken(ChatToken), getActiveUser and the token
     * helpers. Calling it again drops the current channel list.
     */
    public void init(Context context) {
        mContext = context;
        mChannels = new ArrayList<>();
        mPrefrenceManager = new PrefrenceManager(mContext);
    }

    public ChatClient getChatClient() {
        return mChatClient;
    }

    /**
     * Throws if init has not run. Creation is asynchronous, so getChatClient stays null until
     * mChatClientCallback succeeds.
     */
    public void createChatClient(String chatToken) {
        if (mContext == null) {
            throw new IllegalStateException("Context must not be NULL or EMPTY");
        }
        ChatClient.Properties props = new ChatClient.Properties.Builder().createProperties();
        ChatClient.create(mContext, chatToken, props, mChatClientCallback);
    }

    /**
     * The callbacks are stored before creation starts, so they are in place when the asynchronous
     * result arrives.
     */
    public void createChatClient(String chatToken, CallBack callBack, ChatClientListener chatClientListener) {
        this.callBack = callBack;
        mChatClientListener = chatClientListener;
        createChatClient(chatToken);
    }

    /**
     * Keeps the token in memory and also persists it. setChatToken(String) only updates memory.
     */
    public void setChatToken(ChatToken chatToken) {
        mChatToken = chatToken.getmChatToken();
        mPrefrenceManager.setAccessToken(mChatToken);
    }

    public void setChatToken(String chatToken) {
        mChatToken = chatToken;
    }

    private void setChatClientListener(ChatClient chatClient) {
        chatClient.addListener(new com.twilio.chat.ChatClientListener() {
            @Override
            public void onConnectionStateChange(ChatClient.ConnectionState connectionState) {

            }

            @Override
            public void onTokenExpired() {

            }

            @Override
            public void onTokenAboutToExpire() {

            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                Log.i(TAG, "Error code:" + errorInfo.getCode() + ", Error Message" + errorInfo.getMessage());
            }

            @Override
            public void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus) {
                Log.i(TAG, "Synchronization status: " + synchronizationStatus);
                // Only COMPLETED is forwarded to the listener; earlier sync states are just
                // logged.
                if (synchronizationStatus == ChatClient.SynchronizationStatus.COMPLETED) {
                    Log.i(TAG, "Synchronization completed");
                    mChatClientListener.onSynchronisationCompleted();
                }
            }

            @Override
            public void onChannelAdded(Channel channel) {
                Log.i(TAG, "A new channel added :" + channel.getUniqueName());
            }

            @Override
            public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {
                Log.i(TAG, "Your channel is updated  :" + channel.getUniqueName());
            }

            @Override
            public void onChannelDeleted(Channel channel) {

            }

            @Override
            public void onChannelInvited(Channel channel) {
                Log.i(TAG, "You are invited to new Channel :" + channel.getUniqueName());
            }

            @Override
            public void onChannelJoined(Channel channel) {
                Log.i(TAG, "You joined in a Channel :" + channel.getUniqueName());
            }

            @Override
            public void onChannelSynchronizationChange(Channel channel) {

            }

            @Override
            public void onUserUpdated(User user, User.UpdateReason updateReason) {
                Log.i(TAG, "user is updated  :" + updateReason.name());
            }

            @Override
            public void onUserSubscribed(User user) {
                Log.i(TAG, "user is subscribed  :");
            }

            @Override
            public void onUserUnsubscribed(User user) {

            }

            @Override
            public void onNewMessageNotification(String s, String s1, long l) {

            }

            @Override
            public void onAddedToChannelNotification(String s) {

            }

            @Override
            public void onInvitedToChannelNotification(String s) {

            }

            @Override
            public void onRemovedFromChannelNotification(String s) {

            }

            @Override
            public void onNotificationSubscribed() {

            }

            @Override
            public void onNotificationFailed(ErrorInfo errorInfo) {

            }
        });
    }

    /**
     * Throws if the client has not been created yet. Rebuilds mChannels from the subscribed
     * channels, and the list fills in asynchronously, one channel per message callback.
     */
    public void getUserList() {
        if (mChatClient == null) {
            throw new IllegalStateException("Chat Client MUST be intialized.");
        }
        if (mChannels != null) {
            mChannels.clear();
        }

        if (mChatClient.getChannels() != null) {
            subscribedChannels = mChatClient.getChannels().getSubscribedChannels();
            // Starts at the last index. An empty subscription list gives -1, so fetchChannelList
            // adds nothing and only notifies the callback.
            mChannelPos = subscribedChannels.size() - 1;
            fetchChannelList();
        }
    }

    // Walks the subscribed channels from last to first; each message callback continues with the next one.
    private void fetchChannelList() {
        if (mChannelPos >= 0) {
            final Channel curretUserChannel = subscribedChannels.get(mChannelPos);
            // The next pass starts only from the previous channel's message callback, so this
            // field is not reassigned while an earlier entry is still being filled.
            userChannels = new Channels();
            // Decremented before the message request, so the recursive call inside the callback
            // moves on to the previous channel.
            mChannelPos--;
            Log.i(TAG, "Channel Friendly name: " + curretUserChannel.getFriendlyName());
            Log.i(TAG, "Channel Unique Name: " + curretUserChannel.getUniqueName());
            Log.i(TAG, "Channel Sid: " + curretUserChannel.getSid());
            userChannels.setmId(curretUserChannel.getSid());
            if (curretUserChannel.getMembers() != null) {
                String membersName = "";
                StringBuilder identity = new StringBuilder();
                List<Member> membersList = curretUserChannel.getMembers().getMembersList();
                if (membersList.size() > 0) {
                    ArrayList<Author> authorArrayList = new ArrayList<>();
                    for (Member member :
                            membersList) {
                        // Leaves out the active user by display name, ignoring case. For example,
                        // members 12_alex and 7_sam seen by sam give the dialog name "alex".
                        if (getActiveUser() == null || !getActiveUser().getName().equalsIgnoreCase(getUserName(member.getIdentity()))) {
                            Author author = new Author(member.getSid(), getUserName(member.getIdentity()), "");
                            authorArrayList.add(author);
                            if (!identity.toString().isEmpty()) {
                                identity.append(",");
                            }
                            identity.append(getUserName(member.getIdentity()));
                        }
                    }
                    userChannels.setmDialogName(identity.toString());
                    userChannels.setmAuthors(authorArrayList);
                }
                // This loop only builds a log line, and it includes the active user.
                for (Member member :
                        membersList) {
                    membersName = membersName + getUserName(member.getIdentity()) + ",";
                    Log.i(TAG, "Channel name: " + curretUserChannel.getSid());
                }
                Log.i(TAG, "Channel Members: " + membersName);
            }

            // With no messages object, no request is made. This channel is then not added and the
            // walk does not go past it.
            if (curretUserChannel.getMessages() != null) {
                // Only the newest message is requested. It becomes the channel's last message and
                // also triggers the unread-count lookup.
                curretUserChannel.getMessages().getLastMessages(1, new CallbackListener<List<com.twilio.chat.Message>>() {
                    @Override
                    public void onSuccess(List<com.twilio.chat.Message> messagesList) {
                        if (messagesList.size() > 0) {
                            String msgBody = "";
                            for (Message message :
                                    messagesList) {
                                setLastMessage(message, userChannels);
                                findUnreadMsgCount(userChannels, curretUserChannel);
                                msgBody = msgBody + message.getMessageBody() + ",";
                            }
                            Log.i(TAG, "Channel Messages: " + msgBody);
                        } else {
                            // A channel with no messages still gets an entry, with an empty
                            // placeholder message stamped with the current time.
                            com.jalviren.chat.model.Message message = new com.jalviren.chat.model.Message("", "",
                                    Calendar.getInstance().getTime(),
                                    new Author(getRandomId(), "", ""));
                            userChannels.setLastMessage(message);
                        }
                        mChannels.add(userChannels);
                        fetchChannelList();
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        super.onError(errorInfo);
                        // On failure the channel is still added with an empty placeholder, and the
                        // walk goes on.
                        com.jalviren.chat.model.Message message = new com.jalviren.chat.model.Message("", "",
                                Calendar.getInstance().getTime(),
                                new Author("", "", ""));
                        userChannels.setLastMessage(message);
                        mChannels.add(userChannels);
                        fetchChannelList();
                    }
                });
            }
        }
        // Reached on every pass, including those started from message callbacks. With N channels
        // the callback is told N+1 times, and the first time comes before any channel has been
        // added.
        if (callBack != null) {
            callBack.onUserFetchCompleted();
        }
    }

    /**
     * The count is set whenever the asynchronous result arrives, which can be after the entry is
     * already in mChannels, so the callback is told again. A failure leaves the count unchanged.
     */
    private void findUnreadMsgCount(final Channels userChannels, Channel curretUserChannel) {
        curretUserChannel.getUnconsumedMessagesCount(new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long aLong) {
                userChannels.setUnReadCount(aLong);
                if (callBack != null) {
                    callBack.onUserFetchCompleted();
                }
            }
        });
    }

    private void setLastMessage(Message message, Channels userChannel) {
        com.jalviren.chat.model.Message msg = new com.jalviren.chat.model.Message();
        // Falls back to the current time when the message has no creation date.
        if (message.getDateCreatedAsDate() != null) {
            msg.setmCreatedAt(message.getDateCreatedAsDate());
        } else {
            msg.setmCreatedAt(Calendar.getInstance().getTime());
        }
        msg.setmId(message.getSid());
        msg.setmText(message.getMessageBody());
        // The id comes from the part before the underscore, while the full identity string is kept
        // as the author name.
        msg.setmAuthor(new Author(getUserId(message.getAuthor()), message.getAuthor(), ""));
        userChannel.setLastMessage(msg);

    }

    /**
     * Returns the text before the first underscore, e.g. "42_pat" gives "42". With no underscore,
     * indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
     */
    public String getUserId(String name) {
        return name.substring(0, name.indexOf("_"));
    }

    /**
     * Returns the text after the first underscore, e.g. "42_pat" gives "pat" and "7_a_b" gives
     * "a_b". With no underscore the whole string comes back.
     */
    private String getUserName(String name) {
        return name.substring(name.indexOf("_") + 1, name.length());
    }

    /**
     * Built lazily from preferences and never returns null. When nothing was stored, it gets an
     * empty name and id 0.
     */
    public CurrentUser getActiveUser() {
        if (mActiveUser == null) {
            mActiveUser = new CurrentUser(mPrefrenceManager.getUserName(),
                    mPrefrenceManager.getUSerId());
        }
        return mActiveUser;
    }

    /**
     * Only the id is persisted; the name lives in memory until the process ends.
     */
    public void setActiveUser(CurrentUser activeUser) {
        mActiveUser = activeUser;
        mPrefrenceManager.setCurrentUserId(mActiveUser.getId());
    }

    public List<Channels> getChannelList() {
        return mChannels;
    }

    public String getChannelSid() {
        return mCurrentChannelSid;
    }

    public void setCurrentChannelSid(String currentChannelSid) {
        mCurrentChannelSid = currentChannelSid;
    }

    public ArrayList<ChatUser> getChatUsers() {
        return mChatUsers;
    }

    public void setChatUsers(ArrayList<ChatUser> chatUsers) {
        mChatUsers = chatUsers;
    }

    /**
     * Needs a created client. On success the found channel becomes current; on failure the current
     * sid is set to an empty string.
     */
    public void findChannelWith(String channelId, final ChannelCallback channelCallback) {
        mChatClient.getChannels().getChannel(channelId, new CallbackListener<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                setCurrentChannelSid(channel.getSid());
                channelCallback.onChannelExist(channel);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);
                Log.i(TAG, "Error!:" + errorInfo.getMessage());
                setCurrentChannelSid("");
                channelCallback.onChannelCreationFailed();
            }
        });
    }

    /**
     * The name is ch_<other user id>_<current user id>, e.g. other 12 and current 7 give ch_12_7.
     * The ids are not sorted, so the name depends on which side calls this.
     */
    public String createUniqueChannelId(ChatUser chatUser) {
        Long currentUserId = ChatManager.getInstance().getActiveUser().getId();
        String channelName = "ch_" + chatUser.getId() + "_" + currentUserId;
        Log.i(TAG, "Channel unique name: " + channelName);
        return channelName;
    }

    /**
     * Builds a private channel under the given unique name and makes it current on success.
     * Failures are only logged, and the observer is not called.
     */
    public void createChannel(String uniName, final ChannelObserver observer) {
        mChatClient.getChannels().channelBuilder()
                .withUniqueName(uniName)
                .withType(Channel.ChannelType.PRIVATE)
                .build(new CallbackListener<Channel>() {
                    @Override
                    public void onSuccess(Channel channel) {
                        Log.i(TAG, "Created new channel with sid: " + channel.getSid());
                        ChatManager.getInstance().setCurrentChannelSid(channel.getSid());
                        observer.onChannelCreated(channel);
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        super.onError(errorInfo);
                        Log.i(TAG, "Error in creating channel:" + errorInfo.getCode() + "," + errorInfo.getMessage());
                    }
                });
    }

    /**
     * Attaches a listener that only logs message and member events.
     */
    public void addChannelListner(Channel channel) {
        channel.addListener(new ChannelListener() {
            @Override
            public void onMessageAdded(Message message) {
                Log.i(TAG, "message added to channel");
            }

            @Override
            public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {
                Log.i(TAG, "message updated");
            }

            @Override
            public void onMessageDeleted(Message message) {

            }

            @Override
            public void onMemberAdded(Member member) {
                Log.i(TAG, "member added to channel");
            }

            @Override
            public void onMemberUpdated(Member member, Member.UpdateReason updateReason) {

            }

            @Override
            public void onMemberDeleted(Member member) {

            }

            @Override
            public void onTypingStarted(Channel channel, Member member) {

            }

            @Override
            public void onTypingEnded(Channel channel, Member member) {

            }

            @Override
            public void onSynchronizationChanged(Channel channel) {

            }
        });
    }


    /**
     * Low 64 bits of a random UUID as a signed decimal, so the result can be negative.
     */
    static String getRandomId() {
        return Long.toString(UUID.randomUUID().getLeastSignificantBits());
    }

    public void saveAccessToken(String token) {
        mPrefrenceManager.setAccessToken(token);
    }

    public String retrieveAccessToken() {
        return mPrefrenceManager.getAccessToken();
    }

    /**
     * Comma-joined display names of all members except the active user. Empty when there are no
     * members or only the active user.
     */
    public String getChannelName(Channel channel) {
        StringBuilder identity = new StringBuilder();
        if (channel.getMembers() != null) {
            List<Member> membersList = channel.getMembers().getMembersList();
            if (membersList.size() > 0) {
                for (Member member :
                        membersList) {
                    if (getActiveUser() == null || !getActiveUser().getName().equalsIgnoreCase(getUserName(member.getIdentity()))) {
                        if (!identity.toString().isEmpty()) {
                            identity.append(",");
                        }
                        identity.append(getUserName(member.getIdentity()));
                    }
                }
            }
        }
        return identity.toString();
    }

    /**
     * A one-element array is used because the anonymous callbacks can only capture effectively
     * final locals. Counts are added as they arrive, so the value read right after return may not
     * include them yet.
     */
    public Long[] getTotalUnreadCount() {
        final Long[] totalUnreadCount = {0L};
        if (mChatClient != null && mChatClient.getChannels() != null) {
            List<Channel> subscribedChannels = mChatClient.getChannels().getSubscribedChannels();
            for (int i = subscribedChannels.size() - 1; i >= 0; i--) {
                subscribedChannels.get(i).getUnconsumedMessagesCount(new CallbackListener<Long>() {
                    @Override
                    public void onSuccess(Long aLong) {
                        // Failed lookups add nothing to the total.
                        totalUnreadCount[0] = totalUnreadCount[0] + aLong;
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        super.onError(errorInfo);

                    }
                });
            }
        }

        return totalUnreadCount;
    }
}
