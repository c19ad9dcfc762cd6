/*
 * A driver setup screen that edits and saves hours-of-service settings and pairs the ELD hardware
 * over Bluetooth. onCreateView reads the last cycle rule, vehicle type, exceptions, distance unit,
 * map and dashboard modes and the signature from PreferencesHelper into the views. The select
 * dialogs then change the m* fields, and the finish button hands them to
 * SetupRulesHelper.saveSettings before moving on. Pairing runs onScanStart, then
 * connectToHardwareWithType (which sets mSelectedUUID and stores the protocol and channel type),
 * then enableBluetoothService, scanEldDevices, postProcessingScannedItem and finally
 * connectToNewDevice, which stores the chosen device in EldService. The signature receiver is
 * registered in onStart and unregistered in onStop. The listeners assume onCreateView has already
 * filled the view and field references.
 */
package com.syrabex.gorillatracks.driverscreens.setuprules;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DarkMode;
import com.syrabex.gorillatrack.model.database.MapMode;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.network.AdditionalSettings;
import com.syrabex.gorillatrack.model.network.SimmaFirmwareUpdateDetails;
import com.syrabex.gorillatracks.BaseAuthContentFragment;
import com.syrabex.gorillatracks.BaseLeftMenuActivity;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.helpers.SetupRulesHelper;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.DistanceUnit;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.SubscriptionStatus;
import com.syrabex.gorillatracks.services.rules.VehicleType;
import com.syrabex.gorillatracks.utils.BluetoothHelper;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.GorillaUtil;
import com.syrabex.gorillatracks.utils.RoleActivityHelper;
import com.syrabex.gorillatracks.utils.SyncDataUtils;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;
import com.syrabex.hodinv.eldlib.channel.bluetooth.BHelper;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * While the fragment is attached and started the side menu is disabled, and onStop enables it
 * again; canExitImmediate reports that the screen may be left at once.
 */
public class SetupRulesFragment extends BaseAuthContentFragment {

    /**
     * connectToHardwareWithType copies one of these service UUIDs into mSelectedUUID, and
     * scanEldDevices passes it to BHelper.scanLeDevice; protocols that set mSelectedUUID to null
     * pass no UUID.
     */
    public static final UUID SIMMA_SERVICE_UUID = UUID.fromString("4439C0C0-BD26-11E4-AAA3-0002A5D5C51B");
    public static final UUID GEOMETRIS_UUID = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
    public static final UUID ATLAS_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID LMU_SERVICE_UUID = UUID.fromString("f3b3dc00-0451-1126-4029-bab249ea4311");

    public static final int BLUETOOTH_PROFILE_GATT = 0x7;
    /**
     * Inclusive upper bound checked by isValidOdometerValue; together with the lower check of
     * greater than zero, accepted odometers run from 1 to 9999999.
     */
    private static final int ODOMETER_MAX = 9999999;
    /**
     * Matched against the trimmed odometer text, so "12.5", "-3" or "1,000" are rejected before
     * any parsing happens.
     */
    private static final String mRegexNumbersOnly = "\\d+";
    /**
     * Request code that requestBluetooth sends with the enable intent and onActivityResult matches
     * to resume scanning.
     */
    public static final int REQUEST_ENABLE_BT = 12;

    /**
     * The same id both creates the channel and builds the notification in
     * getBlutoothBackgroundNotification, so the two must stay equal for the notification to land
     * in that channel on API 26 and later.
     */
    final String GENERAL_CHANNEL_ID = "Shift.General";
    private static final int WAIT_TIME = 7000;

    /**
     * Holds the active protocol, channel type, ELD flags and last selections. onCreateView assigns
     * it, and the Bluetooth methods recreate it if it is still null when they run.
     */
    PreferencesHelper helper;

