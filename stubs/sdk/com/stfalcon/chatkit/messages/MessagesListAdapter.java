// Stand-in for ChatKit (com.github.stfalcon:chatkit): MessagesListAdapter, rows of message texts,
// the user's own on the right and the others' on the left, newest at position 0; a long press
// selects rows when selection mode is on.
package com.stfalcon.chatkit.messages;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each row is a plain text view with no bubble, avatar, time or date header. ChatKit's adapter
 * adds a date header between messages from different days, and addToStart and addToEnd here never
 * do.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MessagesListAdapter.ViewHolder> {
    private final String mSenderId;
    private final List<MESSAGE> mItems = new ArrayList<>();
    private final Set<String> mSelectedIds = new HashSet<>();
    private SelectionListener mSelectionListener;
    private LinearLayoutManager mLayoutManager;

    /** Rows show texts only, so the image loader is not needed. */
    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        mSenderId = senderId;
    }

    void setLayoutManager(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    public void enableSelectionMode(SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    /** Adds a newer message at the start (the bottom of the list). */
    public void addToStart(MESSAGE message, boolean scroll) {
        mItems.add(0, message);
        notifyItemInserted(0);
        if (scroll && mLayoutManager != null) {
            mLayoutManager.scrollToPosition(0);
        }
    }

    /** Adds older messages at the end; reverse turns an oldest-first list around. */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse) {
            Collections.reverse(older);
        }
        int start = mItems.size();
        mItems.addAll(older);
        notifyItemRangeInserted(start, older.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setPadding(24, 12, 24, 12);
        return new ViewHolder(text);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final MESSAGE message = mItems.get(position);
        boolean outgoing = message.getUser() != null && mSenderId != null
                && mSenderId.equals(message.getUser().getId());
        holder.text.setText(message.getText());
        holder.text.setGravity(outgoing ? Gravity.END : Gravity.START);
        holder.text.setTextColor(outgoing ? Color.rgb(0x0D, 0x47, 0xA1) : Color.rgb(0x21, 0x21, 0x21));
        holder.text.setBackgroundColor(mSelectedIds.contains(message.getId()) ? Color.rgb(0xFF, 0xE0, 0xB2) : Color.TRANSPARENT);
        // Here each long press toggles one row. In ChatKit, a long press starts selection and
        // later single taps toggle rows, which this stub does not handle.
        holder.text.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mSelectionListener == null) {
                    return false;
                }
                if (!mSelectedIds.remove(message.getId())) {
                    mSelectedIds.add(message.getId());
                }
                notifyItemChanged(holder.getAdapterPosition());
                mSelectionListener.onSelectionChanged(mSelectedIds.size());
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }
}
