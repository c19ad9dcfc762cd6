/*
 * Hosts two tabs, alerts and messages, and swaps the matching child fragment into a content frame
 * below them, or shows an error text in its place. The starting tab comes from a page number in
 * the arguments, and tabs are told apart by the tag string set when they are added. Selecting
 * alerts loads rule info into an AlertsFragment. Selecting messages needs a network connection and
 * asks the chat service whether chat is enabled before showing the user listing. mSelectedTab
 * records the last tab shown and is read when the tabs are built.
 */
package com.syrabex.gorillatracks.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.app.fleetlocate.R;
import com.google.android.material.tabs.TabLayout;
import com.jalviren.chat.Utilities.ChatManager;
import com.syrabex.gorillatrack.model.network.ChatServiceStatus;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.driving.AlertsFragment;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.sql.SQLException;

public class TabsListingFragment extends ContentFragment {


    private TabLayout mTabLayout;
    private TextView mErrorTxt;

    private FrameLayout mContentLayout;
    private View mChatListView;
    /**
     * Argument key for the starting page: 0 selects alerts and 1 selects messages when the tabs
     * are added.
     */
    private static final String KEY_PAGE = "com.app.fleetlocate.KEY_PAGE";
    private int mSelectedTab;

    public static TabsListingFragment createInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(KEY_PAGE, page);
        TabsListingFragment fragment = new TabsListingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key falls back to 0, and with no arguments the field keeps its default 0,
            // so alerts is the start in both cases.
            mSelectedTab = args.getInt(KEY_PAGE, 0);
        }
    }

    @Override
    public int getTitle() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mChatListView = inflater.inflate(R.layout.activity_user_listing, container, false);
        mErrorTxt = mChatListView.findViewById(R.id.error_txt);
        mTabLayout = mChatListView.findViewById(R.id.tabs);
        mContentLayout = mChatListView.findViewById(R.id.tabcontent);
        mTabLayout.setTabTextColors(getResources().getColor(R.color.main_grey_primary), getResources().getColor(R.color.main_orange));
        mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.main_orange));
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // The tag is compared case-insensitively with the same string resources
                // setDefaultTab uses as tags, so changing one side breaks the match and the tab
                // does nothing.
                if (tab.getTag().toString().equalsIgnoreCase(getString(R.string.alerts_title))) {
                    setSelectedTab(0);
                    try {
                        if (mContentLayout.getVisibility() == View.GONE) {
                            mContentLayout.setVisibility(View.VISIBLE);
                        }
                        mErrorTxt.setVisibility(View.GONE);
                        // getAllInfo can throw SQLException; then the error text with the
                        // exception message replaces the content frame.
                        switchFragment(AlertsFragment.create(RulesHolder.getInstance().getAllInfo()), getActivity());
                    } catch (SQLException e) {
                        e.printStackTrace();
                        mErrorTxt.setVisibility(View.VISIBLE);
                        mContentLayout.setVisibility(View.GONE);
                        mErrorTxt.setText(e.getLocalizedMessage());
                    }
                } else if (tab.getTag().toString().equalsIgnoreCase(getString(R.string.messages_title))) {
                    if (NetworkUtils.isOnline(getActivity())) {
                        showProgress();
                        // Users are fetched only when ChatManager holds none; this runs alongside
                        // the status request below, not after it.
                        if (ChatManager.getInstance().getChatUsers().size() == 0) {
                            ChatHelper.getChatUsersList(getContext());
                        }

                        NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getChatService().isChatServiceEnabled(), new ApiCallback<ChatServiceStatus>() {
                            @Override
                            public void onSuccess(ChatServiceStatus chatServiceStatus) {
                                hideProgress();
                                // The messages tab is recorded only after a successful status
                                // reply; on failure mSelectedTab keeps its earlier value.
                                setSelectedTab(1);
                                // The status arrives as a string and is parsed to an int; 255
                                // shows the reply's value text in place of the listing, any other
                                // number shows the listing.
                                if (Integer.parseInt(chatServiceStatus.getStatus()) == 255) {
                                    mErrorTxt.setVisibility(View.VISIBLE);
                                    mContentLayout.setVisibility(View.GONE);
                                    mErrorTxt.setText(chatServiceStatus.getValue());
                                } else {
                                    if (mContentLayout.getVisibility() == View.GONE) {
                                        mContentLayout.setVisibility(View.VISIBLE);
                                    }
                                    mErrorTxt.setVisibility(View.GONE);
                                    switchFragment(UserListing.create(), getActivity());
                                }
                                Log.i("Chat", "Chat Service is -" + chatServiceStatus.getValue());
                            }

                            @Override
                            public void onFailure(ApiError apiError) {
                                // On failure only the progress is hidden; the frame and error text
                                // keep whatever the previous tab left.
                                hideProgress();
                            }
                        });
                    } else {
                        // Offline, no request is sent and the network message replaces the
                        // content.
                        mErrorTxt.setVisibility(View.VISIBLE);
                        mContentLayout.setVisibility(View.GONE);
                        mErrorTxt.setText(getString(R.string.network_unavailabel_message));
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Adding the selected tab fires onTabSelected, so this must come after the listener
        // is set.
        setDefaultTab(mSelectedTab);
        return mChatListView;
    }

    private void setDefaultTab(int page) {

        TabLayout.Tab tab = mTabLayout.newTab();
        tab.setText(getString(R.string.alerts_title));
        tab.setTag(getString(R.string.alerts_title));
        // The second argument selects the tab as it is added, which fires onTabSelected; page 0
        // selects this tab and page 1 the messages tab below.
        mTabLayout.addTab(tab, page == 0);
        TabLayout.Tab messagesTab = mTabLayout.newTab();
        messagesTab.setText(getString(R.string.messages_title));
        messagesTab.setTag(getString(R.string.messages_title));
        mTabLayout.addTab(messagesTab, page == 1);
    }

    /**
     * The child fragment manager nests the tab content inside this fragment's frame, and replace
     * drops the previous tab's fragment; with a null activity nothing happens.
     */
    private void switchFragment(ContentFragment fragment, FragmentActivity context) {
        if (context != null) {
            context.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.tabcontent, fragment);
            fragmentTransaction.commit();
        }
    }

    public void setSelectedTab(int selectedTab) {
        mSelectedTab = selectedTab;
    }
}
