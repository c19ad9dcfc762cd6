/*
 * Builds a non-cancelable alert dialog that hides the layout's miles section, shows an optional
 * confirmation text and an optional location field, and passes the entered location to a listener.
 * The create factory stores the default location and both visibility flags in the fragment
 * arguments. onCreateDialog binds the views, then reads the arguments into the fields and the
 * location box, then applies visibility. Confirm calls the listener and closes the dialog only
 * when a listener is set and validation passes.
 */
package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.utils.CustomEditText;

/**
 * User confirms a signature and, optionally, enters a location.
 */
public class EldSignLocationDialog extends DialogFragment {

    public static final String TAG = "driving.dilaogs.ELD_SIGN_LOCATION_DIALOG";

    /**
     * Argument keys shared by create and setDefaultData; the two must stay in sync.
     */
    private static final String KEY_DEFAULT_LOCATION = "KEY_DEFAULT_LOCATION";
    private static final String KEY_SHOW_CONFIRMATION = "KEY_SHOW_CONFIRMATION";
    private static final String KEY_SHOW_LOCATION = "KEY_SHOW_LOCATION";

    private CustomEditText mEditLocation;
    /**
     * Stays null until setOnConfirmListener is called; while null, the confirm button does nothing
     * and the dialog stays open.
     */
    private OnConfirmListener mConfirmListener;
    private View mLocationErrorText;
    /**
     * Copied from the arguments in setDefaultData and read by setUpViews and isValid.
     */
    private boolean mShowConfirmation;
    private boolean mShowLocation;

    public interface OnConfirmListener {
        void onConfirm(String location);
    }

    /**
     * Storing values in arguments rather than fields lets the framework restore them when it
     * re-creates the fragment. A null defaultLocation leaves the location field with its layout
     * text.
     */
    public static EldSignLocationDialog create(String defaultLocation, boolean showConfirmation, boolean showLocation) {
        Bundle args = new Bundle();
        args.putString(KEY_DEFAULT_LOCATION, defaultLocation);
        args.putBoolean(KEY_SHOW_CONFIRMATION, showConfirmation);
        args.putBoolean(KEY_SHOW_LOCATION, showLocation);

        EldSignLocationDialog dialog = new EldSignLocationDialog();
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_aobrd_edit_miles, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(contentView).create();

        // Order matters: setDefaultData writes into mEditLocation, which initViews assigns, and
        // setUpViews reads the flags that setDefaultData sets.
        initViews(contentView);
        setDefaultData(getArguments());
        setUpViews(contentView);

        // With this, back presses and outside touches do not close the dialog, so only the two
        // buttons can.
        setCancelable(false);
        return dialog;
    }

    private void setUpViews(View view) {
        view.findViewById(R.id.txt_confirmation).setVisibility(mShowConfirmation ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lyt_location).setVisibility(mShowLocation ? View.VISIBLE : View.GONE);
    }

    private void setDefaultData(Bundle arguments) {
        final String location = arguments.getString(KEY_DEFAULT_LOCATION);
        mShowConfirmation = arguments.getBoolean(KEY_SHOW_CONFIRMATION);
        mShowLocation = arguments.getBoolean(KEY_SHOW_LOCATION);

        if (location != null) {
            mEditLocation.setText(location);
        }
    }

    private void initViews(View view) {
        // The miles part of the layout is always hidden here; only the location and confirmation
        // parts are used.
        view.findViewById(R.id.milesLayout).setVisibility(View.GONE);

        mEditLocation = (CustomEditText) view.findViewById(R.id.edit_location);

        final View confirmBtn  = view.findViewById(R.id.btn_confirm);
        final View cancelBtn   = view.findViewById(R.id.btn_cancel);

        mLocationErrorText = view.findViewById(R.id.txt_bad_location);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Short-circuit: without a listener, isValid is not evaluated, so the error text
                // is not updated either.
                if (mConfirmListener != null && isValid()) {
                    mConfirmListener.onConfirm(getEnteredLocation());
                    dismiss();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }


    private boolean isValid() {
        boolean isValid = true;
        // The location must be at least 5 characters only when its field is shown. For example,
        // "Main" (4) shows the error and blocks confirm, while "Dallas" (6) passes. When the field
        // is hidden, input is always valid and the error is hidden.
        if(mShowLocation && getEnteredLocation().length() < 5) {
            isValid = false;
            mLocationErrorText.setVisibility(View.VISIBLE);
        }
        else {
            mLocationErrorText.setVisibility(View.GONE);
        }

        return isValid;

    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.mConfirmListener = onConfirmListener;
    }


    private String getEnteredLocation() {
        final Editable editable = mEditLocation.getText();

        // Never returns null. Both a null and an empty Editable give "", so the length check in
        // isValid always has a string to measure.
        return (editable == null || editable.length() == 0) ? ""
                : mEditLocation.getText().toString();
    }

}
