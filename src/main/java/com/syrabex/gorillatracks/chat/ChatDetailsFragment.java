/*
 * Shows one chat channel as a message list with a text input, using a chat SDK for the channel and
 * a chat UI library for display. onCreateView builds the adapter with the active user's id as
 * sender, then loads the channel whose sid ChatManager holds. Once loaded, the last 200 messages
 * fill the list, the title is set, and a channel listener adds new messages to the start of the
 * list until the view is destroyed. onSubmit sends trimmed, non-empty text of at most 255
 * characters when the device is online and the channel has loaded.
 */
package com.syrabex.gorillatracks.chat;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.app.fleetlocate.R;
import com.jalviren.chat.Utilities.ChatManager;
import com.jalviren.chat.model.Author;
import com.jalviren.chat.model.Message;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;

import java.util.ArrayList;
import java.util.List;

public class ChatDetailsFragment extends ContentFragment implements MessageInput.InputListener,
        MessageInput.AttachmentsListener, MessagesListAdapter.OnLoadMoreListener, MessagesListAdapter.SelectionListener {


    // argument key for the page number.
    private static final String PAGE_KEY = "page.key";

    private int mPage;
    /**
     * Holds the channel name so onResume can set it again; null until the channel has loaded.
     */
    private String mPageHeading;
    private View mChatView;
    private MessagesList messagesList;
    private MessageInput input;
    protected ImageLoader imageLoader;
    /**
     * Sender id given to the adapter; "0" when there is no active user.
     */
    private String senderId;
    /**
     * Messages from the initial load; cleared each time a channel is retrieved.
     */
    private ArrayList<Message> chats = new ArrayList<>();

    MessagesListAdapter<Message> messagesAdapter;
    private CoordinatorLayout coordinatorLayout;


    /**
     * Null until getChannel succeeds; onSubmit refuses to send while it is null.
     */
    private Channel mChannel;

    private ChannelListener mChannelListener;

    /**
     * Compared against incoming messages to filter out other channels.
     */
    private String channelSid;

    private Activity mActivity;


    /**
     * Creates a new instance of this fragment for the given page.
     *
     * @return this fragment.
     */
    public static ChatDetailsFragment createInstance(int page) {

        Bundle args = new Bundle();
        args.putInt(PAGE_KEY, page);
        ChatDetailsFragment f = new ChatDetailsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mPage = arguments.getInt(PAGE_KEY, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The adapter uses this id to tell the user's own messages from others'.
        if (ChatManager.getInstance().getActiveUser() != null) {
            senderId = String.valueOf(ChatManager.getInstance().getActiveUser().getId());
        } else {
            senderId = "0";
        }

        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url) {
                //.. here you can use any image loader. e.g Glide, Picasso, Ion and others
            }
        };
        mChatView = inflater.inflate(R.layout.fragment_chat_details, container, false);

        coordinatorLayout = mChatView.findViewById(R.id.coordinatorLayout);
        messagesList = (MessagesList) mChatView.findViewById(R.id.messagesList);


        input = (MessageInput) mChatView.findViewById(R.id.input);
        input.setInputListener(this);

        // initChatView runs before loadMessages so the adapter exists when the asynchronous
        // channel callbacks arrive.
        initChatView();
        loadMessages();
        return mChatView;
    }


    private void loadMessages() {

        channelSid = ChatManager.getInstance().getChannelSid();
        Log.i("Chat", "sid-->" + channelSid);
        ChatManager.getInstance().getChatClient().getChannels().getChannel(channelSid, new CallbackListener<Channel>() {
            @Override
            public void onSuccess(final Channel channel) {


                mChannel = channel;
                // Clears any earlier load so a repeated retrieval does not duplicate messages.
                if (!chats.isEmpty()) {
                    chats.clear();
                }
                setTitle(ChatManager.getInstance().getChannelName(channel));
                // The listener is registered before the history loads; messages arriving meanwhile
                // go straight to the adapter's start.
                listenForIncommingMessage(channel);
                Log.i("Chat", "successfully retrieved channel");
                if (mChannel.getMessages() != null) {
                    // Fetches up to the 200 most recent messages; each is converted with its
                    // author's user id and name before being added.
                    mChannel.getMessages().getLastMessages(200, new CallbackListener<List<com.twilio.chat.Message>>() {
                        @Override
                        public void onSuccess(List<com.twilio.chat.Message> result) {
                            for (com.twilio.chat.Message m : result) {
                                Message message = new Message(
                                        m.getSid(),
                                        m.getMessageBody(),
                                        m.getDateCreatedAsDate(),
                                        new Author(ChatManager.getInstance().getUserId(m.getAuthor()), m.getAuthor(), ""));
                                chats.add(message);
                                // One consumed-index request is sent per message copied; the
                                // results are ignored.
                                channel.getMessages().setLastConsumedMessageIndexWithResult(m.getMessageIndex(), new CallbackListener<Long>() {
                                    @Override
                                    public void onSuccess(Long result) {
                                    }
                                });
                            }


                            updateView(chats);
                        }


                    });
                } else {
                    // Without a messages object the list receives the just-cleared, empty list.
                    updateView(chats);
                }


            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                // Errors go only to the base callback; the list stays empty and the title unset.
                super.onError(errorInfo);

            }


        });
    }

    /**
     * listen for new incoming messages from user.
     */
    private void listenForIncommingMessage(Channel channel) {
        mChannelListener = new ChannelListener() {
            @Override
            public void onMessageAdded(com.twilio.chat.Message message) {
                // Case-insensitive match on the channel sid drops events from other channels.
                if (message.getChannelSid().equalsIgnoreCase(channelSid)) {
                    Message newUserMessage = new Message(
                            message.getSid(),
                            message.getMessageBody(),
                            message.getDateCreatedAsDate(),
                            new Author(ChatManager.getInstance().getUserId(message.getAuthor()),
                                    message.getAuthor(), "")
                    );

                    messagesAdapter.addToStart(newUserMessage, true);
                }
            }

            @Override
            public void onMessageUpdated(com.twilio.chat.Message message, com.twilio.chat.Message.UpdateReason reason) {

            }

            @Override
            public void onMessageDeleted(com.twilio.chat.Message message) {

            }

            @Override
            public void onMemberAdded(Member member) {

            }

            @Override
            public void onMemberUpdated(Member member, Member.UpdateReason reason) {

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

        };
        channel.addListener(mChannelListener);
    }

    /**
     * update view after getting all the messages.
     */
    private void updateView(ArrayList<Message> chats) {
        // Adds the whole list at once after the load finishes, not message by message.
        messagesAdapter.addToEnd(chats, true);

    }

    // initialize chat view.
    private void initChatView() {


        // The adapter is created with the sender id and image loader set in onCreateView, so both
        // must be ready first.
        messagesAdapter = new MessagesListAdapter<Message>(senderId, imageLoader);
        messagesAdapter = new MessagesListAdapter<Message>(senderId, imageLoader);
        messagesAdapter.enableSelectionMode(this);
        messagesList.setAdapter(messagesAdapter);


    }

    @Override
    public boolean onSubmit(CharSequence input) {

        // When offline, an alert is shown and nothing is sent.
        if (NetworkUtils.isOnline(getActivity())) {
            // Input stays disabled until the send succeeds or fails, so no second submit can start
            // meanwhile.
            this.input.setEnabled(false);
            // Before the channel has loaded nothing is sent, and the text stays for another try.
            if (mChannel == null || mChannel.getMessages() == null) {
                this.input.setEnabled(true);
                return false;
            }

            String messageBody = this.input.getInputEditText().getText().toString().trim();

            final com.twilio.chat.Message.Options options = com.twilio.chat.Message.options();

            // Example: "  hello  " is sent as "hello"; a 300-character text is cut to its first
            // 255; whitespace-only text shows the error alert.
            if (!(messageBody == null || messageBody.isEmpty())) {
                if (mChannel.getMessages() != null) {
                    if (messageBody.length() > 255) {
                        options.withBody(messageBody.substring(0, 255));
                    } else {
                        options.withBody(messageBody);
                    }
                }

            } else {
                DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.chat_send_error));
                this.input.setEnabled(true);
                return false;
            }

            // The field is cleared before the send result is known.
            this.input.getInputEditText().setText("");
            mChannel.getMessages().sendMessage(options, new CallbackListener<com.twilio.chat.Message>() {
                @Override
                public void onSuccess(com.twilio.chat.Message result) {

                    ChatDetailsFragment.this.input.setEnabled(true);
                    // After a successful send, the sent message's index is marked consumed.
                    mChannel.getMessages().setLastConsumedMessageIndexWithResult(result.getMessageIndex(), new CallbackListener<Long>() {
                        @Override
                        public void onSuccess(Long result) {
                        }
                    });

                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    ChatDetailsFragment.this.input.setEnabled(true);
                }


            });


        } else {
            DialogHelper.showAlert(getActivity(), getString(R.string.error),
                    getString(R.string.network_unavailabel_message));
        }
        // Every path returns false; the field is cleared directly above instead.
        return false;
    }

    @Override
    public void onAddAttachments() {
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        Log.i("Chat", "sid-->" + channelSid);
    }

    @Override
    public int getTitle() {
        return 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;


    }

    /**
     * Depends on onAttach having set mActivity; the heading is kept for onResume.
     */
    private void setTitle(String title) {
        mPageHeading = title;
        mActivity.setTitle(title);
    }


    @Override
    public void onResume() {
        // Before the channel loads this sets a null title.
        setTitle(mPageHeading);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Removes the listener so later messages no longer reach this fragment's adapter.
        if (mChannel != null && mChannelListener != null) {
            mChannel.removeListener(mChannelListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onSelectionChanged(int count) {

    }


    @Override
    public boolean onBackPress(boolean byButton) {
        // Back pops the back stack immediately and always consumes the press.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
        return true;
    }

}
