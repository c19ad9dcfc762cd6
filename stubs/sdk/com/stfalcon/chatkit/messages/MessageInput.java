// Stand-in for ChatKit (com.github.stfalcon:chatkit): MessageInput, a text field with a send
// button that hands the typed text to its InputListener.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The attributes are passed only to LinearLayout. ChatKit's MessageInput styles its input field,
 * send button and attachment button from them, but nothing here reads them.
 */
public class MessageInput extends LinearLayout {
    private EditText mInput;
    private Button mSendButton;
    private InputListener mInputListener;

    public MessageInput(Context context) {
        super(context);
        init(context);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        mInput = new EditText(context);
        addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mSendButton = new Button(context);
        mSendButton.setText("Send");
        addView(mSendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener decides what to send; true means the text was taken and is cleared.
                if (mInputListener != null && mInputListener.onSubmit(mInput.getText())) {
                    mInput.setText("");
                }
            }
        });
    }

    public void setInputListener(InputListener inputListener) {
        mInputListener = inputListener;
    }

    public EditText getInputEditText() {
        return mInput;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mInput.setEnabled(enabled);
        mSendButton.setEnabled(enabled);
    }

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }
}