    protected boolean mOnWait = false;
    /**
     * Written by connectToHardwareWithType and read by scanEldDevices, so it must be set before
     * every scan; null for protocols that set no fixed service UUID.
     */
    private UUID mSelectedUUID = null;
    /**
     * Finish handler: a driver in a vehicle state with no paired device address must confirm
     * skipping the connection first; otherwise settings are saved directly.
     */
    protected View.OnClickListener mOnSave = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (getActivity() == null)
                return;
            // Example: vehicle state DRIVING-like (anything but NON_VEHICLE) with a cleared
            // address shows the dialog, while NON_VEHICLE always saves straight away.
            if (RulesHolder.getInstance().getVehicleState() != VehicleState.NON_VEHICLE && EldService.getDeviceAddress(getActivity()) == null) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_skip_connection_title)
                        .setMessage(R.string.dialog_skip_connection_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_skip_connection_positive_btn, (dialog, which) -> {
                            dialog.dismiss();
                            saveSettingsAndNavigateToNextScreen();
                        })
                        .setNegativeButton(R.string.dialog_skip_connection_negative_btn, (dialog, which) -> {
                            dialog.dismiss();
                            // Going through callOnClick runs onScanStart, so the Bluetooth
                            // compatibility check applies just as when the scan button is tapped.
                            mScanButton.callOnClick();
                        })
                        .create();
                alertDialog.show();

            } else {
                saveSettingsAndNavigateToNextScreen();
            }
        }
    };

    private Handler mHandler = null;
    /**
     * Registered in onStart through DialogSignature.registerLIstener and removed in onStop; it
     * reloads the signature image after the signature dialog reports a new one.
     */
    private BroadcastReceiver mOnSignature = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            if (getActivity() == null)
                return;

            PreferencesHelper preferences = new PreferencesHelper(getActivity());
            String  currentSignature = preferences.getCurrentSignature();
            if (currentSignature != null) {
                Log.d("SIGN", "https://eld.example" + currentSignature);
                if(currentSignature.startsWith("file://")) {
                    Picasso.get().invalidate(currentSignature);
                    Picasso.get().load(currentSignature).into(mSignatureImg);
                } else {
                    // Any other value is treated as a server path and appended to the backend.host
                    // system property, or to the default host when that property is unset.
                    SyncDataUtils.loadWithPicasso(getActivity(), mSignatureImg, System.getProperty("backend.host", "https://eld.example") + currentSignature);
                }
            }
        }
    };
    private RadioButton mDarkThemeDashboardOff;
    private RadioButton mDarkThemeDashboardOn;

    /**
     * Shown from onScanStart when RulesHolder reports that this Android device cannot do the
     * Bluetooth pairing.
     */
    private void showDeviceNotCompatibleAlert() {
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.alert_unsupported_android_os_version, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the vehicle's stored hardware key to an InterfaceProtocol, then for each supported
     * hardware sets the scan UUID, stores the protocol and channel type, and starts Bluetooth. The
     * Simma case only opens a protocol chooser and continues in mOnProtocolSelect. Any protocol
     * value not listed, such as NONE, falls through the switch and starts no scan.
     */
    protected void connectToHardwareWithType() {

        InterfaceProtocol protocol = InterfaceProtocol.fromId(Vehicle.getHardwareDeviceKey(getActivity()));
        // The preference writes below need helper, and this method can be reached from the finish
        // dialog's scan button as well as onScanStart.
        if (helper == null) {
            helper = new PreferencesHelper(getActivity());
        }
        // Each branch sets mSelectedUUID and the stored protocol and channel type before
        // enableBluetoothService, because the scan reads all three when it starts.
        switch (protocol) {
            case Simma:
                mSelectedUUID = SIMMA_SERVICE_UUID;
                selectSimmaProtocol();
                break;
            case Geometris:
                mSelectedUUID = GEOMETRIS_UUID;
                helper.setActiveProtocol(InterfaceProtocol.Geometris);
                helper.setBTChannelType(EldChannelType.BLE);
                enableBluetoothService();
                break;
            case IOSIX:
                mSelectedUUID = null;
                helper.setActiveProtocol(InterfaceProtocol.IOSIX);
                helper.setBTChannelType(EldChannelType.BLE);
                enableBluetoothService();
                break;
            case CalAmpLMU3640:
                mSelectedUUID = LMU_SERVICE_UUID;
                helper.setActiveProtocol(InterfaceProtocol.CalAmpLMU3640);
                helper.setBTChannelType(EldChannelType.BLE);
                enableBluetoothService();
                break;
            case Xirgo:
                mSelectedUUID = null;
                helper.setActiveProtocol(InterfaceProtocol.Xirgo);
                helper.setBTChannelType(EldChannelType.BLE);
                enableBluetoothService();
                break;
            case PT30:
                // Reset exist OBD2 logic.
                RulesHolder.getInstance().setOBD2OdometerSuggestionShown(false);
                // Both OBD2 odometer flags in RulesHolder are cleared before pairing this
                // hardware.
                RulesHolder.getInstance().setOBD2OffsetUpdated(false);
                mSelectedUUID = ATLAS_SERVICE_UUID;
                helper.setActiveProtocol(InterfaceProtocol.PT30);
                helper.setBTChannelType(EldChannelType.BLE);
                enableBluetoothService();
                break;
        }
    }


    /**
     * Builds a choice between J1939 and OBD2, labelled by the first two entries of
     * interface_protocols_values, with J1939 preselected; the array must have at least two
     * entries. The chosen id arrives in mOnProtocolSelect.
     */
    private void selectSimmaProtocol() {

        Map<Integer, String> types = new HashMap<>();

        String[] arrays = getResources().getStringArray(R.array.interface_protocols_values);

        types.put(InterfaceProtocol.J1939.getValue(), arrays[0]);
        types.put(InterfaceProtocol.OBD2.getValue(), arrays[1]);

        DialogHelper.showSelect(getActivity(), getString(R.string.protocol_title), types, InterfaceProtocol.J1939.getValue(), mOnProtocolSelect);
    }

    /**
     * Stores the picked protocol with its channel type (classic Bluetooth for J1939 and OBD2, BLE
     * for the CalAmpLMU3640 id), stops a running ELD service, shows the protocol name, and marks a
     * firmware version check as needed. It then restarts pairing through enableBluetoothService.
     */
    private DialogHelper.OnSelect<Integer> mOnProtocolSelect = new DialogHelper.OnSelect<Integer>() {
        @Override
        public void onSelect(Integer value) {

            if (value.equals(InterfaceProtocol.J1939.getValue())) {
                helper.setActiveProtocol(InterfaceProtocol.J1939);
                helper.setBTChannelType(EldChannelType.Bluetooth);
            } else if (value.equals(InterfaceProtocol.OBD2.getValue())) {
                helper.setActiveProtocol(InterfaceProtocol.OBD2);
                helper.setBTChannelType(EldChannelType.Bluetooth);
            } else if (value.equals(InterfaceProtocol.CalAmpLMU3640.getValue())) {
                helper.setActiveProtocol(InterfaceProtocol.CalAmpLMU3640);
                helper.setBTChannelType(EldChannelType.BLE);
            }
            // The service is stopped so it does not keep running on the old protocol while the new
            // one is being paired.
            if (EldService.sIsEldEnabled) {
                EldService.setEldEnabled(getActivity(), false);
            }
            mProtocolTypeText.setText(InterfaceProtocol.fromId(value).name());
            if (mPreferencesHelper == null) {
                mPreferencesHelper = new PreferencesHelper(getContext());
            }
            // mPreferencesHelper may still be null if this callback fires before onCreateView,
            // hence the lazy creation just above.
            mPreferencesHelper.setSimmaVersionCheckNeeded(true);
            EldService.setSimmaOTAStarted(false);

            enableBluetoothService();
        }
    };

    /**
     * Stops the ELD service and clears the stored device address, then scans at once if Bluetooth
     * is on. Otherwise it asks the user to enable Bluetooth, and the scan resumes from
     * onActivityResult on RESULT_OK.
     */
    private void enableBluetoothService() {
        if (EldService.sIsEldEnabled) {
            EldService.setEldEnabled(getActivity(), false);
        }

        // After this, mOnSave sees no address and treats the hardware as unpaired until
        // connectToNewDevice stores a new one.
        EldService.setDeviceAddress(getActivity(), null);
        if (BluetoothHelper.isBluetoothEnabled(getActivity())) {
            scanEldDevices();
        } else {
            requestBluetooth();
        }
    }

    /**
     * Log-distance estimate with a path-loss exponent of 2: distance = 10^((txPower - rssi) / 20)
     * metres. Example: txPower -59 and rssi -69 give 10^(10/20), about 3.16 m; equal values give 1
     * m.
     */
    static double getDistance(int rssi, int txPower){
        // txPower Tx power observed at a reference distance of 1 meter
        // rssi Measured signal strength in RSSI at the receiver
        return Math.pow(10d, ((double)txPower - rssi) / (10 * 2));
    }

    /**
     * Order matters here: mPreferencesHelper and helper must exist before the setLast* calls, and
     * mVehicleType and mCycleType must be loaded before setAllInfosAgainstRuleset and the cycle
     * label lookup read them.
     */
    @Override
    public View onCreateView(LayoutInflater  inflater,  ViewGroup  container, Bundle savedInstanceState)
    {
        mPreferencesHelper = new PreferencesHelper(getActivity());

        // getView is protected so a subclass can inflate its own layout; optional views such as
        // the signature image and the driver state layout are null-checked for that reason.
        View view = getView(inflater, container);

        mVehicleTypeText = (TextView) view.findViewById(R.id.txt_vehicle_type);
        mProtocolTypeText = (TextView) view.findViewById(R.id.txt_interface_type);
        mDeviceTypeText = (TextView) view.findViewById(R.id.device_type);
        mCycleTypeText = (TextView) view.findViewById(R.id.txt_cycle_rule);
        mExceptionText = (TextView) view.findViewById(R.id.txt_exceptions);
        mSignatureImg= (ImageView) view.findViewById(R.id.img_signature);
        mDistanceUnitText = (TextView) view.findViewById(R.id.txt_distanceUnit);
        mDarkMapOff = (RadioButton) view.findViewById(R.id.night_mode_off);
        mDarkMapOn = (RadioButton) view.findViewById(R.id.night_mode_on);
        mDarkMapAuto = (RadioButton) view.findViewById(R.id.night_mode_auto);
        mScanButton = (Button) view.findViewById(R.id.scanDevice);

        mDarkThemeDashboardOff = (RadioButton) view.findViewById(R.id.dark_mode_off);
        mDarkThemeDashboardOn = (RadioButton) view.findViewById(R.id.dark_mode_on);

        final ImageView ivEld = (ImageView) view.findViewById(R.id.iv_eld);
        mEldTextView = (TextView) view.findViewById(R.id.tv_eld);
        TextView tvEldAnnotation = (TextView) view.findViewById(R.id.tv_eld_annotation);

        LinearLayout eldLayout = (LinearLayout) view.findViewById(R.id.layout_eld);
        LinearLayout eldInfoLayout = (LinearLayout) view.findViewById(R.id.layout_eld_info);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.layout_driver_state_configuration);

        mDistanceUnitLayout = (LinearLayout) view.findViewById(R.id.btn_distanceUnit);
        mExceptionsLayout = (LinearLayout) view.findViewById(R.id.btn_exceptions);
        mVehicleTypeLayout = (LinearLayout) view.findViewById(R.id.btn_vehicle_type);

        // Loaded early because getDistanceUnitLabel further down reads it to fill the distance
        // unit text.
        mDistanceUnit = mPreferencesHelper.getDistanceUnit();

        // The initial signature load follows the same local-file versus server-path rule as
        // mOnSignature.
        if (mSignatureImg != null) {

            PreferencesHelper preferences = new PreferencesHelper(getActivity());
            mSignature = preferences.getCurrentSignature();
            if (mSignature != null) {
                if(mSignature.startsWith("file://")) {
                    Picasso.get().invalidate(mSignature);
                    Picasso.get().load(mSignature).into(mSignatureImg);
                } else {
                    Log.d("SIGN", "https://eld.example" + mSignature);
                    SyncDataUtils.loadWithPicasso(getActivity(), mSignatureImg, System.getProperty("backend.host", "https://eld.example") + mSignature);
                }
            }

            // Tapping the signature image opens DialogSignature through onStartDraw.
            View signView = view.findViewById(R.id.img_signature);
            signView.setOnClickListener(onStartDraw);
        }
        // The additional settings request runs asynchronously. Its callback may toggle the OW flag
        // and strip OilFieldException after this method has already shown the exceptions.
        CheckAdditionalSettings task = new CheckAdditionalSettings();
        task.execute(getActivity());

        // The three setLast* calls below read helper, so it is assigned just before them.
        helper = new PreferencesHelper(getActivity());
        setLastCycleRuleForUser();
        setLastVehicleTypeForUser();
        if (isSingleVehicleTypeAvailable()) {
            mVehicleTypeText.setText(mPreferencesHelper.getAvailableVehicleTypes().get(0));
        }
        setLastExceptionsForUser();


        // When OW is disabled, OilFieldException is removed from the restored exceptions so it is
        // neither shown nor saved.
        if (!helper.isOWEnabled()) {
            mExceptionTypes.remove(ExceptionTypes.OilFieldException);
        }

        // isExempt holds the negation of isExemptFromEld, so true means the driver is not exempt;
        // setEldText and the icon and annotation choices below use that meaning.
        boolean isExempt = !helper.isExemptFromEld();

        setEldText(isExempt, helper.getIsAOBRD(), helper.getUseEld());

        // With neither ELD nor AOBRD in use, the ELD icon and annotation are hidden; otherwise the
        // icon shows eld_connected when isExempt is true and the annotation appears only when it
        // is false.
        if (!helper.getUseEld() && !helper.getIsAOBRD()) {
            ivEld.setVisibility(View.GONE);
            tvEldAnnotation.setVisibility(View.GONE);
        } else {
            ivEld.setImageDrawable(ContextCompat.getDrawable(getContext(), isExempt ? R.drawable.eld_connected : R.drawable.eld_disconnected));
            tvEldAnnotation.setVisibility(isExempt ? View.GONE : View.VISIBLE);
            tvEldAnnotation.setText(mPreferencesHelper.getEldAnnotation());
            ivEld.setVisibility(View.VISIBLE);
        }
        setupDriverStateConfLayout(view, linearLayout);

        // Passing true keeps the restored exceptions and refreshes their text instead of clearing
        // them, as a rule change does.
        setAllInfosAgainstRuleset(mCycleType, true);

        // A key of zero or below means no hardware is assigned, and the protocol label keeps its
        // layout text.
        int device = Vehicle.getHardwareDeviceKey(getActivity());
        if (device > 0) {
            InterfaceProtocol interfaceProtocol = InterfaceProtocol.fromId(device);
            if (interfaceProtocol != InterfaceProtocol.NONE) {
                mProtocolTypeText.setText(interfaceProtocol.name());
                ConnectionLog.i("CONNECTION", interfaceProtocol.name());
            }
        }

        // The scan button appears only in ELD or AOBRD mode; setNonVehicleMode may hide it again
        // further down.
        mScanButton.setVisibility(helper.getUseEld() || helper.getIsAOBRD() ? View.VISIBLE : View.GONE);

        // Passenger vehicles use their own cycle rule arrays. These resource ids are kept in
        // fields because mOnCycleRule and mOnNewCycleRule look labels up through them.
        mCycleRulesLabel = mVehicleType == VehicleType.Passenger ? R.array.cycle_rules_passenger_label : R.array.cycle_rules_label;
        mCycleRulesValues = mVehicleType == VehicleType.Passenger ? R.array.cycle_rules_passenger_values : R.array.cycle_rules_values;

        String[] cycleRulesLabels = getResources().getStringArray(mCycleRulesLabel);
        String[] cycleRulesValues = getResources().getStringArray(mCycleRulesValues);
        // searchIn gives the value's index, and the label at the same index is shown, so each
        // label array must stay parallel to its value array.
        int position = SetupRulesHelper.searchIn(mCycleType.name(), cycleRulesValues);
        mCycleTypeText.setText(cycleRulesLabels[position]);
        mExceptionText.setText(SetupRulesHelper.setExceptionText(mExceptionTypes, getActivity()));
        mDistanceUnitText.setText(getDistanceUnitLabel());

        // Shows the paired device. The final text is the address for every protocol except
        // CalAmpLMU3640, which shows "FL1_ELD" when the last EldService status is CONNECTED and an
        // empty text otherwise. With no stored address the layout text stays.
        mEldText = (TextView)view.findViewById(R.id.txt_eld);
        if (mEldText != null) {
            PreferencesHelper helper = new PreferencesHelper(getActivity());

            if (helper.getUseEld() || helper.getIsAOBRD()) {
                String address = EldService.getDeviceAddress(getActivity());
                if (address != null) {
                    BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                    if (btDevice != null && btDevice.getName() != null && !btDevice.getName().equals("")) {
                        mEldText.setText(btDevice.getName());
                    } else {
                        mEldText.setText(address);
                    }
                    if (mPreferencesHelper.getActiveProtocol() != InterfaceProtocol.CalAmpLMU3640) {
                        mEldText.setText(address);
                    } else {
                        if (EldService.getLastStatus(getActivity()) == EldStatus.CONNECTED) {
                            mEldText.setText("FL1_ELD");
                        } else {
                            mEldText.setText("");
                        }
                    }
                }
            } else {
                // Outside ELD and AOBRD modes the whole device row is hidden.
                view.findViewById(R.id.btn_eld).setVisibility(View.GONE);
            }
        }

        // Listeners are attached only after the fields they read have been filled above.
        view.findViewById(R.id.btn_vehicle_type).setOnClickListener(mOnVehicleRule);
        view.findViewById(R.id.btn_cycle_rule).setOnClickListener(mOnCycleRule);
        view.findViewById(R.id.btn_finish).setOnClickListener(mOnSave);
        mScanButton.setOnClickListener(onScanStart);
        mDistanceUnitLayout.setOnClickListener(mOnDistanceUnitClick);
        mExceptionsLayout.setOnClickListener(mOnExceptions);

        // Applies the exceptions row rules to the restored cycle rule.
        setExceptionsVisibility(mCycleType);

        // Only a BaseLeftMenuActivity host has the unidentified log menu; other hosts are skipped.
        updateUnidentifiedLogView();
        setDeviceTypeText();
        setNonVehicleMode(view);

        // The firmware check only stores its answer in preferences through
        // SimmaFirwareUpdgradeCheck and changes no view.
        new SimmaFirwareUpdgradeCheck().execute();
        setMapMode();
        setDarkMode();
        return view;
    }

    /**
     * Restores the last vehicle type and falls back to the configured default when the last one is
     * no longer in the available list. Example: last Passenger, available ["Property"] gives the
     * default from getDefaultVehicleType.
     */
    private void setLastVehicleTypeForUser() {
        mVehicleType = helper.getLastVehicleType();
        List<String> availableVehicleTypes = mPreferencesHelper.getAvailableVehicleTypes();
        if (!availableVehicleTypes.contains(mVehicleType.name())) {
            mVehicleType = VehicleType.valueOf(mPreferencesHelper.getDefaultVehicleType());
        }
    }

    /**
     * Keeps only the restored exceptions whose names are in the available list. Example: {A, B}
     * with available ["B"] leaves {B}. A null or empty set is left as it is.
     */
    private void setLastExceptionsForUser() {
        mExceptionTypes = helper.getLastExceptions();
        if (mExceptionTypes != null && !mExceptionTypes.isEmpty()) {
            List<String> availableExceptions = mPreferencesHelper.getAvailableExceptions();
            EnumSet<ExceptionTypes> set = EnumSet.noneOf(ExceptionTypes.class);
            for (ExceptionTypes exceptionTypes : mExceptionTypes) {
                if (availableExceptions.contains(exceptionTypes.name())) {
                    set.add(exceptionTypes);
                }
            }
            mExceptionTypes = set;
        }
    }

    /**
     * A null list counts as not single; mOnVehicleRule uses a true result to skip its dialog,
     * since there is nothing to choose.
     */
    private boolean isSingleVehicleTypeAvailable() {
        List<String> availableVehicleTypes = mPreferencesHelper.getAvailableVehicleTypes();
        return availableVehicleTypes != null && availableVehicleTypes.size() == 1;
    }

    /**
     * Same test for cycle rules; a true result makes mOnCycleRule return without showing a dialog.
     */
    private boolean isSingleCycleRuleAvailable() {
        List<String> availableCycleRules = mPreferencesHelper.getAvailableCycleRules();
        return availableCycleRules != null && availableCycleRules.size() == 1;
    }

    /**
     * Non-empty available exceptions switch mOnExceptions into filtering its list down to them.
     */
    private boolean isExceptionsAvailable() {
        List<String> availableExceptions = mPreferencesHelper.getAvailableExceptions();
        return availableExceptions != null && !availableExceptions.isEmpty();
    }
    /**
     * Checks run in priority order: no available exceptions or a Passenger vehicle hides the row,
     * then a null rule shows it, then Mexico and the four Canadian rules hide it, and any other
     * rule shows it. Example: Passenger with USA_70_8 is hidden by the earlier Passenger check.
     */
    private void setExceptionsVisibility(CycleRule cycleRule) {
        List<String> availableExceptions = mPreferencesHelper.getAvailableExceptions();
        if (availableExceptions == null || availableExceptions.isEmpty()) {
            mExceptionsLayout.setVisibility(View.GONE);
            return;
        }
        if (mVehicleType == VehicleType.Passenger) {
            mExceptionsLayout.setVisibility(View.GONE);
            return;
        }
        if (cycleRule == null) {
            mExceptionsLayout.setVisibility(View.VISIBLE);
            return;
        }
        switch (cycleRule) {
            case MEXICO:
            case CANADA_70_7_SOUTH:
            case CANADA_70_7_NORTH:
            case CANADA_120_14_SOUTH:
            case CANADA_120_14_NORTH:
                mExceptionsLayout.setVisibility(View.GONE);
                break;
            default:
                mExceptionsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the last cycle rule and falls back to getDefaultCycleRule when the last rule is no
     * longer offered. CycleRule.valueOf needs the stored default to be an exact constant name.
     */
    private void setLastCycleRuleForUser() {
        mCycleType = helper.getLastCycleType();

        if (!isLastSetCycleRuleStillAvailable(mCycleType)) {
            mCycleType = CycleRule.valueOf(mPreferencesHelper.getDefaultCycleRule());
        }
    }

    /**
     * A null or empty list returns false, which sends setLastCycleRuleForUser to the default rule.
     */
    private boolean isLastSetCycleRuleStillAvailable(CycleRule cycleRule) {
        PreferencesHelper helper = new PreferencesHelper(getContext());
        List<String> availableCycleRules = helper.getAvailableCycleRules();
        if (availableCycleRules == null || availableCycleRules.isEmpty()) return false;
        return availableCycleRules.contains(cycleRule.name());
    }

    /**
     * Selects the radio button matching the stored map mode; any mode outside AUTO, NORMAL and
     * NIGHT falls back to off.
     */
    private void setMapMode() {
        switch (helper.getMapMode()){
            case AUTO:
                mDarkMapAuto.setChecked(true);
                break;
            case NORMAL:
                mDarkMapOff.setChecked(true);
                break;
            case NIGHT:
                mDarkMapOn.setChecked(true);
                break;
            default:
                mDarkMapOff.setChecked(true);
        }
    }

    /**
     * Shows a hardware label for five protocols; any other protocol leaves the layout text
     * unchanged.
     */
    private void setDeviceTypeText() {
        InterfaceProtocol interfaceProtocol = InterfaceProtocol.fromId(Vehicle.getHardwareDeviceKey(getActivity()));
        switch (interfaceProtocol) {
            case Simma:
                mDeviceTypeText.setText(getString(R.string.hardware_type_prime8));
                break;
            case Geometris:
                mDeviceTypeText.setText(getString(R.string.hardware_type_prime8_connect));
                break;
            case IOSIX:
                mDeviceTypeText.setText(getString(R.string.hardware_type_prime8_compact));
                break;
            case Xirgo:
                mDeviceTypeText.setText(getString(R.string.hardware_type_xirgo));
                break;
            case PT30:
                mDeviceTypeText.setText(getString(R.string.hardware_type_pt_30));
                break;
        }
    }

    /**
     * Priority: not isExempt first, then AOBRD, then ELD use; when none applies the text is
     * cleared.
     */
    private void setEldText(boolean isExempt, boolean isAOBRD, boolean useEld) {
        if (!isExempt) {
            mEldTextView.setText(R.string.settings_not_required_use_eld);
        } else if(isAOBRD) {
            mEldTextView.setText(R.string.setting_required_aobrd);
        } else if(useEld) {
            mEldTextView.setText(R.string.settings_required_use_eld);
        } else {
            mEldTextView.setText("");
        }
    }

    private void updateUnidentifiedLogView() {
        if (getActivity() instanceof BaseLeftMenuActivity) {
            ((BaseLeftMenuActivity) getActivity()).setupUnidentifiedLogMenu();
        }
    }

    /**
     * Marks personal conveyance, yard moves and non-DOT trip with a check or an empty circle from
     * helper flags. The non-DOT row is hidden when its admin flag is off. Nothing happens when the
     * layout has no such section.
     */
    private void setupDriverStateConfLayout(View view, LinearLayout linearLayout) {

        if (linearLayout != null) {

            if (helper.isPersonalConveyenceEnabled()) {
                view.findViewById(R.id.img_pc).setBackground(getResources().getDrawable(R.drawable.check));
            } else {
                view.findViewById(R.id.img_pc).setBackground(getResources().getDrawable(R.drawable.unchecked_circle));
            }

            if (helper.isYardMovesEnabled()) {
                view.findViewById(R.id.img_ym).setBackground(getResources().getDrawable(R.drawable.check));
            } else {
                view.findViewById(R.id.img_ym).setBackground(getResources().getDrawable(R.drawable.unchecked_circle));
            }

            if (helper.isNonDotTripEnabled()) {
                view.findViewById(R.id.img_dot).setBackground(getResources().getDrawable(R.drawable.check));
            } else {
                view.findViewById(R.id.img_dot).setBackground(getResources().getDrawable(R.drawable.unchecked_circle));
            }

            if (!helper.isNonDotTripAdminEnabled()) {
                view.findViewById(R.id.non_dot_trip_lyt).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The inflater argument goes unused; the layout is inflated from the activity context without
     * attaching to the container, which the fragment framework does itself.
     */
    protected View getView(LayoutInflater  inflater,  ViewGroup  container) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_setup_rules, container, false);
    }

    /**
     * A Passenger vehicle saves an empty exception set, and the field is reset too, so later reads
     * match what was stored.
     */
    protected void saveSettings() {

        mExceptionTypes = mVehicleType == VehicleType.Passenger ? EnumSet.noneOf(ExceptionTypes.class) : mExceptionTypes;

        SetupRulesHelper.saveSettings(mExceptionTypes, mCycleType, mVehicleType, mDistanceUnit, getCurrentMapMode(), getActivity(), getCurrentDarkDashboardMode());
    }

    /**
     * Neither night nor off checked means AUTO; setMapMode always checks one button, so that is
     * the auto button.
     */
    private MapMode getCurrentMapMode() {

        if (mDarkMapOn.isChecked()) {
            return MapMode.NIGHT;
        } else if (mDarkMapOff.isChecked()) {
            return MapMode.NORMAL;
        } else {
            return MapMode.AUTO;
        }
    }

    /**
     * Clears the stored address, then scans if the adapter exists and is on. BLE first releases
     * any existing GATT connection and stops the ELD service; classic Bluetooth uses
     * BHelper.scanForEldDevices. Both paths report to postProcessingScannedItem. A missing adapter
     * shows an error, and an adapter that is off does nothing here.
     */
    private void scanEldDevices() {

        EldService.setDeviceAddress(getActivity(), null);
        ConnectionLog.d("CONNECTION" , "Scanning ELD Devices started");
        if (helper == null) {
            helper = new PreferencesHelper(getActivity());
        }
        BluetoothAdapter adapter = BluetoothHelper.getBluetoothAdapter(getActivity());
        if (adapter != null) {
            if (adapter.isEnabled()) {
                ConnectionLog.d("CONNECTION", "Manual BT scan initiated");
                showProgress(R.string.eld_progress_scanning);

                // The channel type is stored as the enum name, so it is compared as a string
                // against EldChannelType names.
                if (helper.getBTChanneltype().equals(EldChannelType.BLE.name())) {
                    // For BLE Scanning
                    if (EldApplication.getBluetoothGatt() != null) {
                        // Release the existing GATT connection before scanning
                        EldApplication.getBluetoothGatt().disconnect();
                        EldApplication.getBluetoothGatt().close();
                        // To make sure gatt connection is closed, Disabling EldService.
                        EldService.setEldEnabled(getActivity(), false);
                        EldApplication.closeBluetoothGatt();
                    }
                    // mSelectedUUID must already have been set by connectToHardwareWithType for
                    // the scan to target the right service.
                    BHelper.scanLeDevice(mSelectedUUID, new BHelper.LeScanResult() {
                        @Override
                        public void onFoundLeDevice(Map<String, BHelper.BTDevice> devices, Set<BluetoothDevice> uniqueDevices) {
                            postProcessingScannedItem(devices, uniqueDevices);
                        }
                    });
                } else if (helper.getBTChanneltype().equals(EldChannelType.Bluetooth.name())) {
                    // For BT scanning
                    BHelper.scanForEldDevices(getActivity(), new BHelper.ScanResult() {
                        @Override
                        public void onScanned(Map<String, BHelper.BTDevice> devices, Set<BluetoothDevice> uniqueDevices) {
                            postProcessingScannedItem(devices, uniqueDevices);
                        }
                    });
                }
            }
        } else {
            DialogHelper.showAlert(getActivity(),
                    getString(R.string.eld_error),
                    getString(R.string.eld_no_adapter));
        }
    }

    /**
     * Merges the scan results, then either connects, asks for a choice, or reports that nothing
     * was found. Example: with OBD2 and one device, the odometer dialog opens first; with J1939
     * and one device it connects at once and shows a toast; with three devices a sorted picker
     * appears.
     */
    private void postProcessingScannedItem(Map<String, BHelper.BTDevice> devices, Set<BluetoothDevice> uniqueDevices) {

        Iterator<String> keys = devices.keySet().iterator();
        while (keys.hasNext()) {
            Log.d("BLE", "Key: " + keys.next());
        }

        FragmentActivity activity = getActivity();
        // Except for CalAmpLMU3640, devices from the unique set that are missing from the map are
        // added with RSSI 0, so they still show up in the list.
        if (!helper.getActiveProtocol().equals(InterfaceProtocol.CalAmpLMU3640)) {
            for (BluetoothDevice device : uniqueDevices) {
                if (!devices.containsKey(device.getAddress())) {
                    devices.put(device.getAddress(), new BHelper.BTDevice(device, 0, device.getName()));
                }
            }
        }
        // A detached fragment drops the result without touching the progress view or showing
        // dialogs.
        if(activity != null) {
            hideProgress();
            if (devices != null && devices.size() > 0) {
                Map<String, BHelper.BTDevice> unsortedMap = devices;
                Map<String, BHelper.BTDevice> sortedDevices = sortHashMapByValues(unsortedMap);
                if (sortedDevices.size() == 1) {
                    if (mPreferencesHelper.getActiveProtocol().equals(InterfaceProtocol.OBD2)) {
                        BluetoothDevice singleDevice = sortedDevices.get(sortedDevices.keySet().iterator().next()).getDevice();
                        showOdometerInputDialog(singleDevice);
                    } else {
                        ConnectionLog.v("CONNECTION" , sortedDevices.entrySet().iterator().next().getValue().getDevice().getAddress() + " RSSI : " + sortedDevices.entrySet().iterator().next().getValue().getRssi());

                        BluetoothDevice singleDevice = sortedDevices.get(sortedDevices.keySet().iterator().next()).getDevice();
                        setDevice(singleDevice);
                        Toast.makeText(getActivity(), R.string.eld_found_message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The picker keys are BluetoothDevice objects and the values are display
                    // labels, kept in signal order by the LinkedHashMap.
                    Map<BluetoothDevice, String> btDeviceMapList = prepareBTDeviceList(sortedDevices);
                    DialogHelper.showSelect(activity, activity.getString(R.string.eld_dailog_select_device_title), btDeviceMapList, null, new DialogHelper.OnSelect<BluetoothDevice>() {
                        @Override
                        public void onSelect(BluetoothDevice value) {
                            if (mPreferencesHelper.getActiveProtocol().equals(InterfaceProtocol.OBD2)) {
                                showOdometerInputDialog(value);
                            } else {
                                setDevice(value);
                            }
                        }
                    });
                }
            } else {
                ConnectionLog.d("CONNECTION" , "No eld devices found");
                DialogHelper.showAlert(
                        activity,
                        activity.getString(R.string.eld_dialog_no_devices_title),
                        activity.getString(R.string.eld_dialog_no_devices_message));
            }
        }
    }

    /**
     * Builds picker labels in the sorted order. CalAmpLMU3640 devices are all labelled "FL1_ELD -
     * Signal Strength: ..." from BluetoothHelper.getSignalStrength. Others read "name-address
     * Range: Nm" from GorillaUtil.getRange, and a null name leaves just the address.
     */
    private Map<BluetoothDevice, String> prepareBTDeviceList(Map<String, BHelper.BTDevice> sortedDevices) {

        Map<BluetoothDevice, String> btDevicesRange = new LinkedHashMap<>();

        for (Map.Entry<String, BHelper.BTDevice> btDevices : sortedDevices.entrySet()) {

            BluetoothDevice btDevice = btDevices.getValue().getDevice();

            if (helper.getActiveProtocol().equals(InterfaceProtocol.CalAmpLMU3640)) {
                ConnectionLog.v("CONNECTION" , btDevices.getValue().getDevice().getAddress() + " RSSI : " + btDevices.getValue().getRssi());
                if (btDevice.getName() != null && "FL1_ELD".equals(btDevice.getName().trim())) {
                    btDevicesRange.put(btDevice, btDevice.getName().trim()  + " - " + "Signal Strength: " + BluetoothHelper.getSignalStrength(btDevices.getValue().getRssi()));
                } else {
                    btDevicesRange.put(btDevice, "FL1_ELD" + " - " + "Signal Strength: " + BluetoothHelper.getSignalStrength(btDevices.getValue().getRssi()));
                }
            } else {
                String name = btDevice.getName() == null ? "" :  btDevice.getName() + "-";
                btDevicesRange.put(btDevice, name + btDevice.getAddress() + " Range: " + GorillaUtil.getRange(btDevices.getValue().getRssi()) + "m");
            }
        }
        return btDevicesRange;
    }

    /**
     * Returns the entries ordered by BHelper.BTDevice's natural ordering. Values are sorted, and
     * each one is matched to the first unused key, in ascending key order, whose value equals it.
     * Example: {b: d2, a: d1} with d1 < d2 gives a then b.
     */
    private LinkedHashMap<String, BHelper.BTDevice> sortHashMapByValues(Map<String, BHelper.BTDevice> passedMap) {
        List<String> mapKeys = new ArrayList<>(passedMap.keySet());
        List<BHelper.BTDevice> mapValues = new ArrayList<>(passedMap.values());
        Collections.sort(mapValues);
        Collections.sort(mapKeys);

        LinkedHashMap<String, BHelper.BTDevice> sortedMap =
                new LinkedHashMap<>();

        Iterator<BHelper.BTDevice> valueIt = mapValues.iterator();
        while (valueIt.hasNext()) {
            BHelper.BTDevice val = valueIt.next();
            Iterator<String> keyIt = mapKeys.iterator();

            while (keyIt.hasNext()) {
                String key = keyIt.next();
                BHelper.BTDevice comp1 = passedMap.get(key);

                // Removing the matched key means two equal values are given two different keys
                // rather than one key twice.
                if (comp1.equals(val)) {
                    keyIt.remove();
                    sortedMap.put(key, val);
                    break;
                }
            }
        }
        return sortedMap;
    }

    /**
     * The system enable dialog answers in onActivityResult under REQUEST_ENABLE_BT; with no
     * adapter at all an error alert is shown instead.
     */
    private void requestBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            DialogHelper.showAlert(getActivity(),
                    getString(R.string.eld_error),
                    getString(R.string.eld_no_adapter));
        } else {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    /**
     * Skips connecting when the fragment is no longer attached, for example when a scan or dialog
     * result arrives late.
     */
    private void setDevice(BluetoothDevice device) {
        Context context = getActivity();
        if(context != null) {
            connectToNewDevice(device);
        }
    }

    /**
     * Stores the device address and object in EldService, updates the device label, and starts the
     * ELD service for the stored channel type. The label ends up as the address, except for
     * CalAmpLMU3640, which shows the device name or "FL1_ELD" when the name is null.
     */
    private void connectToNewDevice(BluetoothDevice device) {
        ConnectionLog.d("CONNECTION" , "Device found :" + device.getName() + " " + device.getAddress());
        EldService.setDeviceAddress(getActivity(), device.getAddress());
        EldService.setBTDevice(device);
        if (device.getName() != null && !device.getName().equals("")) {
            InterfaceProtocol interfaceProtocol = InterfaceProtocol.fromId(Vehicle.getHardwareDeviceKey(getActivity()));
            if (interfaceProtocol == InterfaceProtocol.Geometris) {
                mEldText.setText(device.getName());
            } else {
                mEldText.setText(device.getAddress());
            }
        } else {
            mEldText.setText(device.getAddress());
        }

        // This branch decides the final label, replacing the text set just above.
        if (mPreferencesHelper.getActiveProtocol() != InterfaceProtocol.CalAmpLMU3640 ) {
            mEldText.setText(device.getAddress());
        } else {
            mEldText.setText(device.getName() == null ? "FL1_ELD" : device.getName());
        }

        if (helper == null) {
            helper = new PreferencesHelper(getActivity());
        }
        if (helper.getBTChanneltype().equals(EldChannelType.Bluetooth.name())) {
            // An unbonded device gets a bond request before the classic Bluetooth service is
            // started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && device.getBondState() == BluetoothDevice.BOND_NONE) {
                ConnectionLog.d("CONNECTION", "Device is in Bond None state");
                device.createBond();
            }

            // Classic Bluetooth starts the service only if it is not already running.
            if (!EldService.sIsEldEnabled) {
                EldService.setEldEnabled(getActivity(), true); // To enable Bluetooth service
            }
        } else {
            EldService.setEldEnabled(getActivity(), false);  // Disabling and enabling ELD to connect to newly selected Eld device.
            EldService.setEldEnabled(getActivity(), true); // To enable BLE service
        }
    }

    /**
     * Disabling the menu here, and again in onStart, keeps the driver on this screen until onStop
     * enables it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setMenuEnabled(false);
    }

    /**
     * Only REQUEST_ENABLE_BT is handled: RESULT_OK resumes the scan, and a refusal leaves pairing
     * stopped with no message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    scanEldDevices();
                }
                break;
        }
    }


    /**
     * The login is marked as passed before navigating, so the driver leaves setup for the first
     * role screen.
     */
    private void openDashBoardScreen() {
        CredentialsHelper credentialsHelper = new CredentialsHelper(getActivity());
        credentialsHelper.markLoginPass();
        RoleActivityHelper.goToFirstFragment(getActivity());
    }

    /**
     * Shows the vehicle type label, then sets the vehicle type and exceptions rows for the rule.
     * canCheckOWAvailability true, as on the first load, keeps the exceptions and refreshes their
     * text; false, as after a rule change, clears them. Mexico and the Canadian rules leave
     * exceptions as they are.
     */
    private void setAllInfosAgainstRuleset(CycleRule ruleName, boolean canCheckOWAvailability) {

        mVehicleTypeLabels = getResources().getStringArray(R.array.vehicle_types_labels);
        mVehicleTypeValues = getResources().getStringArray(R.array.vehicle_types_values);
        int position = SetupRulesHelper.searchIn(mVehicleType.name(), mVehicleTypeValues);
        mVehicleTypeText.setText(mVehicleTypeLabels[position]);
        switch (ruleName) {

            case USA_60_7:
            case USA_70_8:
                mVehicleTypeLayout.setVisibility(View.VISIBLE);
                setExceptionsVisibility(ruleName);
                // USA rules show the vehicle type row; clearing leaves the exceptions text to the
                // caller, which mOnNewCycleRule has already emptied.
                if (canCheckOWAvailability) {
                    mExceptionText.setText(SetupRulesHelper.setExceptionText(mExceptionTypes, getActivity()));
                } else {
                    mExceptionTypes.clear();
                }
                int index = 0;
                boolean exceptions[] = new boolean[getResources().getStringArray(R.array.exceptions_labels).length];
                for (String value : getResources().getStringArray(R.array.exceptions_values)) {

                    exceptions[index] = mExceptionTypes.contains(ExceptionTypes.valueOf(value));
                    index++;
                }
                break;
            // Texas hides the vehicle type row and, on a rule change, clears both the set and its
            // text.
            case TEXAS_70_7:

                if (canCheckOWAvailability) {
                    mExceptionText.setText(SetupRulesHelper.setExceptionText(mExceptionTypes, getActivity()));
                } else {
                    mExceptionTypes.clear();
                    mExceptionText.setText("");
                }
                mVehicleTypeLayout.setVisibility(View.GONE);
                setExceptionsVisibility(ruleName);

                index = 0;
                exceptions = new boolean[getResources().getStringArray(R.array.exceptions_intrastate_texas_labels).length];
                for (String value : getResources().getStringArray(R.array.exceptions_intrastate_texas_values)) {

                    exceptions[index] = mExceptionTypes.contains(ExceptionTypes.valueOf(value));
                    index++;
                }
                break;
            case MEXICO:
                mVehicleTypeLayout.setVisibility(View.GONE);
                setExceptionsVisibility(ruleName);
                break;
            case CANADA_70_7_SOUTH:
            case CANADA_70_7_NORTH:
            case CANADA_120_14_SOUTH:
            case CANADA_120_14_NORTH:
                mVehicleTypeLayout.setVisibility(View.GONE);
                setExceptionsVisibility(ruleName);
                break;
            default:
                mVehicleTypeLabels = getResources().getStringArray(R.array.vehicle_types_labels);
                mVehicleTypeValues = getResources().getStringArray(R.array.vehicle_types_values);

                // LOCAL_RADIUS hides the vehicle type row like the non-US rules; every other
                // unlisted rule shows it.
                if (ruleName == CycleRule.LOCAL_RADIUS) {
                    mVehicleTypeLayout.setVisibility(View.GONE);
                } else {
                    mVehicleTypeLayout.setVisibility(View.VISIBLE);
                }

                setExceptionsVisibility(ruleName);

                if (canCheckOWAvailability) {
                    mExceptionText.setText(SetupRulesHelper.setExceptionText(mExceptionTypes, getActivity()));
                } else {
                    mExceptionTypes.clear();
                }
                index = 0;
                boolean[] defaultRuleExceptions= new boolean[getResources().getStringArray(R.array.exceptions_labels).length];
                String[] arrays = getResources().getStringArray(R.array.exceptions_values);

                // With OW disabled, the entry at index 2 of the values array is dropped before
                // building the checked states.
                if (helper != null && !helper.isOWEnabled()) {
                    arrays = ArrayUtils.remove(arrays, 2);
                }
                for (String value : arrays) {
                    defaultRuleExceptions[index] = mExceptionTypes.contains(ExceptionTypes.valueOf(value));
                    index++;
                }
        }
    }

    /**
     * Collects an odometer reading before connecting an OBD2 device. The dialog cannot be
     * cancelled, so the only way out is a valid save, which stores the odometer and the current
     * time and then connects through setDevice.
     */
    protected void showOdometerInputDialog(final BluetoothDevice device) {

        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptView = li.inflate(R.layout.dialog_odometer, null);

        // The positive button gets a null listener here so that AlertDialog's automatic dismiss on
        // click does not close the dialog when the input is invalid.
        final androidx.appcompat.app.AlertDialog alertD = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setView(promptView)
                .setPositiveButton(R.string.save_button_title, null)
                .setCancelable(false)
                .create();

        // The real button listener is attached in onShow, because getButton returns the button
        // only once the dialog is showing.
        alertD.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button btnSave = ((androidx.appcompat.app.AlertDialog) dialog)
                        .getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);

                final EditText input = (EditText) promptView.findViewById(R.id.odometer_prompt_text);

                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Checks run in order. Example: "   " hits the empty check, "12a" fails
                        // the digits regex, "0" passes the regex but fails isValidOdometerValue,
                        // and "125000" is saved.
                        if (input.getText() == null || "".equals(input.getText().toString()) || input.getText().toString().trim().length() == 0) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.fragment_inspection_dialog_error_no_odometer_message),
                                    Toast.LENGTH_SHORT).show();
                        } else if (!input.getText().toString().trim().matches(mRegexNumbersOnly)) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.fragment_inspection_dialog_error_no_odometer_message),
                                    Toast.LENGTH_SHORT).show();
                        } else if (!isValidOdometerValue(input.getText().toString())) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.fragment_inspection_dialog_error_invalid_odometer_message),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Double.valueOf skips surrounding whitespace, so untrimmed text that
                            // passed the trimmed checks still parses.
                            helper.setLastOdometer(Double.valueOf(input.getText().toString()));
                            helper.setLastEngineHours(System.currentTimeMillis());
                            setDevice(device);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        alertD.show();
    }

    /**
     * Truncates the parsed value and checks 1..ODOMETER_MAX. Examples: "9999999" gives true,
     * "10000000" gives false, and a very long digit string parses to a huge float whose long cast
     * exceeds the bound.
     */
    private boolean isValidOdometerValue(String value) {
        long result = (long) Float.parseFloat(value);
        return result > 0 && result <= ODOMETER_MAX;
    }

    /**
     * Calls BluetoothGatt's non-public "refresh" method through reflection and returns its result;
     * any reflection or invocation failure is logged and gives false.
     */
    private boolean refreshDeviceCache(BluetoothGatt mBluetoothGatt) {
        try {
            Method localMethod = mBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return (Boolean) localMethod.invoke(mBluetoothGatt);
            }
        } catch (Exception localException) {
            Log.e("GATT", "An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * Applies a newly picked cycle rule. When the saved last rule is Canadian, RulesHolder decides
     * whether the accumulated rest allows the switch; from any other rule the switch always goes
     * ahead. A refused switch only shows a toast.
     */
    private DialogHelper.OnSelect<String> mOnNewCycleRule = new DialogHelper.OnSelect<String>() {
        @Override
        public void onSelect(String value) {
            // Exceptions are reset before the check, whatever its outcome.
            mExceptionText.setText("");
            mExceptionTypes = EnumSet.noneOf(ExceptionTypes.class);
            boolean switchCycle = true;
            // The check uses the cycle rule saved in preferences, not the unsaved choice held in
            // mCycleType.
            switch (mPreferencesHelper.getLastCycleType()) {
                case CANADA_70_7_SOUTH:
                case CANADA_70_7_NORTH:
                case CANADA_120_14_SOUTH:
                case CANADA_120_14_NORTH:
                    switchCycle = RulesHolder.getInstance().isRestSufficentToSwitchCycle(mPreferencesHelper.getLastCycleType(), CycleRule.valueOf(value));
                    break;
            }

            if (switchCycle) {
                // Passing false to setAllInfosAgainstRuleset clears exceptions under the new rule,
                // and the label is then read from the vehicle type's current cycle arrays.
                mCycleType = CycleRule.valueOf(value);
                setAllInfosAgainstRuleset(mCycleType, false);

                String[] cycleRulesLabels = getResources().getStringArray(mCycleRulesLabel);
                String[] cycleRulesValues = getResources().getStringArray(mCycleRulesValues);
                int position = SetupRulesHelper.searchIn(mCycleType.name(), cycleRulesValues);
                mCycleTypeText.setText(cycleRulesLabels[position]);

            } else {
                Toast.makeText(getActivity(), R.string.error_message_cycle_switch, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private DistanceUnit mDistanceUnit;

    private LinearLayout mDistanceUnitLayout;
    private TextView mDistanceUnitText;

    private Button mScanButton;

    private TextView mProtocolTypeText;

    /**
     * The scan button handler: pairing starts only when RulesHolder reports a Bluetooth compatible
     * Android device; otherwise a toast explains why.
     */
    View.OnClickListener onScanStart = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (RulesHolder.isBluetoothCompatibleAndroidDevice()) {
                connectToHardwareWithType();
            } else {
                showDeviceNotCompatibleAlert();
            }
        }
    };

    // ---------------------------------------
    // Apply selected vehicle type and cycle rule
    // ---------------------------------------

    private PreferencesHelper mPreferencesHelper;
    /**
     * Stores the picked vehicle type, updates its label and the exceptions row, and switches the
     * cycle rule arrays so the next cycle dialog lists the matching rules. The cycle rule already
     * shown is not changed here.
     */
    private DialogHelper.OnSelect<String> mOnNewVehicleRule = new DialogHelper.OnSelect<String>() {
        @Override
        public void onSelect(String value) {
            mVehicleType = VehicleType.valueOf(value);
            int position = SetupRulesHelper.searchIn(mVehicleType.name(), mVehicleTypeValues);
            mVehicleTypeText.setText(mVehicleTypeLabels[position]);
            setExceptionsVisibility(mCycleType);
            mCycleRulesLabel = mVehicleType == VehicleType.Passenger ? R.array.cycle_rules_passenger_label : R.array.cycle_rules_label;
            mCycleRulesValues = mVehicleType == VehicleType.Passenger ? R.array.cycle_rules_passenger_values : R.array.cycle_rules_values;
        }
    };

    /**
     * Does nothing when only one vehicle type is available. Otherwise it maps every value to its
     * label and preselects the current type; the HashMap gives no fixed order. It relies on
     * mVehicleTypeValues and mVehicleTypeLabels set by setAllInfosAgainstRuleset.
     */
    private View.OnClickListener mOnVehicleRule = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isSingleVehicleTypeAvailable()) return;
            Map<String, String> rules = new HashMap<>();
            String[] vehicleTypeValues = getResources().getStringArray(R.array.vehicle_types_values);
            for (String vehicleTypeValue : vehicleTypeValues) {
                int position = SetupRulesHelper.searchIn(vehicleTypeValue, mVehicleTypeValues);
                rules.put(vehicleTypeValue, mVehicleTypeLabels[position]);
            }
            DialogHelper.showSelect(getActivity(), getString(R.string.fragment_setup_rules_txt_vehicle_type), rules, mVehicleType.name(), mOnNewVehicleRule);
        }
    };

    private LinearLayout mExceptionsLayout;
    private LinearLayout mVehicleTypeLayout;
    private TextView mVehicleTypeText;
    private TextView mDeviceTypeText;
    private String[] mVehicleTypeLabels;
    private String[] mVehicleTypeValues;
    private VehicleType mVehicleType;

    private TextView mCycleTypeText;
    private int mCycleRulesLabel;
    private int mCycleRulesValues;
    private CycleRule mCycleType;
    private RadioButton mDarkMapOff;
    private RadioButton mDarkMapOn;
    private RadioButton mDarkMapAuto;

    /**
     * Lists the rules in the order getAvailableCycleRules returns them, skipping any that are
     * missing from the current arrays, such as non-passenger rules for a Passenger vehicle. The
     * LinkedHashMap keeps that order in the dialog.
     */
    private View.OnClickListener mOnCycleRule = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isSingleCycleRuleAvailable()) return;
            Map<String, String> rules = new LinkedHashMap<>();
            String[] cycleRulesLabels = getResources().getStringArray(mCycleRulesLabel);
            String[] cycleRulesValues = getResources().getStringArray(mCycleRulesValues);
            List<String> availableCycleRules = new PreferencesHelper(getContext()).getAvailableCycleRules();
            for (String cycleRulesValue : availableCycleRules) {
                if (!SetupRulesHelper.contains(cycleRulesValue, cycleRulesValues)) continue;
                int position = SetupRulesHelper.searchIn(cycleRulesValue, cycleRulesValues);
                rules.put(cycleRulesValue, cycleRulesLabels[position]);
            }
            DialogHelper.showSelect(getActivity(), getString(R.string.fragment_setup_rules_txt_cycle_rule), rules, mCycleType.name(), mOnNewCycleRule);
        }
    };

    private TextView mExceptionText;
    private EnumSet<ExceptionTypes> mExceptionTypes;
    private TextView mEldText;
    private TextView mEldTextView;

    private DialogInterface.OnMultiChoiceClickListener mOnChoiceException = new DialogInterface.OnMultiChoiceClickListener() {
    // when checkbox selected
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which indexes the mExceptionsValues array as last built and filtered by mOnExceptions,
        // so the two must come from the same dialog.
        ExceptionTypes exceptionType = ExceptionTypes.valueOf(mExceptionsValues[which]);
        if (isChecked) {
            mExceptionTypes.add(exceptionType);
        } else {
            mExceptionTypes.remove(exceptionType);
        }
        // The set and its text change on every tick, which is why the OK button only needs to
        // close the dialog.
        mExceptionText.setText(SetupRulesHelper.setExceptionText(mExceptionTypes, getActivity()));
    }
    };

    private String mExceptionsValues[];
    private String mExceptionsLabels[];
    /**
     * Picks the exception arrays for the current cycle rule (Canadian, Texas or the general list).
     * Outside the Canadian set it drops index 2 when OW is disabled, and when available exceptions
     * exist it narrows the list to them in their stored order. It then shows a multi-choice dialog
     * checked from mExceptionTypes.
     */
    private View.OnClickListener mOnExceptions = new View.OnClickListener() {
        public void onClick(View v) {

            if (getActivity() == null)
                return;
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            mExceptionsValues= getResources().getStringArray(R.array.exceptions_values);
            mExceptionsLabels = getResources().getStringArray(R.array.exceptions_labels);

            int size = 0;

            switch (mCycleType) {
                case CANADA_70_7_SOUTH:
                case CANADA_70_7_NORTH:
                case CANADA_120_14_SOUTH:
                case CANADA_120_14_NORTH:
                    size = getResources().getStringArray(R.array.exceptions_canada_labels).length;
                    mExceptionsValues= getResources().getStringArray(R.array.exceptions_canada_values);
                    mExceptionsLabels = getResources().getStringArray(R.array.exceptions_canada_labels);
                    break;
                case TEXAS_70_7:
                    size = getResources().getStringArray(R.array.exceptions_intrastate_texas_labels).length;
                    mExceptionsValues= getResources().getStringArray(R.array.exceptions_intrastate_texas_values);
                    mExceptionsLabels = getResources().getStringArray(R.array.exceptions_intrastate_texas_labels);

                    if (helper != null && !helper.isOWEnabled()) {
                        mExceptionsValues = ArrayUtils.remove(mExceptionsValues, 2);
                        mExceptionsLabels = ArrayUtils.remove(mExceptionsLabels, 2);
                    }
                    break;
                case USA_60_7:
                case USA_70_8:
                    size = getResources().getStringArray(R.array.exceptions_labels).length;
                    mExceptionsValues= getResources().getStringArray(R.array.exceptions_values);
                    mExceptionsLabels = getResources().getStringArray(R.array.exceptions_labels);

                    if (helper != null && !helper.isOWEnabled()) {
                        mExceptionsValues = ArrayUtils.remove(mExceptionsValues, 2);
                        mExceptionsLabels = ArrayUtils.remove(mExceptionsLabels, 2);
                    }
                    break;
                default:
                    size = getResources().getStringArray(R.array.exceptions_labels).length;
                    mExceptionsValues= getResources().getStringArray(R.array.exceptions_values);
                    mExceptionsLabels = getResources().getStringArray(R.array.exceptions_labels);

                    if (helper != null && !helper.isOWEnabled()) {
                        mExceptionsValues = ArrayUtils.remove(mExceptionsValues, 2);
                        mExceptionsLabels = ArrayUtils.remove(mExceptionsLabels, 2);
                    }
                    break;
            }
            // Example: available ["B", "Z"] against values ["A", "B"] keeps only B with its label,
            // because Z is not offered for this rule.
            if (isExceptionsAvailable()) {
                List<String> availableExceptions = mPreferencesHelper.getAvailableExceptions();
                List<String> filteredLabels = new ArrayList<>();
                List<String> filteredValues = new ArrayList<>();
                for (String availableException : availableExceptions) {
                    if (!SetupRulesHelper.contains(availableException, mExceptionsValues)) continue;
                    int id = SetupRulesHelper.searchIn(availableException, mExceptionsValues);
                    filteredLabels.add(mExceptionsLabels[id]);
                    filteredValues.add(availableException);
                }
                mExceptionsLabels = filteredLabels.toArray(new String[0]);
                mExceptionsValues = filteredValues.toArray(new String[0]);
            }
            // define checkbox state
            int i = 0;
            boolean exceptionsSelected[] = new boolean[size];
            for (String value : mExceptionsValues) {
                // ExceptionTypes.valueOf needs every remaining value string to be an exact enum
                // constant name.
                exceptionsSelected[i] = mExceptionTypes.contains(ExceptionTypes.valueOf(value));
                i++;
            }
            builder.setMultiChoiceItems(mExceptionsLabels, exceptionsSelected, mOnChoiceException);

            // Choices are already applied by mOnChoiceException, so OK only closes, and the dialog
            // cannot be dismissed any other way.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    };

    private String mSignature;
    private ImageView mSignatureImg;

    // -------------------------------------
    // Navigation to signature view
    // -------------------------------------
    private View.OnClickListener onStartDraw = new View.OnClickListener() {
        // Opens the signature pad; a saved signature comes back through the mOnSignature
        // broadcast.
        public void onClick(View v) {
            DialogSignature drawDialog = new DialogSignature();
            drawDialog.show(getFragmentManager(), SetupRulesFragment.class.getName());
        }
    };

    /**
     * Offers the distance_units array and preselects index 1 for KM and 0 otherwise; a pick of 0
     * means MILES and any other index KM. The array must keep miles first and kilometres second.
     */
    private View.OnClickListener mOnDistanceUnitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] distanceUnits = getResources().getStringArray(R.array.distance_units);

            int checked = mDistanceUnit == DistanceUnit.KM ? 1 : 0;

            DialogHelper.showSelect(getContext(), getString(R.string.fragment_setup_rules_txt_distanceUnit), distanceUnits, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDistanceUnit = which == 0 ? DistanceUnit.MILES : DistanceUnit.KM;
                    mDistanceUnitText.setText(distanceUnits[which]);
                    dialog.dismiss();
                }
            });
        }
    };


    /**
     * Uses the same index order as the distance unit dialog: index 0 for MILES, index 1 for every
     * other unit.
     */
    private String getDistanceUnitLabel(){
        String[] distanceUnits = getResources().getStringArray(R.array.distance_units);
        return mDistanceUnit == DistanceUnit.MILES ? distanceUnits[0] : distanceUnits[1] ;
    }


    /**
     * Runs after the ELD visibility checks above it, so in NON_VEHICLE state it hides the scan
     * button, device row and ELD info whatever the ELD settings are.
     */
    private void setNonVehicleMode(View view) {

        if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
            mScanButton.setVisibility(View.GONE);
            view.findViewById(R.id.btn_eld).setVisibility(View.GONE);
            view.findViewById(R.id.layout_eld_info).setVisibility(View.GONE);
        }

    }

    /**
     * Registers the signature receiver that onStop removes, so the two must stay paired across the
     * start and stop cycle.
     */
    @Override
    public void onStart(){

        super.onStart();
        setMenuEnabled(false);

        if (getActivity() != null) {
            DialogSignature.registerLIstener(getActivity(), mOnSignature);

            InterfaceProtocol activeProtocol = InterfaceProtocol.fromId(Vehicle.getHardwareDeviceKey(getActivity()));

            // For PT30 hardware, a missing current vehicle id is logged.
            if (activeProtocol == InterfaceProtocol.PT30) {

                if (mPreferencesHelper == null) {
                    mPreferencesHelper = new PreferencesHelper(getActivity());
                }

                if (RulesHolder.getInstance().getCurrentVehicleId() <= 0) {

                    Log.d("ATLAS", "getCurrentVehicleId() <= 0L");
                }
            }
        }
    }

    @Override
    public void onStop(){

        super.onStop();

        // Enables the menu that onAttach and onStart disabled.
        setMenuEnabled(true);
        if (getActivity() != null) {
            getActivity().unregisterReceiver(mOnSignature);
        }
    }

    /**
     * Builds a dismissible notification that opens DriverActivity. On API 26 and later it first
     * creates the GENERAL_CHANNEL_ID channel, which repeated calls simply recreate.
     */
    public Notification getBlutoothBackgroundNotification() {
        Intent goToActivity = new Intent(getActivity(), DriverActivity.class);
        // Request code 2 and flag 0 are passed to PendingIntent.getActivity unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 2, goToActivity, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(GENERAL_CHANNEL_ID, "Shift General", importance);
            notificationChannel.setDescription("Channel for general notification.");
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity(), GENERAL_CHANNEL_ID);

        mBuilder.setOngoing(false)
                .setContentTitle("Shift")
                .setContentText("This app is using Bluetooth in background.")
                .setSmallIcon(R.mipmap.ic_launcher);

        return mBuilder.build();
    }

    /**
     * doInBackground only enqueues the request; the callback decides the OW flag. A true showOW
     * enables it. Anything else disables it and removes OilFieldException from RulesHolder and
     * from the screen's set, refreshing the text on the UI thread. Exceptions are then re-read
     * from preferences and stripped again if OW is off. Null data or failure only logs.
     */
    private class CheckAdditionalSettings extends AsyncTask<Activity, Void, Void> {

        @Override
        protected Void doInBackground(final Activity... params) {


            NetworkProvider.getProvider().enqueueCall(
                    NetworkProvider.getProvider().getSettingsSyncService().getAdditionalRules(),
                    new ApiCallback<AdditionalSettings>() {

                        @Override
                        public void onSuccess(final AdditionalSettings data) {

                            // The activity passed to execute in onCreateView is used for
                            // preferences and UI thread posting.
                            Activity activity = params[0];

                            if (data != null) {
                                Log.d("SIMMA_OTA", "getAdditionalRules getShowOW : " + data.getShowOW());
                                if (data.getShowOW() != null && data.getShowOW()) {
                                    new PreferencesHelper(activity).setIsOWEnabled(true);
                                } else {
                                    new PreferencesHelper(activity).setIsOWEnabled(false);

                                    RulesHolder vh = RulesHolder.getInstance();
                                    vh.removeException(ExceptionTypes.OilFieldException);
                                    mExceptionTypes.remove(ExceptionTypes.OilFieldException);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            mExceptionText.setText(SetupRulesHelper.setExceptionText(mExceptionTypes, activity));
                                        }
                                    });
                                }
                                // Re-reading the saved exceptions replaces mExceptionTypes, so
                                // OilFieldException is removed again below when OW is off.
                                setLastExceptionsForUser();
                                if (!helper.isOWEnabled()) {
                                    mExceptionTypes.remove(ExceptionTypes.OilFieldException);
                                }
                                mExceptionText.setText(SetupRulesHelper.setExceptionText(mExceptionTypes, getActivity()));
                            } else {
                                Log.d("SIMMA_OTA", "getAdditionalRules getShowOW : null");
                            }

                        }

                        @Override
                        public void onFailure(final ApiError error) {
                            Log.d("SIMMA_OTA", "getAdditionalRules API failed");
                        }
                    }
            );

            return null;
        }

    }

    /**
     * Asks the server whether a firmware update is needed and stores the answer in preferences
     * through mPreferencesHelper; a failure is only logged.
     */
    private class SimmaFirwareUpdgradeCheck extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... params) {
            NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getSimmaFirmwareVersionCheckServiceWithToken().isfirmwareUpdateNeeded(), new ApiCallback<SimmaFirmwareUpdateDetails>() {
                @Override
                public void onSuccess(SimmaFirmwareUpdateDetails data) {
                    mPreferencesHelper.setSimmaFirmwareUpgradeNeeded(data.ismIsFirmwareUpdateNeeded());
                }

                @Override
                public void onFailure(final ApiError error) {
                    Log.d("SIMMA_OTA", "isfirmwareUpdateNeeded API failed");
                }
            });

            return null;
        }

    }

    @Override
    public boolean canExitImmediate() {
        return true;
    }


    @Override
    public int getTitle() {
        return R.string.fragment_setup_rules_title;
    }

    /**
     * Checks the dashboard theme button for the stored dark mode. NORMAL checks off; NIGHT and any
     * other mode check on.
     */
    private void setDarkMode() {

        switch (helper.getDarkMode()) {
            case NORMAL:
                mDarkThemeDashboardOff.setChecked(true);
                break;
            case NIGHT:
                mDarkThemeDashboardOn.setChecked(true);
                break;
            default:
                mDarkThemeDashboardOn.setChecked(true);
        }
    }

    /**
     * Any state other than the on button being checked is treated as NORMAL.
     */
    private DarkMode getCurrentDarkDashboardMode() {
        if (mDarkThemeDashboardOn.isChecked()) {
            return DarkMode.NIGHT;
        } else if (mDarkThemeDashboardOff.isChecked()) {
            return DarkMode.NORMAL;
        } else {
            return DarkMode.NORMAL;
        }
    }

    /**
     * Posts two sticky events, which EventBus keeps for subscribers that register later, then
     * saves settings. Navigation needs a stored signature: with one, the driver goes to
     * PoliciesFragment if the subscriptions contain the POLICIES_AND_PROCEDURES ordinal, or to the
     * dashboard otherwise. Without one, the signature dialog opens and the driver stays here until
     * finish is tapped again.
     */
    private void saveSettingsAndNavigateToNextScreen() {
        EventBus.getDefault().postSticky(new MessageEvent(5));
        EventBus.getDefault().postSticky(new MessageEvent(9));
        saveSettings();
        PreferencesHelper preferences = new PreferencesHelper(getActivity());
        String  currentSignature = preferences.getCurrentSignature();
        if (currentSignature != null) {
            if (RulesHolder.getInstance().getSubscriptions().contains(SubscriptionStatus.POLICIES_AND_PROCEDURES.ordinal())) {
                startFragment(new PoliciesFragment());
            } else {
                openDashBoardScreen();
            }
        } else {
            new DialogSignature().show(getFragmentManager(), DialogSignature.class.getName());
        }
    }

}
