/*
 * Lets the user pick a chat partner and then opens or creates a one-to-one channel before showing
 * the chat details screen. Typing in the search widget filters the adapter, and tapping a row
 * resolves the user, derives a channel id from it and asks ChatManager to find that channel. If
 * the channel exists, the details screen starts at once. If lookup fails, a channel with the same
 * id is created, the user is added as a member through the chat service, and the details screen
 * opens once the channel is fully synchronized. The picked user sits in a field read by these
 * callbacks, so onClick must run before them.
 */
package com.syrabex.gorillatracks.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.jalviren.chat.Utilities.ChatManager;
import com.jalviren.chat.model.ChatUser;
import com.jalviren.chat.observer.ChannelCallback;
import com.jalviren.chat.observer.ChannelObserver;
import com.jalviren.chat.observer.ChatListener;
import com.syrabex.gorillatrack.model.network.AddMemberRequest;
import com.syrabex.gorillatrack.model.network.AddMemeberResponse;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.Member;
import com.twilio.chat.Message;

import java.util.List;

public class SearchUserFragment extends ContentFragment implements SearchAdapter.RecyclerViewOnClick, ChannelCallback, ChannelObserver {


    private SearchAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SearchView mSearchWidget;
    private TextView mProgressTtitle;
    private View searchView;
    /**
     * Set in onClick and read by onChannelCreationFailed and onChannelCreated to rebuild the same
     * channel id, so it must be assigned before those callbacks arrive.
     */
    private ChatUser chatUser;
    private ChatListener callback;
    /**
     * Assigned in onAttach; used for the online check and the failure dialog.
     */
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        searchView = inflater.inflate(R.layout.fragment_search_user, container, false);
        mProgressTtitle = searchView.findViewById(R.id.txt_progress_title);
        mRecyclerView = searchView.findViewById(R.id.my_recycler_view);
        mSearchWidget = searchView.findViewById(R.id.simpleSearchView);
        // Runs before the query listener is attached, so clearing the text here never calls
        // filter.
        mSearchWidget.setQuery("", true);
        addSearchWidgetListener();
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts out showing every user ChatManager holds.
        mAdapter = new SearchAdapter(ChatManager.getInstance().getChatUsers(), this);
        mRecyclerView.setAdapter(mAdapter);
        getActivity().setTitle(getString(R.string.search_title));
        return searchView;
    }

    private void addSearchWidgetListener() {
        mSearchWidget.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mAdapter.filter(query);
                // Returning false leaves SearchView free to carry out its own default submit
                // handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering on every change keeps the list in step with each keystroke, including
                // deletions back to an empty query.
                mAdapter.filter(s);
                return false;
            }
        });

    }

    @Override
    public void onClick(View v, List<ChatUser> mChannels) {
        if (NetworkUtils.isOnline(mContext)) {
            showProgress("Creating new conversations...");
            ChatManager.getInstance().getChatUsers();
            // mChannels is the adapter's filtered list and the layout position counts visible rows
            // in that order, e.g. tapping the second row after typing a query picks the second
            // match.
            chatUser = mChannels.get(mRecyclerView.getChildLayoutPosition(v));
            String channelId = ChatManager.getInstance().createUniqueChannelId(chatUser);
            // This fragment receives the outcome as onChannelExist or onChannelCreationFailed.
            ChatManager.getInstance().findChannelWith(channelId, this);
        } else {
            DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.network_unavailabel_message));
        }
    }

    // Chat Call Backs

    @Override
    public void onChannelExist(Channel channel) {
        // An existing channel opens directly; no member request is sent and the current channel
        // sid is not set here.
        startFragment(ChatDetailsFragment.createInstance(1));
    }

    @Override
    public void onChannelCreationFailed() {
        // A failed lookup is treated as a missing channel: one is created under the same id, and
        // onChannelCreated continues the flow.
        String channelId = ChatManager.getInstance().createUniqueChannelId(chatUser);
        ChatManager.getInstance().createChannel(channelId, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public int getTitle() {
        return 0;
    }

    @Override
    public boolean onBackPress(boolean animate) {
        // Returning true marks the back press as handled after popping this screen.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
        return true;
    }

    @Override
    public void onChannelCreated(Channel channel) {
        // The new channel's sid is stored as current before the member request is sent.
        ChatManager.getInstance().setCurrentChannelSid(channel.getSid());
        String channelId = ChatManager.getInstance().createUniqueChannelId(chatUser);
        AddMemberRequest request = new AddMemberRequest();
        request.setChannelName(channelId);
        // Member id joins user id and name with an underscore, e.g. id 42 and name "Ana" give
        // "42_Ana".
        request.setUserId(chatUser.getId() + "_" + chatUser.getName());
        NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getChatService().addMember(request), new ApiCallback<AddMemeberResponse>() {
            @Override
            public void onSuccess(AddMemeberResponse verifyUserResponse) {
                // If the channel is already fully synchronized, the screen opens now; otherwise
                // the listener below waits for status ALL.
                if (channel.getSynchronizationStatus() == Channel.SynchronizationStatus.ALL) {
                    startFragment(ChatDetailsFragment.createInstance(1));
                    return;
                }
                channel.addListener(new ChannelListener() {
                    @Override
                    public void onMessageAdded(Message message) {

                    }

                    @Override
                    public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {

                    }

                    @Override
                    public void onMessageDeleted(Message message) {

                    }

                    @Override
                    public void onMemberAdded(Member member) {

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
                        if (channel.getSynchronizationStatus() == Channel.SynchronizationStatus.ALL) {
                            // Removing the listener first stops later synchronization changes from
                            // opening the details screen a second time.
                            channel.removeListener(this);
                            startFragment(ChatDetailsFragment.createInstance(1));
                        }
                    }
                });

            }

            @Override
            public void onFailure(ApiError apiError) {
                // Uses the context kept from onAttach; the member request failure only shows an
                // alert and leaves progress as it is.
                DialogHelper.showAlert(mContext, getString(R.string.error), getString(R.string.error_user_search));
            }
        });
    }
}
