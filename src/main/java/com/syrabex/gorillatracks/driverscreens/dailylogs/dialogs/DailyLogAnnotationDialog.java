/*
 * Asks for a free-text annotation on a daily log and hands it to the OnAnnotation callback once it
 * passes a length check. While the text is too short, a warning view is shown and the dialog stays
 * open. Cancel closes the dialog without calling the callback.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.utils.CustomEditText;

public class DailyLogAnnotationDialog extends DialogFragment {

    /**
     * The minimum number of characters after trimming. The check at confirm uses strict less-than,
     * so a four-character annotation is accepted.
     */
    public static final int MIN_ANNOTATION_SIZE = 4;
    private DailyLogAnnotationDialog.OnAnnotation mCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_enter_annoation_for_log, null, false);
        CustomEditText editText = view.findViewById(R.id.edit_annotation);
        View txt_bad_annotation = view.findViewById(R.id.txt_bad_annotation);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        view.findViewById(R.id.btn_confirm).setOnClickListener((final View v) -> {
            // The length is measured after trimming. For example, "  ab  " trims to 2 characters,
            // which is below 4, so the warning is shown.
            if (TextUtils.isEmpty(editText.getText()) || editText.getText().toString().trim().length()<MIN_ANNOTATION_SIZE) {
                txt_bad_annotation.setVisibility(View.VISIBLE);
            } else {
                txt_bad_annotation.setVisibility(View.GONE);
                dialog.dismiss();
                if (mCallback != null) {
                    // The callback gets the untrimmed text, so leading and trailing spaces are
                    // passed through to the caller.
                    mCallback.confirm(editText.getText().toString());
                }
            }
        });
        // Cancel only closes the dialog; the caller gets no callback and never learns that it was
        // cancelled.
        view.findViewById(R.id.btn_cancel).setOnClickListener((final View v) -> {
            dialog.dismiss();
        });

        return dialog;
    }

    public void setOnAnnotation(DailyLogAnnotationDialog.OnAnnotation callback) {
        mCallback = callback;
    }

    public interface OnAnnotation {
        void confirm(String result);
    }


}
