/*
 * Non-cancelable prompt with three choices: go on duty, go off duty or cancel. Each choice reports
 * to the optional callback and then closes the dialog.
 */
package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.app.fleetlocate.R;

public class BreakStateSelectionDialog extends DialogFragment {

    private Callback mCallback;

    public void setListener(Callback callback){
        this.mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_break_select_status, null, false);
        // Adds keep-screen-on to the host activity's window, not to the dialog's. Nothing here
        // clears the flag, so it remains after the dialog closes.
        WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
        attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getActivity().getWindow().setAttributes(attributes);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        // Back press and outside touches are both blocked, so only the three choices can close the
        // dialog.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.tv_on_duty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss; without a callback, the button only closes the
                // dialog.
                if(mCallback != null) {
                    mCallback.onGoOnDuty();
                }
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.tv_off_duty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCallback != null) {
                    mCallback.onGoOffDuty();
                }
                dialog.dismiss();
            }

        });

        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCallback != null) {
                    mCallback.onCancel();
                }
                dialog.dismiss();
            }
        });

        return dialog;
    }

    public interface Callback{
        void onGoOnDuty();
        void onGoOffDuty();
        void onCancel();
    }

}
