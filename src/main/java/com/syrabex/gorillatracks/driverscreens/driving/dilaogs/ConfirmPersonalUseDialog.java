/*
 * Collects a location and remarks for a new daily-log entry and lets the driver mark it as
 * personal conveyance or oil field waiting through two checkboxes. On Confirm, if the trimmed
 * location is long enough, it asks the RulesHolder singleton to add the entry. It passes which
 * modifier is active and whether the location text was edited. The two factories differ only in
 * the prolong flag, which pre-checks personal use. The arguments must hold a location, or creating
 * the dialog throws.
 */
package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CustomEditText;

public class ConfirmPersonalUseDialog extends DialogFragment {

    private static final String KEY_LOCATION = "location";
    private static final String KEY_PROLONG_USE = "prolong_use";
    /**
     * Static, so every instance sees the value set by whichever factory ran last. It is also stored
     * in the arguments bundle and reloaded from there when the dialog is created.
     */
    private static boolean mProlongUse = false;

    private CustomEditText mEtLocation;
    private CustomEditText mEtRemarks;
    private View mLocationErrorTextView;

    private String mLocation;
    private CheckBox mChkPersonalUse;
    private CheckBox mChkOilFieldWaiting;
    /**
     * Kept in step with the checkboxes by their listeners and read only on Confirm; it is NONE
     * when neither box is checked.
     */
    private DriverStateModifier mDriverStateModifier = DriverStateModifier.NONE;

    /**
     * Reset at the start of onCreateDialog and set by textWatcher on any edit of the location
     * field, even one that restores the original text.
     */
    private boolean mChanged;

