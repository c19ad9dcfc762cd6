/*
 * Collects a location and a note for a log entry in a dialog that cannot be dismissed by back
 * press or outside touch, optionally with checkboxes that change the driver's state modifier, and
 * hands the result to an OnValues listener. A caller builds it with createBase or createCustom,
 * which store the start modifier and flags as arguments, and may call setup to pass a listener and
 * an address before it is shown. onCreateDialog inflates the layout, seeds the checkboxes from the
 * RulesHolder singleton, fills the location from the address or the last known position, and wires
 * the buttons. A one-element array holds the current modifier so the checkbox listeners can change
 * it. On confirm it is compared with the state derived from the stored rules to tell whether only
 * a note was added.
 */
package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.app.fleetlocate.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatracks.BaseProgressContentFragmentHolderActivity;
import com.syrabex.gorillatracks.ContentFragmentHolder;
import com.syrabex.gorillatracks.helpers.DrivingDialogHelper;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.position.CoordinateValidator;
import com.syrabex.gorillatracks.services.position.LocationCallBack;
import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CustomEditText;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Expected order is factory method, then setup, then show. Setup's listener and address live in
 * fields, not in the arguments, so a dialog recreated by the framework keeps its arguments but
 * falls back to the no-op listener and an empty location, which it then geocodes again.
 */
public class EnterInfoForLogDialog extends DialogFragment {
    private static final String KEY_DRIVER_STATE_MODIFIER = "KEY_DRIVER_STATE_MODIFIER";
    private static final String KEY_IS_THE_SAME_STATE_CLICKED = "KEY_IS_THE_SAME_STATE_CLICKED";
    private static final String KEY_IS_BREAK_MODE = "KEY_IS_BREAK_MODE";
    private static final String KEY_DEFAULT_NOTE = "KEY_FOR_DEFAULT_NOTE";
    /**
     * Stored only by createCustom; its presence decides whether onCreateDialog inflates that
     * layout instead of the default one.
     */
    private static final String KEY_LAYOUT = "layoutId";

    private CustomEditText mEditTextLocation;
    private String mLocation;
    private View mLocationErrorTextView;

    /**
     * These checkbox fields are assigned only by setupDrivingStateModifiers, so they stay null for
     * layouts without the personal-use row.
     */
    private CheckBox mChkPersonalUse;
    private CheckBox mChkYardMoves;
    private CheckBox mChkAdverseDrivingCondition;
    private TextView mTxtAdverseDrivingCondition;
    private CheckBox mChkOilFieldWaiting;
    private CheckBox mChkNonDotEnabled;
    private CheckBox mChkAGExemption;
    /**
     * Modifier implied by the stored rule flags when the dialog opened, set on the general path of
     * setupDrivingStateModifiers. The listeners and the confirm click compare the current modifier
     * with it to pick the button label and the isOnlyNoteAdded flag. It is not assigned on the
     * engine-on personal-use or AG-exemption paths.
     */
    private DriverStateModifier mInitialSelectedDriverMediatorState;
    /**
     * One entry per modifier key, built by initInitialDriverModifierValues and then updated by
     * each checkbox listener; this same map instance is passed to OnValuesConfirmed as the
     * selected values.
     */
    private HashMap<DriverStateModifier, Boolean> mInitialDriverModifierValues;
    private LinearLayout mLayoutPersonalUse;
    private LinearLayout mLayoutYardMoves;
    private LinearLayout mLayoutOilFieldWaiting;

    private DriverStateModifier mReceivedDriverStateModifier;
    private TextView mTxtConfirm;
    private boolean isBreakMode;

    /**
     * No-op default so the cancel and confirm clicks can call it even when setup was never called.
     */
    private OnValues mOnValues = new OnValues() {
        @Override
        public void OnValuesConfirmed(String location, String note, HashMap<DriverStateModifier, Boolean> modifierValuesSelected, boolean isOnlyNoteAdded, boolean isManual) {
        }

        @Override
        public void OnCancel() {
        }
    };

