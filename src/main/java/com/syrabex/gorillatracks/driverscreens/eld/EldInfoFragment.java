/*
 * Shows live ELD readings (odometer, speed, engine hours) with a freshness state for each, and
 * runs firmware update flows for IOSIX and PT30 devices. A data broadcast receiver fills in values
 * and timestamps, and a handler runnable re-colours the state labels every 15 seconds, so a stale
 * value turns orange and then red even when no new broadcast arrives. The update button sends
 * IOSIX devices through a version check, a broadcast to the ELD service and status callbacks that
 * drive a progress dialog. PT30 devices go through an update check, TrackerService.upgrade() and
 * an upgrade-status receiver. Receivers are registered in onStart and removed in onStop, so
 * updates reach the screen only while it is started.
 */
package com.syrabex.gorillatracks.driverscreens.eld;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.app.fleetlocate.R;
import com.iosix.eldblelib.EldFirmwareUpdateCallback;
import com.iosix.eldblelib.EldManager;
import com.pt.sdk.TrackerService;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.commonscreens.UpdateProgressDialog;
import com.syrabex.gorillatracks.driverscreens.eld.task.CheckForAtlasUpdatesTask;
import com.syrabex.gorillatracks.driverscreens.eld.task.CheckVersionTask;
import com.syrabex.gorillatracks.services.DoublesHelper;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLogType;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.DistanceUnit;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.BluetoothHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.hodinv.eldlib.application.PT30Hardware.AtlasDataInfo;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.iosix.IosixFirmwareUpdateStatusBroadCast;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

