package com.syrabex.gorillatracks.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.jalviren.chat.model.Channels;
import com.syrabex.gorillatracks.services.rules.DateFormatter;

import java.util.List;

/**
 * Lists channels from the list it is given, held by reference and not copied.
 */
public class UserListingAdapter extends RecyclerView.Adapter<UserListingAdapter.ViewHolder> implements View.OnClickListener {

    private List<Channels> mChannels;
    private ChannelObserver mChannelObserver;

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
            mUnreadCount = (TextView)view.findViewById(R.id.unread_count);
        }
    }

    public UserListingAdapter(List<Channels> channels, ChannelObserver observer) {
        mChannels = channels;
        mChannelObserver = observer;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_user_list_view, parent, false);
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channels channels = mChannels.get(position);
        holder.mChannelName.setText(channels.getDialogName());
        // A channel may have no last message; the text and time then keep what the layout or the
        // recycled row already holds.
        if (channels.getLastMessage() != null) {
            holder.mLastMessage.setText(channels.getLastMessage().getText());
        }

        // The unread badge is set only for counts above zero.
        if(channels.getUnreadCount() >0) {
            holder.mUnreadCount.setText(String.valueOf(channels.getUnreadCount()));
            holder.mUnreadCount.setVisibility(View.VISIBLE);
        }

        if (channels.getLastMessage() != null) {
            holder.mTime.setText(DateFormatter.getFormattedDate(channels.getLastMessage().getCreatedAt()));
        }
    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    @Override
    public void onClick(View v) {
        // Hands over the whole list; the observer finds the row from the clicked view's position.
        mChannelObserver.onChannelSelected(v, mChannels);
    }


    public interface ChannelObserver {
        void onChannelSelected(View v, List<Channels> mChannels);
    }
}
