/*
 * Shows chat users in a RecyclerView and narrows them by a case-insensitive name match. The
 * constructor copies the given users into a display list and keeps the original list for
 * filtering. filter rebuilds the display list from that original and refreshes the view. A row
 * click passes the clicked view and the current display list to the observer, which maps the row's
 * position back to a user.
 */
package com.syrabex.gorillatracks.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.jalviren.chat.model.ChatUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Display list read by getItemCount and onBindViewHolder; filter rebuilds it, so positions
     * follow the filtered order, not the full list.
     */
    private List<ChatUser> mSearchList = new ArrayList<ChatUser>();
    private RecyclerViewOnClick mRecyclerViewOnClick;
    /**
     * Unfiltered source list; null when the constructor got null, in which case filter always
     * leaves the display list empty.
     */
    private  List<ChatUser> mChatUsers;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mChannelName;
        TextView mLastMessage;
        TextView mTime;
        TextView mUnreadCount;

        public ViewHolder(View view) {
            super(view);
            mChannelName = (TextView) view.findViewById(R.id.channel_name);
            mLastMessage = (TextView) view.findViewById(R.id.last_msg);
            mTime = (TextView) view.findViewById(R.id.msg_time);
            mUnreadCount = (TextView) view.findViewById(R.id.unread_count);
        }
    }

    public interface RecyclerViewOnClick {
        void onClick(View v, List<ChatUser> mChannels);
    }

    public SearchAdapter(ArrayList<ChatUser> channels, RecyclerViewOnClick observer) {
        if (channels != null) {
            for (ChatUser user : channels) {
                mSearchList.add(user);
            }
        }
        mChatUsers = channels;
        mRecyclerViewOnClick = observer;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_view, parent, false);
        // The adapter itself is the one listener for every row, so it never knows a position; the
        // observer derives it from the view.
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatUser channels = mSearchList.get(position);
        // Only the name is bound; the other text views keep their inflated content.
        holder.mChannelName.setText(channels.getName());

    }

    @Override
    public int getItemCount() {
        return mSearchList.size();
    }

    @Override
    public void onClick(View v) {
        mRecyclerViewOnClick.onClick(v, mSearchList);
    }


    // Filters the users by name, ignoring case
    public void filter(String charText) {
        // Both sides are lowercased with the default locale, e.g. query "Jo" becomes "jo" and
        // matches "John" and "Majors".
        charText = charText.toLowerCase(Locale.getDefault());
        mSearchList.clear();
        // An empty query restores every user in the original order.
        if (charText.length() == 0 && mChatUsers != null) {
            mSearchList.addAll(mChatUsers);
        } else {
            if (mChatUsers != null) {
                for (ChatUser verifiedUsers : mChatUsers) {
                    if (verifiedUsers.getName().toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        mSearchList.add(verifiedUsers);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }
}