    /**
     * Set by the location field's watcher and cleared on each onCreateDialog and when the geocoded
     * location fills the field; it is passed on as isManual.
     */
    private boolean mChanged;
    /**
     * Only onTextChanged does work: any edit, including a programmatic setText while the watcher
     * is attached, sets mChanged.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mChanged = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Fragments are recreated through the public no-argument constructor, so state needed after
     * recreation goes in the arguments; mLocation starts empty so setupLocation treats the
     * location as not yet known.
     */
    public EnterInfoForLogDialog() {
        mLocation = "";
        isBreakMode = false;
    }

    /**
     * The modifier is stored by ordinal and read back with values(), so reading relies on the enum
     * keeping the same order. No layout key is stored, so the default layout is inflated.
     */
    public static EnterInfoForLogDialog createBase(final DriverStateModifier state, final boolean isSameStateClicked, final boolean isBreakMode) {
        EnterInfoForLogDialog dialog = new EnterInfoForLogDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_DRIVER_STATE_MODIFIER, state.ordinal());
        args.putBoolean(KEY_IS_THE_SAME_STATE_CLICKED, isSameStateClicked);
        args.putBoolean(KEY_IS_BREAK_MODE, isBreakMode);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The arguments hold the layout, the start state (as its ordinal, like createBase) and the
     * default note.
     */
    public static EnterInfoForLogDialog createCustom(final int layout, final DriverStateModifier state, final String defaultNote) {
        // No break-mode or same-state keys are stored, so such a dialog is never in break mode and
        // opens with the confirm label.
        EnterInfoForLogDialog dialog = new EnterInfoForLogDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_LAYOUT, layout);
        args.putInt(KEY_DRIVER_STATE_MODIFIER, state.ordinal());
        args.putString(KEY_DEFAULT_NOTE, defaultNote);
        dialog.setArguments(args);
        return dialog;
    }


    /**
     * Must run before onCreateDialog to show the address, because the field is filled from
     * mLocation there; a non-empty mLocation also stops setupLocation from geocoding. A null
     * address keeps the listener but leaves mLocation as it was. Example: locality "Austin" with
     * admin area "TX" gives "Austin, TX", only "TX" gives "TX", and neither leaves mLocation
     * unchanged.
     */
    public void setup(Address address, EnterInfoForLogDialog.OnValues listener) {
        mOnValues = listener;
        if (address == null)
            return;

        if (address.getAdminArea() != null) {
            if (address.getLocality() != null)
                mLocation = address.getLocality() + ", " + address.getAdminArea();
            else
                mLocation = address.getAdminArea();
        } else if (address.getLocality() != null)
            mLocation = address.getLocality();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        View contentView;
        // Starts each creation as not typed; only the watcher, added after the prefill, sets it.
        mChanged = false;
        if (getArguments() != null && getArguments().containsKey(KEY_LAYOUT)) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            contentView = inflater.inflate(getArguments().getInt(KEY_LAYOUT), null, false);
        } else {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            contentView = inflater.inflate(R.layout.dialog_enter_info_for_log, null, false);
        }

        // createBase and createCustom store the modifier key; without it the dialog starts from NONE.
        boolean isComingFromEngineTurnOnOrLocation = getArguments() != null
                && getArguments().containsKey(KEY_DRIVER_STATE_MODIFIER);

        // True only when createBase stored true; createCustom never stores this key.
        isBreakMode = getArguments() != null
                && getArguments().containsKey(KEY_IS_BREAK_MODE)
                && getArguments().getBoolean(KEY_IS_BREAK_MODE);

        // A one-element array so the anonymous checkbox listeners, which can only capture
        // effectively final locals, can still replace the current modifier.
        DriverStateModifier[] driverStateModifier =
                {isComingFromEngineTurnOnOrLocation ? DriverStateModifier.values()[getArguments().getInt(KEY_DRIVER_STATE_MODIFIER)]
                        : DriverStateModifier.NONE};

        // Keeps the modifier as received, before setupDrivingStateModifiers and the switch below
        // may replace the array's value.
        mReceivedDriverStateModifier = driverStateModifier[0];

        boolean isSameStateClicked = getArguments() != null
                && getArguments().containsKey(KEY_IS_THE_SAME_STATE_CLICKED)
                && getArguments().getBoolean(KEY_IS_THE_SAME_STATE_CLICKED);

        // Only layouts containing the personal-use row get the modifier checkboxes; for other
        // layouts the checkbox fields and the modifier map are not set here.
        if (contentView.findViewById(R.id.lyt_personal_use) != null) {
            setupDrivingStateModifiers(driverStateModifier, contentView);
        }
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(contentView)
                .create();
        // Taken before the switch, which turns ENGINE_ON_PERSONAL_USE into NONE, so the button
        // label below can still see it.
        boolean isEngineOnPersonalUse = driverStateModifier[0] == DriverStateModifier.ENGINE_ON_PERSONAL_USE;
        // Keeps only the five listed modifiers and maps every other value, such as NONE,
        // ENGINE_ON_PERSONAL_USE or AG_EXEMPTION, to NONE. It runs after
        // setupDrivingStateModifiers, so the value tested may already be the one derived from
        // stored rules; later checkbox listeners can still set AG_EXEMPTION.
        switch (driverStateModifier[0]) {
            case OFF_DUTY_BOTH:
            case DRIVING_PERSONAL_USE:
            case DRIVING_YARD_MOVES:
            case OIL_FIELD_EXEMPTION:
            case ADVERSE_DRIVING_CONDITION:
                break;
            default:
                driverStateModifier[0] = DriverStateModifier.NONE;
                break;
        }

        // In break mode the note is fixed and not editable; otherwise it is the default note from
        // the arguments, or empty.
        if (isBreakMode)
            setBreakNote((TextView) contentView.findViewById(R.id.edit_info));
        else
            setDefaultNote(getArguments(), (TextView) contentView.findViewById(R.id.edit_info));


        // With permission already granted the lookup starts now; otherwise TedPermission asks, and
        // the lookup starts only on grant. On denial the field keeps whatever setup supplied.
        if (TedPermission.isGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            setupLocation();
        } else {
            checkLocationPermissions();
        }


        mLocationErrorTextView = contentView.findViewById(R.id.txt_bad_location);

        mEditTextLocation = contentView.findViewById(R.id.edit_location);
        // Filled before the watcher is added, so the prefill does not set mChanged.
        mEditTextLocation.setText(mLocation);
        mEditTextLocation.addTextChangedListener(textWatcher);

        mTxtConfirm = contentView.findViewById(R.id.btn_confirm);

        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnValues.OnCancel();
                dialog.dismiss();
            }
        });
        // Engine-on personal use always opens with the confirm label; otherwise a same-state click
        // opens with the add-note label.
        if (isEngineOnPersonalUse) {
            changePositiveButtonText(false);
        } else {
            changePositiveButtonText(isSameStateClicked);
        }
        // Effectively final copy so the confirm listener can read the note view.
        View finalContentView = contentView;

        mTxtConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid location shows the error text and keeps the dialog open; nothing is
                // sent to the listener.
                if (!isValidLocation(mEditTextLocation)) {
                    mLocationErrorTextView.setVisibility(View.VISIBLE);
                } else {

                    mLocationErrorTextView.setVisibility(View.GONE);

                    getStateModifier();

                    // isOnlyNoteAdded is true when the current modifier equals the one derived
                    // from the stored rules at open, and isManual is true when the driver typed in
                    // the location field.
                    mOnValues.OnValuesConfirmed(mEditTextLocation.getText().toString(), ((TextView) finalContentView.findViewById(R.id.edit_info)).getText().toString(),
                            mInitialDriverModifierValues, driverStateModifier[0] == mInitialSelectedDriverMediatorState, mChanged);

                    dialog.dismiss();
                }
            }
        });
        // Back press and outside touches do not close the dialog, so it closes only through cancel
        // or a valid confirm, each of which calls the listener first.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Once the dialog is visible, a host of the progress activity type has its progress
        // indicator hidden; the cast relies on that activity type also implementing
        // ContentFragmentHolder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FragmentActivity host = getActivity();
                if (host instanceof BaseProgressContentFragmentHolderActivity)
                    ((ContentFragmentHolder) host).hideProgress();
            }
        });

        return dialog;
    }

    /**
     * Valid when the trimmed text has at least the configured minimum length. Example: with a
     * minimum of 3, "  NY  " trims to "NY" (length 2) and fails, while "Reno" passes.
     */
    private boolean isValidLocation(EditText mEditTextLocation) {
        Editable text = mEditTextLocation.getText();
        if (text == null)
            return false;
        String mText = mEditTextLocation.getText().toString().trim();
        int minLocationSize = getResources().getInteger(R.integer.log_location_minLength);
        return mText.length() >= minLocationSize;
    }

    /**
     * Maps the checkboxes to one modifier by fixed priority: personal use, yard moves, oil-field
     * waiting, adverse driving condition, AG exemption, then NONE. The non-DOT box is not
     * considered. If personal use and AG exemption are both checked, personal use wins.
     */
    private DriverStateModifier getStateModifier() {
        if (mChkPersonalUse.isChecked()) {
            return DriverStateModifier.DRIVING_PERSONAL_USE;
        }
        if (mChkYardMoves.isChecked()) {
            return DriverStateModifier.DRIVING_YARD_MOVES;
        }
        if (mChkOilFieldWaiting.isChecked()) {
            return DriverStateModifier.OIL_FIELD_EXEMPTION;
        }
        if (mChkAdverseDrivingCondition.isChecked()) {
            return DriverStateModifier.ADVERSE_DRIVING_CONDITION;
        }
        if (mChkAGExemption.isChecked()) {
            return DriverStateModifier.AG_EXEMPTION;
        }

        return DriverStateModifier.NONE;
    }

    /**
     * Missing arguments, a missing key, or a null or empty note all clear the field.
     */
    private void setDefaultNote(Bundle arguments, TextView viewById) {
        String defaultNote;
        if (arguments != null
                && arguments.containsKey(KEY_DEFAULT_NOTE)
                && (defaultNote = arguments.getString(KEY_DEFAULT_NOTE)) != null
                && !defaultNote.equals("")) {
            viewById.setText(defaultNote);
        } else
            viewById.setText("");

    }

    /**
     * Shows a fixed break note and turns off clicking and focus so the driver cannot edit it.
     */
    private void setBreakNote(TextView viewById) {
        viewById.setText("30-min break");
        viewById.setClickable(false);
        viewById.setCursorVisible(false);
        viewById.setFocusable(false);
        viewById.setFocusableInTouchMode(false);
    }


    /**
     * Geocodes only when no location is set yet. It uses the US locale and takes the first
     * address, with the same "Locality, AdminArea" rule as setup(). An IOException from the
     * geocoder is printed and mLocation is left unchanged. The location arrives after the field
     * was filled, so it is put in the field too, unless the driver has typed there; like the
     * prefill, it does not count as typed.
     */
    private void setupLocation() {
        if (mLocation.length() == 0) {
            final Geocoder geocoder = new Geocoder(getActivity(), Locale.US);
            PositionTrackerHelper.getLastKnownLocation(getActivity(), new LocationCallBack() {
                @Override
                public void onLastLocation(Location lastLocation) {
                    // A null location or coordinates rejected by CoordinateValidator leave
                    // mLocation and the field untouched.
                    if (lastLocation != null && CoordinateValidator.isValid(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                        List<Address> addressList;
                        try {
                            addressList = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                            // A null or empty result changes nothing.
                            if (addressList != null && addressList.size() > 0) {
                                if (addressList.get(0).getAdminArea() != null) {
                                    if (addressList.get(0).getLocality() != null)
                                        mLocation = addressList.get(0).getLocality() + ", " + addressList.get(0).getAdminArea();
                                    else {
                                        mLocation = addressList.get(0).getAdminArea();
                                    }
                                } else {
                                    if (addressList.get(0).getLocality() != null)
                                        mLocation = addressList.get(0).getLocality();
                                }
                                if (!mChanged) {
                                    mEditTextLocation.setText(mLocation);
                                    // setText fires the attached watcher, which sets mChanged;
                                    // resetting it here keeps the geocoded text from counting as
                                    // typed.
                                    mChanged = false;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }


    /**
     * True shows the add-note label and false the confirm label; listeners pass whether the
     * current modifier is back to the one derived at open.
     */
    private void changePositiveButtonText(boolean isOnlyNoteAdded) {
        mTxtConfirm.setText(getString(isOnlyNoteAdded ? R.string.dialog_enter_info_btn_add_note_label : R.string.dialog_enter_info_btn_confirm_label));
    }

    /**
     * Chooses which modifier rows are visible and checked from the incoming modifier, seeds the
     * modifier map and the initial state, and attaches listeners. It may also replace
     * driverStateModifier[0] with the value implied by the stored flags.
     */
    private void setupDrivingStateModifiers(final DriverStateModifier[] driverStateModifier, View contentView) {
        mChkPersonalUse = (CheckBox) contentView.findViewById(R.id.chk_personal_use);
        mChkYardMoves = (CheckBox) contentView.findViewById(R.id.chk_yard_moves);
        mChkOilFieldWaiting = (CheckBox) contentView.findViewById(R.id.chk_oil_field_waiting);
        mChkAdverseDrivingCondition = (CheckBox) contentView.findViewById(R.id.chk_adverse_driving_condition);
        mChkNonDotEnabled = (CheckBox) contentView.findViewById(R.id.chk_non_dot);
        mChkAGExemption = (CheckBox) contentView.findViewById(R.id.chk_ag_exemption);

        // Engine-on personal use offers only the personal-use box, unchecked, with every map entry
        // false; this return and the next one skip the preference-based hiding at the end.
        if (driverStateModifier[0] == DriverStateModifier.ENGINE_ON_PERSONAL_USE) {
            mChkPersonalUse.setChecked(false);
            contentView.findViewById(R.id.lyt_personal_use).setVisibility(View.VISIBLE);
            initInitialDriverModifierValues(false, false, false, false, false, false, driverStateModifier[0]);
            setupPersonalUseStateListener(driverStateModifier);
            return;
        } else if (driverStateModifier[0] == DriverStateModifier.AG_EXEMPTION) {
            mChkAGExemption.setChecked(false);
            contentView.findViewById(R.id.lyt_ag_exemption).setVisibility(View.VISIBLE);
            return;
        } else {
            // Flags stored in the RulesHolder singleton give the current modifiers; they seed both
            // the checkboxes and the initial state.
            boolean isPersonalUseChecked = RulesHolder.getInstance().getPC();
            boolean isYardMovesChecked = RulesHolder.getInstance().getYM();
            boolean isOilFieldWaitingChecked = RulesHolder.getInstance().getOW();
            boolean isAdverseDrivingConditionChecked = RulesHolder.getInstance().getADC();
            boolean isNonDotChecked = RulesHolder.getInstance().getIsNonDotTrip();
            boolean isNonVehicleMode = RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE;
            boolean isAGExemptionChecked = RulesHolder.getInstance().getAGExemption();
            initInitialDriverModifierValues(
                    isPersonalUseChecked,
                    isYardMovesChecked,
                    isOilFieldWaitingChecked,
                    isAdverseDrivingConditionChecked,
                    isNonDotChecked,
                    isAGExemptionChecked,
                    driverStateModifier[0]);
            mInitialSelectedDriverMediatorState = DrivingDialogHelper.getStateModifier(isPersonalUseChecked, isYardMovesChecked, isOilFieldWaitingChecked, isAdverseDrivingConditionChecked, isNonDotChecked, isAGExemptionChecked);
            // Off duty outside break mode: the modifier becomes the first set flag among personal
            // use, oil-field waiting and AG exemption, in that order. Boxes are checked before the
            // listeners are attached, so seeding neither writes into the map nor changes the
            // modifier. Example: personal use false and oil-field true gives OIL_FIELD_EXEMPTION.
            if (driverStateModifier[0] == DriverStateModifier.OFF_DUTY_BOTH & !isBreakMode) {
                driverStateModifier[0] = isPersonalUseChecked ? DriverStateModifier.DRIVING_PERSONAL_USE : isOilFieldWaitingChecked
                        ? DriverStateModifier.OIL_FIELD_EXEMPTION : isAGExemptionChecked ? DriverStateModifier.AG_EXEMPTION : DriverStateModifier.NONE;
                mChkPersonalUse.setChecked(isPersonalUseChecked);
                mChkOilFieldWaiting.setChecked(isOilFieldWaitingChecked);
                mChkAGExemption.setChecked(isAGExemptionChecked);
                setupStateModifiersListener(driverStateModifier);

                contentView.findViewById(R.id.lyt_personal_use).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.lyt_ag_exemption).setVisibility(View.VISIBLE);

                // The oil-field row is shown only when canAvailOW allows it.
                if (canAvailOW()) {
                    contentView.findViewById(R.id.lyt_oil_field_waiting).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.lyt_oil_field_waiting).setVisibility(View.GONE);
                }

            } else if (driverStateModifier[0] == DriverStateModifier.DRIVING_YARD_MOVES & !isBreakMode) {
                // Yard moves outside break mode: both boxes get their stored flags before the
                // listeners are attached. The modifier starts as DRIVING_YARD_MOVES only if the
                // yard-moves flag is set, though the listeners below also give it for non-DOT
                // alone.
                mChkYardMoves.setChecked(isYardMovesChecked);
                mChkNonDotEnabled.setChecked(isNonDotChecked);
                driverStateModifier[0] = isYardMovesChecked ? DriverStateModifier.DRIVING_YARD_MOVES : DriverStateModifier.NONE;
                mChkYardMoves.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mInitialDriverModifierValues.put(DriverStateModifier.DRIVING_YARD_MOVES, isChecked);
                        driverStateModifier[0] = isChecked || mChkNonDotEnabled.isChecked() ? DriverStateModifier.DRIVING_YARD_MOVES : DriverStateModifier.NONE;
                        changePositiveButtonText(driverStateModifier[0] == mInitialSelectedDriverMediatorState);
                        if (isChecked) {
                            mChkNonDotEnabled.setChecked(false);
                        }
                    }
                });
                // Yard moves and non-DOT exclude each other. Checking one unchecks the other,
                // which fires that box's listener with false. Both give DRIVING_YARD_MOVES, so
                // either listener gives NONE only when neither box is checked.
                mChkNonDotEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mInitialDriverModifierValues.put(DriverStateModifier.NON_DOT_TRIP, isChecked);
                        driverStateModifier[0] = isChecked || mChkYardMoves.isChecked() ? DriverStateModifier.DRIVING_YARD_MOVES : DriverStateModifier.NONE;
                        changePositiveButtonText(driverStateModifier[0] == mInitialSelectedDriverMediatorState);
                        if (isChecked) {
                            mChkYardMoves.setChecked(false);
                        }
                    }
                });
                contentView.findViewById(R.id.lyt_yard_moves).setVisibility(View.VISIBLE);
                // The non-DOT row needs the preference and a vehicle state other than non-vehicle.
                if (new PreferencesHelper(getActivity()).isNonDotTripEnabled() && !isNonVehicleMode) {
                    contentView.findViewById(R.id.lyt_non_dot).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.lyt_non_dot).setVisibility(View.GONE);
                }
            } else if (driverStateModifier[0] == DriverStateModifier.ADVERSE_DRIVING_CONDITION) {
                // Unlike the two branches above, this one does not check break mode. The box gets
                // its stored flag before its listener is attached.
                mChkAdverseDrivingCondition.setChecked(isAdverseDrivingConditionChecked);
                driverStateModifier[0] = isAdverseDrivingConditionChecked ? DriverStateModifier.ADVERSE_DRIVING_CONDITION : DriverStateModifier.NONE;
                mChkAdverseDrivingCondition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mInitialDriverModifierValues.put(DriverStateModifier.ADVERSE_DRIVING_CONDITION, isChecked);
                        driverStateModifier[0] = isChecked ? DriverStateModifier.ADVERSE_DRIVING_CONDITION : DriverStateModifier.NONE;
                        changePositiveButtonText(driverStateModifier[0] == mInitialSelectedDriverMediatorState);
                    }
                });

                // The row is shown when adverse driving conditions can be used or were already
                // taken today. If taken today, the row is locked: black label, a box that cannot
                // be clicked, and a black check drawable. A SQLException is logged and the row
                // keeps its layout visibility.
                try {
                    if (RulesHolder.getInstance().canUseADC()) {
                        contentView.findViewById(R.id.lyt_adverse_driving_condition).setVisibility(View.VISIBLE);
                    }
                    if (RulesHolder.getInstance().isADCTakenToday()) {
                        contentView.findViewById(R.id.lyt_adverse_driving_condition).setVisibility(View.VISIBLE);
                        mTxtAdverseDrivingCondition = (TextView) contentView.findViewById(R.id.txt_adverse_driving_condition);
                        if (mChkAdverseDrivingCondition != null) {
                            mTxtAdverseDrivingCondition.setTextColor(Color.BLACK);
                            mChkAdverseDrivingCondition.setClickable(false);
                            mChkAdverseDrivingCondition.setButtonDrawable(getResources().getDrawable(R.drawable.check_black));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    Log.e("ERROR", "SqlException on canUseADC \n" + e.getMessage());
                }
            }

            // Hide modifiers the company has disabled or that don't apply in non-vehicle mode
            if (!new PreferencesHelper(getActivity()).isYardMovesEnabled() || isNonVehicleMode) {
                contentView.findViewById(R.id.lyt_yard_moves).setVisibility(View.GONE);
            }

            if (!new PreferencesHelper(getActivity()).isPersonalConveyenceEnabled() || isNonVehicleMode) {
                contentView.findViewById(R.id.lyt_personal_use).setVisibility(View.GONE);
            }

            if (!new PreferencesHelper(getActivity()).isAGExemptionEnabled() || isNonVehicleMode) {
                contentView.findViewById(R.id.lyt_ag_exemption).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Oil-field waiting is available only when the rule's exception types include the oil-field
     * exception and the cycle is not MEXICO.
     */
    private boolean canAvailOW() {
        return RulesHolder.getInstance().getExceptionTypes().contains(ExceptionTypes.OilFieldException) &&
                RulesHolder.getInstance().getCycleType() != CycleRule.MEXICO;
    }

    /**
     * Always puts all six keys. Each key carries its stored flag only for the incoming modifier
     * whose branch offers it: OFF_DUTY_BOTH for personal use, oil-field and AG; DRIVING_YARD_MOVES
     * for yard moves and non-DOT; ADVERSE_DRIVING_CONDITION for ADC. Every other key is false.
     * Example: incoming DRIVING_YARD_MOVES with personal use and yard moves both stored true gives
     * personal use false and yard moves true.
     */
    private void initInitialDriverModifierValues(final boolean isPersonalUseChecked,
                                                 final boolean isYardMovesChecked,
                                                 final boolean isOilFieldWaitingChecked,
                                                 final boolean isAdverseDrivingConditionChecked,
                                                 final boolean isNonDotChecked, final boolean isAGExemptionChecked,
                                                 final DriverStateModifier selectedStateModifier) {
        final boolean isOffDutyBothSelected = selectedStateModifier == DriverStateModifier.OFF_DUTY_BOTH;
        final boolean isYardMoves = selectedStateModifier == DriverStateModifier.DRIVING_YARD_MOVES;
        final boolean isADC = selectedStateModifier == DriverStateModifier.ADVERSE_DRIVING_CONDITION;
        mInitialDriverModifierValues = new HashMap<>();
        mInitialDriverModifierValues.put(DriverStateModifier.DRIVING_PERSONAL_USE, isOffDutyBothSelected ? isPersonalUseChecked : false);
        mInitialDriverModifierValues.put(DriverStateModifier.DRIVING_YARD_MOVES, isYardMoves ? isYardMovesChecked : false);
        mInitialDriverModifierValues.put(DriverStateModifier.OIL_FIELD_EXEMPTION, isOffDutyBothSelected ? isOilFieldWaitingChecked : false);
        mInitialDriverModifierValues.put(DriverStateModifier.ADVERSE_DRIVING_CONDITION, isADC ? isAdverseDrivingConditionChecked : false);
        mInitialDriverModifierValues.put(DriverStateModifier.NON_DOT_TRIP, isYardMoves ? isNonDotChecked : false);
        mInitialDriverModifierValues.put(DriverStateModifier.AG_EXEMPTION, isOffDutyBothSelected ? isAGExemptionChecked : false);
    }

    /**
     * Used on the engine-on personal-use path: checking sets DRIVING_PERSONAL_USE and unchecks
     * oil-field waiting, and unchecking always returns to NONE.
     */
    private void setupPersonalUseStateListener(final DriverStateModifier[] driverStateModifier) {
        mChkPersonalUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mInitialDriverModifierValues.put(DriverStateModifier.DRIVING_PERSONAL_USE, isChecked);
                if (isChecked) {
                    driverStateModifier[0] = DriverStateModifier.DRIVING_PERSONAL_USE;
                    mChkOilFieldWaiting.setChecked(false);
                } else
                    driverStateModifier[0] = DriverStateModifier.NONE;
                changePositiveButtonText(driverStateModifier[0] == mInitialSelectedDriverMediatorState);
            }
        });
    }

    /**
     * Personal use, oil-field waiting and AG exemption exclude each other. Checking one unchecks
     * the other two, and their listeners then write false for those keys. An unchecked box resets
     * the modifier to NONE only when it was the selected one.
     */
    private void setupStateModifiersListener(final DriverStateModifier[] driverStateModifier) {
        mChkPersonalUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mInitialDriverModifierValues.put(DriverStateModifier.DRIVING_PERSONAL_USE, isChecked);
                if (isChecked) {
                    driverStateModifier[0] = DriverStateModifier.DRIVING_PERSONAL_USE;
                    mChkOilFieldWaiting.setChecked(false);
                    mChkAGExemption.setChecked(false);
                } else if (driverStateModifier[0] == DriverStateModifier.DRIVING_PERSONAL_USE)
                    driverStateModifier[0] = DriverStateModifier.NONE;
                changePositiveButtonText(driverStateModifier[0] == mInitialSelectedDriverMediatorState);
            }
        });

        // Example: with personal use selected, checking oil-field stores true and sets
        // OIL_FIELD_EXEMPTION. Unchecking personal use then runs its listener, which stores false
        // but keeps the modifier, because it is no longer DRIVING_PERSONAL_USE. AG was already
        // unchecked, so setChecked(false) fires nothing, and this listener sets the label last
        // from the final modifier.
        mChkOilFieldWaiting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mInitialDriverModifierValues.put(DriverStateModifier.OIL_FIELD_EXEMPTION, isChecked);
                if (isChecked) {
                    driverStateModifier[0] = DriverStateModifier.OIL_FIELD_EXEMPTION;
                    mChkPersonalUse.setChecked(false);
                    mChkAGExemption.setChecked(false);
                } else if (driverStateModifier[0] == DriverStateModifier.OIL_FIELD_EXEMPTION)
                    driverStateModifier[0] = DriverStateModifier.NONE;
                changePositiveButtonText(driverStateModifier[0] == mInitialSelectedDriverMediatorState);
            }
        });
        mChkAGExemption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mInitialDriverModifierValues.put(DriverStateModifier.AG_EXEMPTION, isChecked);
                if (isChecked) {
                    driverStateModifier[0] = DriverStateModifier.AG_EXEMPTION;
                    mChkPersonalUse.setChecked(false);
                    mChkOilFieldWaiting.setChecked(false);
                } else if (driverStateModifier[0] == DriverStateModifier.AG_EXEMPTION) {
                    driverStateModifier[0] = DriverStateModifier.NONE;
                }
                changePositiveButtonText(driverStateModifier[0] == mInitialSelectedDriverMediatorState);
            }
        });
    }

    /**
     * Asks for fine location through TedPermission, which shows the denied message when refused.
     * On grant it runs the same lookup as the already-granted path; a denial leaves the location
     * to the driver.
     */
    private void checkLocationPermissions() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                setupLocation();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {

            }

        };
        TedPermission.with(getContext())
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getString(R.string.permission_denied_alert))
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .check();
    }

    /**
     * Receives the dialog's result: OnValuesConfirmed after a confirm with a valid location, or
     * OnCancel after the cancel button, each just before the dialog is dismissed.
     */
    public interface OnValues {
        void OnValuesConfirmed(String location, String note, HashMap<DriverStateModifier, Boolean> modifierValuesSelected, boolean isOnlyNoteAdded, boolean isManual);

        void OnCancel();
    }
}
