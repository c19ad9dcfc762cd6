/*
 * Shows a progress dialog with a title, a message, a percentage label, a determinate bar and a
 * cancel button. Callers set the title, message and cancel listener before the dialog is built.
 * onCreateDialog copies those values, or the ones saved in the instance state, into the inflated
 * layout. setProgressPercentage then writes new values straight into the views of the live dialog.
 * Once the dialog is shown, it asks a hosting progress-holder activity to hide its own progress
 * indicator.
 */
package com.syrabex.gorillatracks.commonscreens;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.N;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.BaseProgressContentFragmentHolderActivity;
import com.syrabex.gorillatracks.ContentFragmentHolder;

public class UpdateProgressDialog extends DialogFragment {
    private String mTitle;
    private String mMessage;
    /**
     * Only onCreateDialog reads this field and setProgressPercentage never writes it, so a newly
     * built dialog always starts at "0%" with the bar at 0.
     */
    private Integer mProgressPercentage = 0;
    private OnCancelListener onCancelListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // After recreation, the fields are refilled from the bundle that onSaveInstanceState
        // wrote. On first creation, they keep whatever the setters stored.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("title");
            mMessage = savedInstanceState.getString("message");
        }


        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress,
                null, false);

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = (TextView) dialogView.findViewById(com.pt.sdk.R.id.message);
        TextView progressPrecentage = (TextView) dialogView.findViewById(R.id.progress_percentage_text);
        ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_percentage);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();

        // The listener runs before dismiss, so the caller's cancel logic runs while the dialog is
        // still showing. With no listener set, the button only closes the dialog.
        dialogView.findViewById(R.id.cancel_button).setOnClickListener((v) -> {
            if (onCancelListener != null) {
                onCancelListener.onCancel();
            }
            dialog.dismiss();
        });

        dialogMessage.setText(mMessage);
        dialogTitle.setText(mTitle);
        progressPrecentage.setText(mProgressPercentage + "%");

        // The animated setProgress overload exists only from API 24 (N), so on older devices the
        // bar jumps straight to the value.
        if (SDK_INT >= N) {
            progressBar.setProgress(mProgressPercentage, true);
        } else {
            progressBar.setProgress(mProgressPercentage);
        }
        progressBar.setIndeterminate(false);


        // Both flags are off, so back presses and outside taps cannot close the dialog. That
        // leaves the cancel button as the only in-dialog way to close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Activity activity = getActivity();
                if (activity instanceof BaseProgressContentFragmentHolderActivity) {
                    ((ContentFragmentHolder) activity).hideProgress();
                }
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", mTitle);
        outState.putString("message", mMessage);
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setTitle(String title){
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    @SuppressWarnings("WeakerAccess")
    public interface OnCancelListener {
        public void onCancel();
    }

    /**
     * Looks up the label and the bar by id in the current dialog. When getDialog() is null, for
     * example before onCreateDialog has run, the value is dropped rather than stored. For example,
     * 42 sets the label to "42%" and the bar to 42.
     */
    public void setProgressPercentage(Integer progress) {
        if (getDialog() != null) {
            TextView progressPercentage = (TextView) getDialog().findViewById(R.id.progress_percentage_text);
            progressPercentage.setText(progress + "%");


            if (SDK_INT >= N) {
                ((ProgressBar) getDialog().findViewById(R.id.progress_percentage)).setProgress(progress, true);
            } else {
                ((ProgressBar) getDialog().findViewById(R.id.progress_percentage)).setProgress(progress);
            }
        }
    }
}
