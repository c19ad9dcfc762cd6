/*
 * Dialog for editing a distance and a location, pre-filled from the values given to create.
 * Confirm checks that the location has at least five characters and shows an error line if it does
 * not. On success it hands the parsed miles and the location to the registered listener, then
 * closes. Cancel closes without calling anything. The dialog cannot be closed by back press or an
 * outside touch, so one of the two buttons must end it.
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

public class AobrdEditMilesDialog extends DialogFragment {

    public static final String TAG = "driving.dilaogs.AOBRD_EDIT_MILES_DIALOG";

    /**
     * Argument keys; keeping the defaults in the fragment arguments lets them survive when the
     * framework recreates the fragment.
     */
    private static final String KEY_DEFAULT_DISTANCE = "KEY_DEFAULT_DISTANCE";
    private static final String KEY_DEFAULT_LOCATION = "KEY_DEFAULT_LOCATION";

    private CustomEditText mEditMiles;
    private CustomEditText mEditLocation;
    private View mLocationErrorText;
    private View mConfirmBtn;
    private View mCancelBtn;

    private double mDefaultDistance;
    private String mDefaultLocation;

    private OnConfirmListener mConfirmListener;

    public static AobrdEditMilesDialog create(double distance, String location) {
        Bundle b = new Bundle();
        b.putDouble(KEY_DEFAULT_DISTANCE, distance);
        b.putString(KEY_DEFAULT_LOCATION, location);
        AobrdEditMilesDialog milesDialog = new AobrdEditMilesDialog();
        milesDialog.setArguments(b);
        return milesDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_aobrd_edit_miles, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();

        // Views must be found before setDefaultData runs, because it writes into the edit fields.
        setUpViews(view);

        setDefaultData(getArguments());

        setCancelable(false);
        return dialog;
    }

    private void setDefaultData(Bundle arguments) {
        mDefaultDistance = arguments.getDouble(KEY_DEFAULT_DISTANCE);
        mDefaultLocation = arguments.getString(KEY_DEFAULT_LOCATION);

        if(mDefaultLocation != null) {
            mEditLocation.setText(mDefaultLocation);
        }
        // A distance of 0 or less leaves the miles field empty; 12.5 shows as "12.5".
        if(mDefaultDistance > 0) {
            mEditMiles.setText(String.valueOf(mDefaultDistance));
        }
    }

    private void setUpViews(View view) {
        mEditMiles = (CustomEditText) view.findViewById(R.id.edit_miles);
        mEditLocation = (CustomEditText)view.findViewById(R.id.edit_location);
        mConfirmBtn = view.findViewById(R.id.btn_confirm);
        mCancelBtn = view.findViewById(R.id.btn_cancel);
        mLocationErrorText = view.findViewById(R.id.txt_bad_location);
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set the click does nothing: isValid is not evaluated, so no
                // error is shown and the dialog stays open.
                if(mConfirmListener != null && isValid()) {
                    mConfirmListener.onConfirm(getEnteredMiles(), getEnteredLocation());
                    AobrdEditMilesDialog.this.dismiss();
                }
            }
        });
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AobrdEditMilesDialog.this.dismiss();
            }
        });
    }

    private boolean isValid() {
        // Length is counted without trimming, so five spaces pass the check.
        if(getEnteredLocation().length() < 5) {
            mLocationErrorText.setVisibility(View.VISIBLE);
            return false;
        } else {
            mLocationErrorText.setVisibility(View.GONE);
            return true;
        }
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        mConfirmListener = onConfirmListener;
    }

    private String getEnteredLocation() {
        if(mEditLocation.getText() == null || mEditLocation.getText().length() == 0) {
            return "";
        }
        return mEditLocation.getText().toString();
    }

    private double getEnteredMiles() {
        // An empty field yields -1, and so does text that Double.parseDouble cannot read.
        if(mEditMiles.getText() == null || mEditMiles.getText().length() == 0) {
            return -1;
        }
        try {
            return Double.parseDouble(mEditMiles.getText().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public interface OnConfirmListener {
        /**
         * miles is -1 when the field was empty or not a number; location has at least five
         * characters.
         */
        void onConfirm(double miles, String location);
    }



}
