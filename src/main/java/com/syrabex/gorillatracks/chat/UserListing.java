/*
 * Lists the user's chat channels and opens a chosen one in the chat details screen. On view
 * creation it builds a chat client from the stored access token, or first fetches a token from the
 * chat service when none is stored. ChatClientListener callbacks request the user list after
 * synchronization or fall back to fetching a token when client creation fails. The CallBack passed
 * at creation builds the list and hides progress when the user fetch completes. The floating
 * button opens SearchUserFragment for a new conversation, and the side menu is disabled while this
 * screen is started.
 */
package com.syrabex.gorillatracks.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalviren.chat.Utilities.ChatManager;
import com.jalviren.chat.model.Channels;
import com.jalviren.chat.model.ChatToken;
import com.jalviren.chat.observer.CallBack;
import com.jalviren.chat.observer.ChatClientListener;
import com.syrabex.gorillatrack.model.network.ChatTokenRequest;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;

import java.util.List;

public class UserListing extends ContentFragment implements UserListingAdapter.ChannelObserver, ChatClientListener {

    private RecyclerView mRecyclerView;
    private UserListingAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private FloatingActionButton newConversation;
    /**
     * mView is kept because initChannelView runs later from a callback and looks up the
     * RecyclerView through it.
     */
    private View mView, mProgress;

    public static UserListing create() {
        UserListing fragment = new UserListing();
        return fragment;
    }

    /**
     * @return the ID of the string resource containing the title
     */
    @Override
    public int getTitle() {
        return R.string.Channels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_user_listing, container, false);
        newConversation = (FloatingActionButton) mView.findViewById(R.id.fab);
        mProgress = mView.findViewById(R.id.lyt_progress);
        newConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFragmentWithStacking(new SearchUserFragment());
            }
        });
        initializeChannels();
        return mView;
    }

    /**
     * The adapter reads ChatManager's channel list at this moment, so this runs only after the
     * user fetch completes rather than in onCreateView.
     */
    private void initChannelView() {
        mRecyclerView = mView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new UserListingAdapter(ChatManager.getInstance().getChannelList(), this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void initializeChannels() {
        // A null token means none is stored, so one is fetched from the chat service first.
        String accessToken = ChatManager.getInstance().retrieveAccessToken();
        if (accessToken != null) {
            showProgress(getString(R.string.fetching_conversations_message));
            ChatManager.getInstance().createChatClient(accessToken, new CallBack() {
                @Override
                public void onUserFetchCompleted() {
                    initChannelView();
                    hideProgress();
                }
            }, this);
        } else {
            fetchChatToken();
        }
    }

    @Override
    public void onChannelSelected(View v, List<Channels> mChannels) {
        // The tapped row's adapter position is used as the index into the channel list handed over
        // by the adapter.
        int itemPosition = mRecyclerView.getChildAdapterPosition(v);
        ChatManager.getInstance().setCurrentChannelSid(mChannels.get(itemPosition).getId());
        startFragmentWithStacking(ChatDetailsFragment.createInstance(1));
    }


    @Override
    public boolean onBackPress(boolean animate) {
        // Back always goes to the dashboard instead of popping the back stack, and true marks it
        // handled.
        startFragment(DrivingFragment.getDashboard());
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Re-enables the side menu that onStart turned off, so it is back once this screen stops.
        setMenuEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        setMenuEnabled(false);
    }
    // Chat Callbacks

    @Override
    public void onSynchronisationCompleted() {
        ChatManager.getInstance().getUserList();
    }

    @Override
    public void onClientCreationFailed() {
        // A failed client creation falls back to fetching a fresh token, which then creates the
        // client again.
        fetchChatToken();
    }

    private void fetchChatToken() {
        showProgress("Initializing Chat...");
        ChatTokenRequest request = new ChatTokenRequest("Android");
        NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getChatService().getAccessToken(request), new ApiCallback<ChatToken>() {
            @Override
            public void onSuccess(ChatToken chatToken) {
                Log.i("Chat", "Access token retrieved");
                // The token is stored in ChatManager before the client is created with it.
                ChatManager.getInstance().setChatToken(chatToken);
                ChatManager.getInstance().createChatClient(chatToken.getmChatToken(), new CallBack() {
                    @Override
                    public void onUserFetchCompleted() {
                        initChannelView();
                        hideProgress();
                    }
                }, UserListing.this);
                // The token progress is replaced by the fetching message, which
                // onUserFetchCompleted hides once the list is built.
                hideProgress();
                showProgress(R.string.fetching_conversations_message);
            }

            @Override
            public void onFailure(ApiError apiError) {
                Log.i("Chat", "Failed to retrieve access token");
                // On failure only progress is hidden; no client is created and the channel list is
                // never built.
                hideProgress();
            }
        });
    }
}
