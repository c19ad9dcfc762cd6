// Stand-in for ChatKit (com.github.stfalcon:chatkit): MessagesList, a RecyclerView that shows a
// MessagesListAdapter with the newest message at the bottom.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.IMessage;

public class MessagesList extends RecyclerView {

    public MessagesList(Context context) {
        super(context);
    }

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <MESSAGE extends IMessage> void setAdapter(MessagesListAdapter<MESSAGE> adapter) {
        // The adapter keeps the newest message at position 0, so the layout is reversed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        setLayoutManager(layoutManager);
        adapter.setLayoutManager(layoutManager);
        super.setAdapter(adapter);
    }
}