    /**
     * Puts the location into the arguments, which onCreateDialog requires.
     */
    public static ConfirmPersonalUseDialog create(String locationInfo) {
        Log.d(ConfirmPersonalUseDialog.class.getSimpleName(),
                "Location used to prolong PC: " + locationInfo);
        ConfirmPersonalUseDialog instance = new ConfirmPersonalUseDialog();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_LOCATION, locationInfo);
        bundle.putBoolean(KEY_PROLONG_USE, false);
        instance.setArguments(bundle);
        mProlongUse = false;
        return instance;
    }
    public static ConfirmPersonalUseDialog createForProlongUse(String locationInfo) {
        Log.d(ConfirmPersonalUseDialog.class.getSimpleName(),
                "Location used to prolong PC: " + locationInfo);
        ConfirmPersonalUseDialog instance = new ConfirmPersonalUseDialog();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_LOCATION, locationInfo);
        bundle.putBoolean(KEY_PROLONG_USE, true);
        instance.setArguments(bundle);
        mProlongUse=true;
        return instance;
    }


    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mChanged = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mChanged = false;

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_enter_info_for_log, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();

        //Location is needed.
        Bundle arguments = getArguments();
        if (arguments == null || !arguments.containsKey(KEY_LOCATION)) {
            throw new IllegalStateException("Location must be provided for dialog: " + ConfirmPersonalUseDialog.class.getSimpleName());
        }

        // Setup views.
        mLocation = arguments.getString(KEY_LOCATION);
        mEtLocation = (CustomEditText) view.findViewById(R.id.edit_location);
        // The field is filled before the watcher is attached, so the initial text does not count
        // as a change.
        mEtLocation.setText(mLocation);
        mEtLocation.addTextChangedListener(textWatcher);
        mEtRemarks = (CustomEditText) view.findViewById(R.id.edit_info);
        mLocationErrorTextView = view.findViewById(R.id.txt_bad_location);

        view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation trims surrounding spaces and compares the result with the minimum
                // length from resources. When the location is too short, the dialog stays open
                // with the error shown.
                if (!isValidLocation(mEtLocation)) {
                    mLocationErrorTextView.setVisibility(View.VISIBLE);
                } else {
                    mLocationErrorTextView.setVisibility(View.GONE);

                    // The stored location keeps its spaces; only the check used the trimmed
                    // length.
                    mLocation = TextUtils.isEmpty(mEtLocation.getText()) ? "" : mEtLocation.getText().toString();
                    // Remarks may be empty. Of the three flags passed next, at most one is true,
                    // since mDriverStateModifier holds a single value. Neither listener here
                    // assigns AG_EXEMPTION, so the third flag is false.
                    String remarks = TextUtils.isEmpty(mEtRemarks.getText()) ? "" : mEtRemarks.getText().toString();

                    // Create new personal conveyance or oil field waiting entry in the log
                    RulesHolder.getInstance().addNewPCOrOWDailyLogEntry(
                            mDriverStateModifier == DriverStateModifier.DRIVING_PERSONAL_USE,
                            mDriverStateModifier == DriverStateModifier.OIL_FIELD_EXEMPTION,
                            mDriverStateModifier == DriverStateModifier.AG_EXEMPTION,
                            mLocation, remarks,getActivity(),mChanged);
                    // The dialog closes only after the entry has been requested.
                    dialog.dismiss();
                }
            }
        });
        // Cancel adds no log entry.
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Must be read before setupDrivingStateModifiers, which uses it to decide the initial
        // checkbox state.
        mProlongUse = arguments.getBoolean(KEY_PROLONG_USE, false);
        setupDrivingStateModifiers(view);

        return dialog;
    }

    private boolean isValidLocation(EditText location) {
        if (location.getText() == null){
            return false;
        }
        String text = location.getText().toString().trim();
        int minSize = getResources().getInteger(R.integer.log_location_minLength);
        return text.length() >= minSize;
    }

    private void setupDrivingStateModifiers(View view) {
        mChkPersonalUse = (CheckBox) view.findViewById(R.id.chk_personal_use);
        mChkOilFieldWaiting = (CheckBox) view.findViewById(R.id.chk_oil_field_waiting);

        // Both boxes are cleared before their listeners are attached, so this reset does not touch
        // mDriverStateModifier.
        mChkPersonalUse.setChecked(false);
        mChkOilFieldWaiting.setChecked(false);

        // The personal use row and the oil field checkbox are both made visible regardless of the
        // layout's defaults.
        view.findViewById(R.id.lyt_personal_use).setVisibility(View.VISIBLE);
        view.findViewById(R.id.chk_oil_field_waiting).setVisibility(View.VISIBLE);

        setupPersonalUseStateListener();
        setupOilFieldWaitingStateListener();

        // Runs after the listeners are attached. In prolong mode the listener fires and sets
        // DRIVING_PERSONAL_USE. Otherwise the box is already unchecked, no change event fires and
        // the modifier stays NONE.
        if (mProlongUse){
            mChkPersonalUse.setChecked(true);
        }
        else
            mChkPersonalUse.setChecked(false);
    }

    private void setupPersonalUseStateListener() {
        mChkPersonalUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both checkboxes write this one field, so the latest change wins. Unchecking
                // either box falls back to the other box if it is still checked.
                mDriverStateModifier = isChecked ?
                        DriverStateModifier.DRIVING_PERSONAL_USE
                        : (mChkOilFieldWaiting.isChecked() ? DriverStateModifier.OIL_FIELD_EXEMPTION : DriverStateModifier.NONE);
            }
        });
    }

    private void setupOilFieldWaitingStateListener() {
        mChkOilFieldWaiting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirrors the personal use listener: checking sets OIL_FIELD_EXEMPTION, and
                // unchecking falls back to DRIVING_PERSONAL_USE if that box is still checked,
                // otherwise NONE.
                mDriverStateModifier = isChecked ?
                        DriverStateModifier.OIL_FIELD_EXEMPTION
                        : (mChkPersonalUse.isChecked() ? DriverStateModifier.DRIVING_PERSONAL_USE : DriverStateModifier.NONE);
            }
        });
    }

}
