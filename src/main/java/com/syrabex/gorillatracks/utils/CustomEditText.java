/*
 * Keeps an edit field's text to printable ASCII: both a text watcher and a focus listener pass the
 * current text to validateString. When it finds characters outside space through tilde, it shows a
 * warning dialog listing them and replaces the text with only the printable characters, leaving
 * the cursor at the end. The mIsPopupActive flag blocks further checks from the moment the dialog
 * is shown until its OK callback resets it. Nothing is checked while RulesHolder reports the
 * MEXICO cycle type.
 */
package com.syrabex.gorillatracks.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

public class CustomEditText extends AppCompatEditText {

    /**
     * True between showing the invalid-character dialog and its OK callback; while set,
     * validateString returns at once.
     */
    private boolean mIsPopupActive = false;

    public CustomEditText(Context context) {
        super(context);

        // mTextWatcher and mOnFocusChangeListener are field initializers, which run after super()
        // returns and before this body, so both are non-null here.
        super.addTextChangedListener(mTextWatcher);
        super.setOnFocusChangeListener(mOnFocusChangeListener);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        super.addTextChangedListener(mTextWatcher);
        super.setOnFocusChangeListener(mOnFocusChangeListener);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        super.addTextChangedListener(mTextWatcher);
        super.setOnFocusChangeListener(mOnFocusChangeListener);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every edit, including the clearText and setText calls made by
            // validateString itself; those nested calls return early because the flag is already
            // set.
            validateString(editable.toString());
            if (isFocused())
                requestViewFocus();
        }
    };

    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            TextView editText = (TextView) view;

            // Validation runs both when focus is gained and when it is lost; empty text has
            // nothing to check.
            if (editText == null || editText.getText() == null || editText.getText().length() == 0)
                return;

            validateString(editText.getText().toString());
        }
    };

    /**
     * Character 10 (line feed) is spelled out so it is readable in the dialog's list; any other
     * character is shown as itself.
     */
    private static String getPrintableStringValue(char value) {
        if (value == 10) {
            return "New Line";
        }

        return String.valueOf(value);
    }


    private void clearText() {
        super.getText().clear();
    }

    /**
     * A String argument resolves to this overload, which also moves the cursor to the end of the
     * new text.
     */
    private void setText(String charSequence) {
        super.setText(charSequence);
        super.setSelection(charSequence.length());
    }

    private void setViewEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
    }

    private void requestViewFocus() {
        super.requestFocus();
    }

    private void validateString(final String source) {
        if (RulesHolder.getInstance().getCycleType() == CycleRule.MEXICO) {
            return;
        }

        if (mIsPopupActive)
            return;

        // Comma-separated list of distinct rejected characters, in the order they are first seen.
        String forbbidenSymbols = "";

        String windows1251String = "";

        // Example: "aé\nb" keeps "ab" and lists "é,New Line"; the first rejected character goes in
        // without a comma, and later ones are added only if not already listed.
        for (int i = 0; i < source.length(); i++) {
            if (isAsciiPrintable(source.charAt(i)))
                windows1251String += getPrintableStringValue(source.charAt(i));
            else if ("".equals(forbbidenSymbols)) {
                forbbidenSymbols += getPrintableStringValue(source.charAt(i));
                continue;
            } else if (!forbbidenSymbols.contains(getPrintableStringValue(source.charAt(i))))
                forbbidenSymbols += "," + getPrintableStringValue(source.charAt(i));
        }

        if (!"".equals(forbbidenSymbols) && !mIsPopupActive) {

            DialogHelper.showInvalideCharacterAlert(
                    getContext(),
                    getContext().getString(R.string.warning),
                    String.format(getContext().getString(R.string.dialog_message_ascii_validation), forbbidenSymbols),
                    mOnOkClick);

            // The flag is set before clearText and setText, so the watcher calls they trigger
            // cannot open a second dialog.
            mIsPopupActive = true;
            clearText();
            setText(windows1251String);
        }
    }

    /**
     * True for codes 32 (space) through 126 (tilde); tabs, line breaks and every non-ASCII
     * character fail.
     */
    private static boolean isAsciiPrintable(char ch) {
        return ch >= 32 && ch < 127;
    }

    /**
     * Passed to the dialog as its OK action; turns validation back on for later edits.
     */
    private Runnable mOnOkClick = new Runnable() {
        @Override
        public void run() {
            mIsPopupActive = false;
        }
    };
}