public class EldInfoFragment extends ContentFragment {
    /**
     * Period of the state-refresh loop; the age thresholds below are judged against the time of
     * the last received value, not against this period.
     */
    private final static long DELAY = 15 * 1000; // 15 sec
    /**
     * A value older than this (but not older than BIG_DELAY) is shown as delayed; exactly 10000 ms
     * still counts as fresh because the comparison is strictly greater.
     */
    private final static long LOW_DELAY = 10 * 1000; // 10 sec
    /**
     * A value older than this is shown as an error state.
     */
    private final static long BIG_DELAY = 30 * 1000; // 30 sec
    private final static int REQUEST_BT_ENABLE = 101;
    private final static int REQUEST_BASE = 100;
    /**
     * Substrings searched for in IOSIX update status text; the callback tests them in declaration
     * order with contains, so the first match wins.
     */
    private final static CharSequence DOWNLOADING_FIRMWARE_UPDATE = "Downloading firmware update file from server";
    private final static CharSequence INITIATING_FIRWARE_UPDATE = "Initiating firmware update";
    private final static CharSequence BYTES_UPLOADED = "Bytes Uploaded";
    private final static CharSequence UPDATE_COMPLETED = "Update completed";
    private final static CharSequence ERROR = "Error";
    private TextView mSpeed, mOdometer, mEngineHours, mSpeedState, mOdometerState, mEngineHoursState,
            mEngine, mSerialKey;
    private Button mUpdateFirmware, mBtnUpdatePT30Odo;
    private CheckBox mCheckBox, mEnableManualSwitchCheckBox;
    private Dialog mFirmwareUpdateDialog;
    private Handler mHandler;
    /**
     * Wall-clock time of the last non-negative odometer value; it starts at 0, so until data
     * arrives the age exceeds BIG_DELAY and the state shows as an error.
     */
    private long mOdomoterTime;
    private long mSpeedTime;
    private long mEngineHoursTime;
    private TextView mVersionText, mOdometerLabel, mSpeedLabel;
    /**
     * Installed IOSIX firmware version; -1 means unknown, which makes checkUpdateNeeded report the
     * device as current.
     */
    private int mCurrentVersion = -1;
    private EldManager mEldManager;
    /**
     * Reschedules itself before refreshing, so the loop keeps running every DELAY ms until onStop
     * removes it or the fragment loses its activity, which ends the chain.
     */
    private Runnable mCheckState = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                mHandler.postDelayed(mCheckState, DELAY);
                updateUI();
            }
        }
    };

    public interface OnSimmaFirmwareUpdate {
        void startUpdate();

        void doUpdate();

        void showFailureDialog();

        void showSuccessDialog();
    }

    /**
     * Unit used for display; incoming values are converted from miles only when this is KM.
     */
    private DistanceUnit mDisplayUnit = DistanceUnit.MILES;
    private PreferencesHelper mPrefHelper;
    /**
     * Receives ELD data broadcasts; a negative field means that reading is absent, so only
     * non-negative fields update their text and timestamp, and the others keep their previous
     * value and age.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EldData data = EldService.getData(intent);
            if (data.getOdometer() >= 0) {
                setOdometerBasedOnUnit(data.getOdometer());
                mOdomoterTime = System.currentTimeMillis();
            }

            if (data.getSpeed() >= 0) {
                setSpeedBasedOnUnit(data.getSpeed());
                mSpeedTime = System.currentTimeMillis();
            }

            if (data.getEngineHours() >= 0) {
                // Engine hours are shown with one decimal and no unit conversion; Locale.US keeps
                // a dot as the decimal separator.
                mEngineHours.setText(String.format(Locale.US, "%.1f", data.getEngineHours()));
                mEngineHoursTime = System.currentTimeMillis();
            }
            // State labels are refreshed at once here instead of waiting for the next DELAY tick,
            // and only while attached so getResources() has a context.
            if (getActivity() != null) {
                updateUI();
                Log.d("ATLAS", "Odometer: " + data.getOdometer() + " | Speed: " + data.getSpeed() + " | EngineHours: " + data.getEngineHours());
            }
        }

    };
    private UpdateProgressDialog mUpdateProgressDialog;
    private int mTotalBytes = -1;
    private boolean mUpdating = false;
    /**
     * Receives IOSIX update status strings from the update broadcaster; it drops calls once the
     * fragment is detached and hops to the UI thread because the dialogs and views must be touched
     * there.
     */
    private EldFirmwareUpdateCallback fwUpdateCallback = new EldFirmwareUpdateCallback() {
        @Override
        public void onUpdateNotification(final String status) {
            if (!isAdded()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConnectionLog.d("IOSIX", "firmware update: Status: " + status);
                    if (status.contains(DOWNLOADING_FIRMWARE_UPDATE)) {
                        showProgress(getString(R.string.downloading_firmware_update));
                    } else if (status.contains(INITIATING_FIRWARE_UPDATE)) {
                        calculateTotalBytes(status);
                    } else if (status.contains(BYTES_UPLOADED)) {
                        updateProgress(status);
                    } else if (status.contains(UPDATE_COMPLETED)) {
                        // Both the completed and the error branch clear mUpdating, which
                        // re-enables back navigation through onBackPress and stops unmatched
                        // status text from being shown.
                        mUpdating = false;
                        hideProgress();
                        // After a successful update the ELD is turned off and its stored device
                        // address cleared before the success dialog appears.
                        disableConnectionService();
                        showSuccessDialog();
                    } else if (status.contains(ERROR)) {
                        mUpdating = false;
                        hideProgress();
                        showFailureAlert();
                    } else {
                        // Status text matching none of the known substrings is shown as-is, but
                        // only while an update started by update() is in progress.
                        if (mUpdating) {
                            showProgress(status);
                        }
                    }
                }
            });
        }
    };

    private void updateUI() {
        updateParameter(mOdomoterTime, mOdometerState);
        updateParameter(mSpeedTime, mSpeedState);
        updateParameter(mEngineHoursTime, mEngineHoursState);
    }

    /**
     * Classifies a value's age: for example a reading 12 s old is more than LOW_DELAY but not more
     * than BIG_DELAY, so it is marked delayed; 31 s gives error, 5 s gives OK.
     */
    private void updateParameter(final long valueTime, final TextView textView) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - valueTime > BIG_DELAY) {
            markBad(textView);
        } else if (currentTime - valueTime > LOW_DELAY) {
            markLow(textView);
        } else {
            markGood(textView);
        }
    }

    private void markGood(final TextView errorState) {
        errorState.setText(R.string.eld_info_state_ok);
        errorState.setTextColor(getResources().getColor(R.color.main_green));
    }

    private void markLow(final TextView errorState) {
        errorState.setText(R.string.eld_info_state_delay);
        errorState.setTextColor(getResources().getColor(R.color.main_orange_alert));
    }

    private void markBad(final TextView errorState) {
        errorState.setText(R.string.eld_info_state_error);
        errorState.setTextColor(getResources().getColor(R.color.main_red));
    }

    @Override
    public void onStart() {
        // The first refresh tick is delayed by DELAY because onCreateView already showed the
        // cached values.
        mHandler.postDelayed(mCheckState, DELAY);
        EldService.registerReceiverForEldData(getActivity(), mReceiver);
        // The PT upgrade receiver goes on the application context, and onStop must unregister it
        // from that same context; on API 33 and above a runtime receiver must declare its export
        // flag, so it is marked not exported.
        IntentFilter ptUpgradeFilter = new IntentFilter("com.app.fleetlocate.eldlib.application.ACTION_PT_UPGRADE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().getApplicationContext().registerReceiver(mPTUpgradeStatusReceiver, ptUpgradeFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().getApplicationContext().registerReceiver(mPTUpgradeStatusReceiver, ptUpgradeFilter);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Removing the pending runnable stops the self-rescheduling loop; without this it would
        // keep re-posting while the activity is still present.
        mHandler.removeCallbacks(mCheckState);
        getActivity().unregisterReceiver(mReceiver);
        getActivity().getApplicationContext().unregisterReceiver(mPTUpgradeStatusReceiver);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The handler is created here on the main looper, which lifecycle order runs before
        // onStart posts mCheckState on it.
        mHandler = new Handler(Looper.getMainLooper());
        LayoutInflater inflater1 = LayoutInflater.from(getActivity());
        View view = inflater1.inflate(R.layout.fragment_eld_info, container, false);
        mSpeed = (TextView) view.findViewById(R.id.txt_speed);
        mOdometer = (TextView) view.findViewById(R.id.txt_odometer);
        mSerialKey = (TextView) view.findViewById(R.id.serial_key);
        mEngineHours = (TextView) view.findViewById(R.id.txt_engine_hours);
        mSpeedState = (TextView) view.findViewById(R.id.txt_speed_state);
        mOdometerState = (TextView) view.findViewById(R.id.txt_odometer_state);
        mEngineHoursState = (TextView) view.findViewById(R.id.txt_engine_hours_state);
        mCheckBox = (CheckBox) view.findViewById(R.id.malfunction_trigger);
        mEnableManualSwitchCheckBox = (CheckBox) view.findViewById(R.id.enable_manual_drive_switch);
        // The malfunction checkbox starts checked but is hidden below, so its click listener can
        // only run if the visibility is changed.
        mCheckBox.setChecked(true);
        mUpdateFirmware = (Button) view.findViewById(R.id.updateFirmware);
        mVersionText = (TextView) view.findViewById(R.id.firmwareVersion);
        mOdometerLabel = (TextView) view.findViewById(R.id.txt_odometerLabel);
        mSpeedLabel = (TextView) view.findViewById(R.id.txt_speedLabel);
        mBtnUpdatePT30Odo = (Button) view.findViewById(R.id.updatePT30Odometer);

        mPrefHelper = new PreferencesHelper(getContext());
        mDisplayUnit = mPrefHelper.getDistanceUnit();
        mEnableManualSwitchCheckBox.setChecked(mPrefHelper.getIsManualDrivingSwitchEnabled());

        mSpeedLabel.setText(String.format("%s(%s)", getString(R.string.eld_info_label_speed), mDisplayUnit.getSpeedDisplayUnit()));
        mOdometerLabel.setText(String.format("%s(%s)", getString(R.string.eld_info_label_odometer), mDisplayUnit.getDisplayUnit()));

        // The serial key text is still filled in although its whole layout is hidden.
        view.findViewById(R.id.serialKey_Layout).setVisibility(View.GONE);
        mSerialKey.setText(RulesHolder.getInstance().getSerialKey());

        mCheckBox.setVisibility(View.GONE);
        mEnableManualSwitchCheckBox.setVisibility(View.GONE);
        // Cached last values fill the fields before the first broadcast, but the timestamps stay
        // 0, so their states show as errors until fresh data arrives.
        EldData lastData = EldService.getLastData(getActivity());
        if (lastData.getOdometer() >= 0) {
            setOdometerBasedOnUnit(lastData.getOdometer());
        }

        if (lastData.getEngineHours() >= 0) {
            mEngineHours.setText(String.format(Locale.US, "%.1f", lastData.getEngineHours()));
        }

        if (lastData.getSpeed() >= 0) {
            setSpeedBasedOnUnit(lastData.getSpeed());
        }
        setOnClickListeners(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The device protocol comes from the stored vehicle hardware key; the three checks below
        // are independent, so a PT30 device first has the update button hidden by the non-IOSIX
        // branch and then shown again by the PT30 branch.
        InterfaceProtocol interfaceProtocol = InterfaceProtocol.fromId(Vehicle.getHardwareDeviceKey(getActivity()));
        PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
        if (interfaceProtocol == InterfaceProtocol.Simma) {
            try {
                // Simma devices show the software version stored in preferences; a failure to read
                // it is logged and the text is left unchanged.
                mVersionText.setText(preferencesHelper.getSimmaSoftwareVersion());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (interfaceProtocol != InterfaceProtocol.IOSIX) {
            mUpdateFirmware.setVisibility(View.GONE);
            mVersionText.setVisibility(View.GONE);
        } else {
            EldStatus status = EldService.getLastStatus(getActivity());
            // The IOSIX version is read only when the last known status is CONNECTED; otherwise
            // the version text stays at its layout default.
            if (status == EldStatus.CONNECTED) {
                mEldManager = EldManager.GetEldManager(getActivity(), "123456789A");
                String firmwareVersion = mEldManager.GetFirmwareVersion();
                // An empty or null version leaves mCurrentVersion at -1 and the label untouched.
                if (firmwareVersion != null && !firmwareVersion.equals("")) {
                    mCurrentVersion = Integer.parseInt(mEldManager.GetFirmwareVersion());
                    String currentVersionText = getString(R.string.version) + " " + mCurrentVersion;
                    mVersionText.setText(currentVersionText);
                }
            }
        }
        if (interfaceProtocol == InterfaceProtocol.PT30) {
                setPT30OdoBtnClickListener();
                mUpdateFirmware.setVisibility(View.VISIBLE);
                mBtnUpdatePT30Odo.setVisibility(View.VISIBLE);

        }

    }

    /**
     * The odometer dialog opens only when Bluetooth is on and the ELD is connected; each failed
     * precondition shows its own warning instead.
     */
    private void setPT30OdoBtnClickListener() {
        mBtnUpdatePT30Odo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BluetoothHelper.isBluetoothEnabled(getActivity())) {
                    DialogHelper.showAlert(getActivity(), getString(R.string.warning), getString(R.string.bt_off_warning_pt));
                } else if (EldService.getLastStatus(getActivity()) != EldStatus.CONNECTED) {
                    DialogHelper.showAlert(getActivity(), getString(R.string.warning), getString(R.string.eld_not_connected_warning_pt));
                } else {
                    DialogHelper.showOdometerSuggestionDialog(getActivity(), true);
                }
            }
        });
    }

    private void setOnClickListeners(View view) {
        // Writes device information into the connection log and then mails that log.
        view.findViewById(R.id.logButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionLog.logDeviceInfo();
                ConnectionLog.mailLog(getActivity());
            }
        });

        // Checking adds a positioning compliance malfunction violation and logs it; unchecking
        // removes the same violation type from RulesHolder.
        mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCheckBox.isChecked()) {
                    MalfunctionLog.d(MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION, "PCM", "checking position malfunction");
                    RulesHolder.getInstance().addMalfunctionViolation(ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION);
                } else {
                    RulesHolder.getInstance().removeMalfunctionViolation(ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION);
                }
            }
        });

        mEnableManualSwitchCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the checkbox state straight to preferences on each click; onCreateView
                // reads it back on the next open.
                mPrefHelper.setIsManualDrivingSwitchEnabled(mEnableManualSwitchCheckBox.isChecked());
            }
        });

        mUpdateFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The protocol is read again on each click rather than kept from onViewCreated, so
                // a change in the stored vehicle is seen; null protocols are logged and ignored.
                InterfaceProtocol interfaceProtocol = InterfaceProtocol.fromId(Vehicle.getHardwareDeviceKey(getActivity()));
                if (interfaceProtocol == null) {
                    ConnectionLog.d("CONNECTION", "InterfaceProtocol value null. Update firmware click cancelled.");
                    return;
                }
                switch (interfaceProtocol) {
                    case IOSIX:
                        updateIoSixFirmWare();
                        break;
                    case PT30:
                        updateAtlasFirmWare();
                        break;
                    // Protocols other than IOSIX and PT30 do nothing, although the button is
                    // hidden for them in onViewCreated.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * PT30 path: only a connected device may check for updates; otherwise the user is asked to
     * connect first.
     */
    private void updateAtlasFirmWare() {
        EldStatus status = EldService.getLastStatus(getActivity());
        if (status == EldStatus.CONNECTED) {
            checkForUpdates();
        } else {
            DialogHelper.showAlert(getActivity(), getString(R.string.info), getString(R.string.please_connect));
        }
    }

    /**
     * Receives the result of the PT30 update check on the main thread; confirming the dialog runs
     * startAtlasUpdate.
     */
    private void checkUpdateNeededForAtlas(Boolean isUpdateRequired){
        if (isUpdateRequired) {
            DialogHelper.showAlert(
                    getActivity(), getString(R.string.update_fimware_available),
                    getString(R.string.update_confirmation_msg), getString(R.string.update),
                    getString(R.string.btn_cancel), this::startAtlasUpdate
            );
        } else {
            DialogHelper.showAlert(getActivity(), getString(R.string.info), getString(R.string.you_are_on_the_latest_version));
        }
    }

    /**
     * Does nothing when TrackerService already reports an upgrade in progress, so a second tap
     * cannot start a parallel upgrade.
     */
    private void startAtlasUpdate(){
        TrackerService trackerService = TrackerService.getInstance();
        if(!trackerService.isUpgrading()) {
            try {
                // The progress dialog is created before upgrade() is called, so
                // mPTUpgradeStatusReceiver already has a dialog to move or dismiss when progress
                // broadcasts arrive.
                showFirmwareUpdateDialog(
                        getString(R.string.fragment_simma_update_title),
                        getString(R.string.upgrade_in_progress), new UpdateProgressDialog.OnCancelListener() {
                            @Override
                            public void onCancel() {
                                ConnectionLog.d("ATLAS", "Update cancelled");
                                Toast.makeText(getActivity(), "Firmware update cancelled", Toast.LENGTH_LONG).show();
                                // Cancelling the dialog logs the event, shows a toast and asks
                                // TrackerService to cancel the running upgrade.
                                TrackerService.getInstance().cancelUpgrade();
                            }
                        }
                );
                trackerService.upgrade();
            } catch (IllegalStateException e) {
                if (mUpdateProgressDialog != null)
                    mUpdateProgressDialog.dismiss();
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                Log.d("ATLAS", "Exception on Update : " + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                if (mUpdateProgressDialog != null)
                    mUpdateProgressDialog.dismiss();
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                Log.d("ATLAS", "Exception on Update : " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces mUpdateProgressDialog with a new dialog each time; the PT upgrade receiver always
     * acts on the most recent one.
     */
    public void showFirmwareUpdateDialog(String title, String message, UpdateProgressDialog.OnCancelListener onCancelListener) {
        mUpdateProgressDialog = new UpdateProgressDialog();
        mUpdateProgressDialog.setTitle(title);
        mUpdateProgressDialog.setMessage(message);
        mUpdateProgressDialog.setOnCancelListener(onCancelListener);
        mUpdateProgressDialog.show(getActivity().getFragmentManager(), "DriverActivity");
    }

    /**
     * IOSIX path: when the firmware reports no version, mCurrentVersion is set to 1, so any server
     * version above 1 is offered as an update instead of the check being skipped as it would be
     * for -1.
     */
    private void updateIoSixFirmWare() {
        EldStatus status = EldService.getLastStatus(getActivity());
        if (status == EldStatus.CONNECTED) {
            mEldManager = EldManager.GetEldManager(getActivity(), "123456789A");
            String firmwareVersion = mEldManager.GetFirmwareVersion();
            if (firmwareVersion != null && !firmwareVersion.equals("")) {
                mCurrentVersion = Integer.parseInt(mEldManager.GetFirmwareVersion());
            } else {
                mCurrentVersion = 1;
            }
            checkFirmwareVersion();
        } else {
            DialogHelper.showAlert(getActivity(), getString(R.string.info), getString(R.string.please_connect));
        }
    }

    /**
     * The update check runs on a new thread and reports on the main thread; the checking message
     * is shown first and hidden in both onNext and onError.
     */
    private void checkForUpdates() {
        if (!NetworkUtils.isOnline(getActivity())) {
            DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.fragment_login_fail_dialog_message_no_connectivity));
        } else {
            showProgress(getString(R.string.checking_for_updates));
            CheckForAtlasUpdatesTask.createTask().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResourceObserver<Boolean>() {
                @Override
                public void onNext(Boolean isUpdateRequired) {
                    Log.d("ATLAS", "Update Available: " + isUpdateRequired);
                    hideProgress();
                    checkUpdateNeededForAtlas(isUpdateRequired);
                }

                @Override
                public void onError(Throwable e) {
                    Log.d("ATLAS", "Update Error: " + e.getLocalizedMessage());
                    hideProgress();
                    // Falls back to the generic error string when the throwable carries no
                    // message, so the alert never gets a null body.
                    DialogHelper.showAlert(getActivity(), getString(R.string.error),
                            e.getLocalizedMessage() != null ? e.getLocalizedMessage() : getString(R.string.error));
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Compares the installed and server versions as integers; for example current 5 and latest 7
     * offer an update to 7, while current 7 and latest 7, or any non-positive value such as the -1
     * default, only report that the device is current.
     */
    private void checkUpdateNeeded(String value) {
        ConnectionLog.d("IOSIX_TAG", "current Version: " + mCurrentVersion);
        final int latestVersion = Integer.parseInt(value);
        ConnectionLog.d("IOSIX_TAG", "latest Version: " + latestVersion);
        if (mCurrentVersion > 0 && latestVersion > 0) {
            if (mCurrentVersion < latestVersion) {
                DialogHelper.showAlert(
                        getActivity(), getString(R.string.update_fimware_available),
                        getString(R.string.update_confirmation_msg), getString(R.string.update),
                        getString(R.string.btn_cancel), new Runnable() {
                            @Override
                            public void run() {
                                startUpdate(latestVersion);
                            }
                        }
                );
            } else {
                DialogHelper.showAlert(getActivity(), getString(R.string.info), getString(R.string.you_are_on_the_latest_version));
            }
        } else {
            DialogHelper.showAlert(getActivity(), getString(R.string.info), getString(R.string.you_are_on_the_latest_version));
        }
    }

    /**
     * Shows a starting message and hands the target version to update(); progress text then comes
     * from fwUpdateCallback.
     */
    private void startUpdate(final int latestVersion) {
        showProgress(getString(R.string.starting_update));
        update(latestVersion);
    }

    private void showFailureAlert() {
        DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.firmware_update_failed));
    }

    /**
     * Sets mUpdating and registers the status callback before broadcasting, so no status sent by
     * the update handler is missed; setPackage limits delivery of the request to this app's own
     * receivers.
     */
    private void update(int version) {
        mUpdating = true;
        IosixFirmwareUpdateStatusBroadCast.getmInstance().register(fwUpdateCallback);
        Intent mIntent = new Intent("com.app.fleetlocate.services.eld.IOSIX_FIRMWARE_UPDATE");
        mIntent.putExtra("latest_version", String.valueOf(version));
        mIntent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(mIntent);
    }

    /**
     * Same online check and threading as checkForUpdates, but the server returns the latest IOSIX
     * version as a string that checkUpdateNeeded parses.
     */
    private void checkFirmwareVersion() {
        if (!NetworkUtils.isOnline(getActivity())) {
            DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.fragment_login_fail_dialog_message_no_connectivity));
        } else {
            showProgress(getString(R.string.checking_version));
            CheckVersionTask.createTask().subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(String value) {
                            hideProgress();
                            checkUpdateNeeded(value);
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideProgress();
                            DialogHelper.showAlert(getActivity(), getString(R.string.error),
                                    e.getLocalizedMessage() != null ? e.getLocalizedMessage() : getString(R.string.error));
                        }

                        @Override
                        public void onComplete() {
                            hideProgress();
                        }
                    });
        }
    }

    private void disableConnectionService() {
        EldService.setEldEnabled(getActivity(), false);
        EldService.setDeviceAddress(getActivity(), null);
    }

    private void showSuccessDialog() {
        DialogHelper.showAlert(getActivity(), getString(R.string.info), getString(R.string.firmware_updated_msg));
    }

    /**
     * Takes the total byte count from the last space-separated token of the status; for a status
     * ending in " 40000" mTotalBytes becomes 40000, and a non-numeric last token resets it to -1
     * so progress falls back to raw text.
     */
    private void calculateTotalBytes(String status) {
        showProgress(getString(R.string.initiating_update));
        String[] arr = status.split(" ");
        if (arr.length > 0) {
            String totalBytes = arr[arr.length - 1];
            try {
                mTotalBytes = Integer.parseInt(totalBytes);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                mTotalBytes = -1;
            }
        }
    }

    /**
     * Turns the last token into a percentage of mTotalBytes, multiplying before dividing so
     * integer division keeps precision: 10000 of 40000 gives 10000 * 100 / 40000 = 25, shown as
     * the updating text plus "25%".
     */
    private void updateProgress(String status) {
        if (mTotalBytes > 0) {
            String[] arr = status.split(" ");
            if (arr.length > 0) {
                String bytesUploaded = arr[arr.length - 1];
                try {
                    int percentage = (Integer.parseInt(bytesUploaded)) * 100 / mTotalBytes;
                    showProgress(getString(R.string.updating) + percentage + "%");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    showProgress(status);
                }

            }
        } else {
            showProgress(status);
        }
    }

    /**
     * Returns true while an IOSIX update started by update() is running and false otherwise; the
     * flag is cleared on completion or error.
     */
    @Override
    public boolean onBackPress(final boolean back) {
        return mUpdating;
    }

    /**
     * Input is in miles; for KM it is converted with DoublesHelper.milesToKm, and both units are
     * shown with one decimal and a dot separator.
     */
    private void setOdometerBasedOnUnit(final double odometer) {
        double value = odometer;
        if (mDisplayUnit == DistanceUnit.KM) {
            value = DoublesHelper.milesToKm(odometer);
        }

        mOdometer.setText(String.format(Locale.US, "%.1f", value));
    }

    /**
     * Speed goes through the same miles-to-kilometres conversion as the odometer when the display
     * unit is KM.
     */
    private void setSpeedBasedOnUnit(final double speed) {
        double value = speed;
        if (mDisplayUnit == DistanceUnit.KM) {
            value = DoublesHelper.milesToKm(speed);
        }

        mSpeed.setText(String.format(Locale.US, "%.1f", value));
    }

    @Override
    public int getTitle() {
        return R.string.fragment_eld_info_title;
    }

    /**
     * Maps the PT upgrade status name from the intent to the enum with valueOf, then dismisses or
     * advances the current progress dialog; the dialog is null-checked because a status can arrive
     * when no dialog was created on this screen.
     */
    private BroadcastReceiver mPTUpgradeStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AtlasDataInfo.PTFWUpdateStatus status = AtlasDataInfo.PTFWUpdateStatus.valueOf(intent.getStringExtra("com.app.fleetlocate.eldlib.application.KEY_PT_UPGRADE"));
            switch (status) {
                case COMPLETED: {
                    if (mUpdateProgressDialog != null)
                        mUpdateProgressDialog.dismiss();
                    Toast.makeText(getActivity(), "Firmware updated successfully", Toast.LENGTH_LONG).show();
                    break;
                }
                case UPDATING: {
                    // Progress defaults to 0 when the intent carries no percentage extra.
                    Integer progressPercentage = intent.getIntExtra("com.app.fleetlocate.eldlib.application.KEY_PT_UPGRADE_PROGRESS", 0);
                    if (mUpdateProgressDialog != null)
                        mUpdateProgressDialog.setProgressPercentage(progressPercentage);
                    break;
                }
                case FAILED: {
                    if (mUpdateProgressDialog != null)
                        mUpdateProgressDialog.dismiss();
                    Toast.makeText(getActivity(), "Firmware update failed", Toast.LENGTH_LONG).show();
                    break;
                }
                default:
                    break;
            }
        }
    };
}
