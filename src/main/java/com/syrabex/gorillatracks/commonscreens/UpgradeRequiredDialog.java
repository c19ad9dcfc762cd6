/*
 * Shows a centered dialog, built from a fixed layout, telling the user that an upgrade is
 * required. Its one button only dismisses it. Unlike the progress dialog, it can also be closed
 * with the back button or by tapping outside. When shown, it asks a hosting progress-holder
 * activity to hide its progress indicator, so that indicator does not remain visible behind the
 * dialog.
 */
package com.syrabex.gorillatracks.commonscreens;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.BaseProgressContentFragmentHolderActivity;
import com.syrabex.gorillatracks.ContentFragmentHolder;

public class UpgradeRequiredDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_upgrade_requried,
                null, false);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();

        // Despite its id, this button just closes the dialog; no navigation or login happens here.
        dialogView.findViewById(R.id.btn_login).setOnClickListener((v) -> {
            dialog.dismiss();
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FragmentActivity activity = getActivity();
                if (activity instanceof BaseProgressContentFragmentHolderActivity) {
                    ((ContentFragmentHolder) activity).hideProgress();
                }
            }
        });

        return dialog;
    }
}
