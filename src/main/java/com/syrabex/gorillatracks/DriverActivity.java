/*
 * Hosts the driver screens and reacts to the ELD, Bluetooth, network, power and location
 * broadcasts that drive them. Engine data arriving through mOnNewEldData moves the driver between
 * driving and on-duty. It also blocks the UI above speed 3, routing touches through
 * dispatchTouchEvent and the mShowAction/mHideAction banner pair, and records engine-on and
 * tampered events in today's daily log. Receivers added in onCreate are removed in onDestroy, and
 * the location, state, tampered and load-reminder receivers added in onStart are removed in onStop
 * on the same context. Device scans flow from scanEldDevices or onActivityResult through
 * postProcessingScannedItem or scanDone to connectToNewDevice, while pending uploads go one batch
 * at a time through sendDataInBack and mOnSendDone.
 */
package com.syrabex.gorillatracks;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.app.fleetlocate.R;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatrack.model.database.Accident;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.DailyLogValueType;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.database.FuelInfo;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.eld.EldEvent;
import com.syrabex.gorillatrack.model.eld.EldEventType;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.network.ApprovedCoDriverDetails;
import com.syrabex.gorillatrack.model.network.EldUsedLastDate;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.commonscreens.UpgradeRequiredDialog;
import com.syrabex.gorillatracks.commonscreens.companyinfo.CompanyInfoFragment;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesListFragment;
import com.syrabex.gorillatracks.commonscreens.signature.SignatureFragment;
import com.syrabex.gorillatracks.docs.DocsFragment;
import com.syrabex.gorillatracks.driverscreens.accident.AccidentFragment;
import com.syrabex.gorillatracks.driverscreens.accident.tasks.SendAccidentsTask;
import com.syrabex.gorillatracks.driverscreens.codriver.ManageCoDriver;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ChangeVehicleFragment;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ConfirmCarFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogsFragment;
import com.syrabex.gorillatracks.driverscreens.documents.DocumentsCategoryFragment;
import com.syrabex.gorillatracks.driverscreens.documents.tasks.SendDocumentsTask;
import com.syrabex.gorillatracks.driverscreens.driving.BaseDrivingFragment;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.driverscreens.driving.LocalRadiusDriving;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.BaseEldDialog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.ConfirmPersonalUseDialog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.SwitchToOnDutyDialog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.TamperedDialog;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GetGeoInfoTask;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.UploadIncompleteLogTask;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.ViolationCheckTask;
import com.syrabex.gorillatracks.driverscreens.eld.EldInfoFragment;
import com.syrabex.gorillatracks.driverscreens.fuel.FuelFragment;
import com.syrabex.gorillatracks.driverscreens.fuel.tasks.SendFuelRequestsTask;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsDOTFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsDVIRFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsVehicleFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.SettingsFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.SetupRulesFragment;
import com.syrabex.gorillatracks.driverscreens.syncprogress.SyncDriverProgressFragment;
import com.syrabex.gorillatracks.driverscreens.vehicleinfo.VehicleInfoFragment;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.firebase.MessagingService;
import com.syrabex.gorillatracks.helpers.AdditionalDebugInfoHelper;
import com.syrabex.gorillatracks.helpers.DriverActivityHelper;
import com.syrabex.gorillatracks.helpers.DrivingDialogHelper;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldLogicReceiver;
import com.syrabex.gorillatracks.services.eld.EldMetaInfoSetter;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.position.ActivityRecognizedService;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.position.PositionHelper;
import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;
import com.syrabex.gorillatracks.services.position.PositionTrackerService;
import com.syrabex.gorillatracks.services.rules.AlertsService;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.SubscriptionStatus;
import com.syrabex.gorillatracks.unidentifieddriver.UnIdentifiedLogsFragment;
import com.syrabex.gorillatracks.utils.BluetoothHelper;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.FirebaseUtils;
import com.syrabex.gorillatracks.utils.GorillaUtil;
import com.syrabex.gorillatracks.utils.Workers;
import com.syrabex.gorillatracks.utils.models.EventMessage;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;
import com.syrabex.hodinv.eldlib.channel.bluetooth.BHelper;
import com.syrabex.hodinv.eldlib.channel.bluetooth.ConnectionInfo;
import com.syrabex.hodinv.eldlib.manager.BondStateManager;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements BaseEldDialogDelegate so the tampered and ELD dialogs call back into the logout,
 * rescan, retry and ignore handling here, and BondStateListener so bond requests from
 * BondStateManager reach bondDevice.
 */
public class DriverActivity extends BaseAuthActivity implements BaseEldDialog.BaseEldDialogDelegate, BondStateManager.BondStateListener {
    /**
     * Broadcast each time an upload task completes; mNetworkState listens for it and treats it as
     * a forced resend even when connectivity has not changed.
     */
    public static String ACTION_FORCE_SEND_DATA = "com.app.fleetlocate.DriverActivity.ACTION_FORCE_SEND_DATA";
    /**
     * Whole-string match of one or more digits, so input such as 12.5, -3 or 1e5 is rejected;
     * callers trim the text before matching.
     */
    private static final String mRegexNumbersOnly = "\\d+";
    /**
     * Channel ID used by getBlutoothBackgroundNotification; on Android 8 and later a notification
     * only shows if a channel with this ID already exists.
     */
    final String GENERAL_CHANNEL_ID = "Shift.General";
    /**
     * Sent with KEY_STATUS when Bluetooth is turning off; mOnNewState listens for this action but
     * reads the state from RulesHolder, not from the extra.
     */
    private static final String ACTION_NEW_STATUS = "com.app.fleetlocate.services.eld.ACTION_NEW_STATUS";
    private static final String KEY_STATUS = "com.app.fleetlocate.services.eld.EXTRA_STATUS";
    /**
     * Number of TAMPERED statuses tolerated before onEldStatus shows the tampered dialog; the
     * trace is given there.
     */
    private static final int MAX_ALLOWED_ATTEMPTS = 10;
    /**
     * One minute in milliseconds, used for the on-duty retry delay and the delayed document sync.
     */
    private static final int MINUTE = 60000;
    /**
     * Minutes that goOnDuty reports back: 20 * 60000 gives 1,200,000 ms.
     */
    private static final int ON_DUTY_NEXT_TRY = 20;
    /**
     * Upper bound checked in isValidOdometerValue: 9999999 is accepted, 10000000 is rejected.
     */
    public static final int ODOMETER_MAX = 9999999;
    /**
     * Request codes for the Bluetooth enable prompt; on RESULT_OK, onActivityResult restarts the
     * ELD for CONNECT and starts a device scan for SCAN.
     */
    private static final int REQUEST_ENABLE_BT_CONNECT = 11;
    private static final int REQUEST_ENABLE_BT_SCAN = 12;
    /**
     * Service UUID that scanEldDevices picks for the active protocol and hands to
     * BHelper.scanLeDevice; one protocol sets it to null.
     */
    private UUID mSelectedUUID;
    /**
     * ELD data receiver; goDriving and goOnDuty below override hooks of EldLogicReceiver, and the
     * base logic only runs once the sync-screen check has passed.
     */
    private EldLogicReceiver mOnNewEldData = new EldLogicReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While the initial sync screen is current, every ELD data broadcast is dropped,
            // including the base receiver's own processing.
            if (DriverActivity.this.getCurrentFragment() instanceof SyncDriverProgressFragment) {
                return;
            }
            super.onReceive(context, intent);
            EldData eldData = EldService.getData(intent);
            Log.v("SWITCH", "Recived Broadcast in Driver Activity ::: Speed : " + eldData.getSpeed());
            // A pending login event is sent only when neither engine hours nor odometer equals
            // -1.0 and PreferencesHelper still marks the login event as pending.
            if (eldData.getEngineHours() != -1.0 && eldData.getOdometer() != -1.0
                    && new PreferencesHelper(context).isLoginEventPending()) {
                NetworkProvider.getProvider().loginEvent(context);
            }
            // Any positive speed stops and dismisses a running on-duty countdown dialog, so a
            // countdown started while stopped cannot finish while the vehicle moves.
            if (SwitchToOnDutyDialog.getInstance() != null && eldData.getSpeed() > 0) {
                Log.d("OnDutyCountDownTimer", "Stopping count down because speed > 0 was received.");
                SwitchToOnDutyDialog.stopAndDismissTimer();
            }
            // shouldBlockUi is true only above 3: a speed of 3.0 keeps the UI usable, while 3.1
            // blocks it and forces the dashboard. Every non-blocking reading runs cancelBlockUI,
            // which hides the banner if it is fully shown.
            DriverActivity.this.mBlockUI = DriverActivity.this.shouldBlockUi(eldData.getSpeed());
            if (DriverActivity.this.mBlockUI) {
                DriverActivity.this.showDashboardFragment();
            } else {
                DriverActivity.this.cancelBlockUI();
            }
            // The usage date is sent only when RulesHolder reports that the ELD has not been used
            // today; the string returned by setDayEldConnected goes out with the current user ID.
            if (!RulesHolder.getInstance().checkEldUsedToday(context)) {
                String lastUsedDate = RulesHolder.getInstance().setDayEldConnected();
                EldUsedLastDate eldUsedLastDate = new EldUsedLastDate();
                eldUsedLastDate.setLastEldUsedDate(lastUsedDate);
                eldUsedLastDate.setUserId(RulesHolder.getInstance().getCurrentUserId());
                NetworkProvider.getProvider().getEldLastUsedService(context, eldUsedLastDate);
            }
            // Runs on every accepted data broadcast, after the checks above, passing the latest
            // odometer and engine hours to RulesHolder.
            RulesHolder.getInstance().updateDistanceAndEngineHours(eldData.getOdometer(), eldData.getEngineHours());
        }

        // Called when the ELD logic decides the vehicle is driving. From the background, the last
        // popup timestamp is reset to 0 before upActivity, which consults
        // GorillaApplication.canPopupNow. Activity recognition is then restarted. If RulesHolder
        // already says Driving, nothing more happens; otherwise the fragment switches to Driving
        // and an address lookup starts.
        @Override
        protected void goDriving() {
            if (DriverActivity.this.isPaused) {
                GorillaApplication.setLastPoppedUpTimestamp(0L);
                DriverActivity.this.upActivity();
            } else {
                DriverActivity.this.showDashboardFragment();
            }
            DriverActivity.this.startActivityRecognitionService();
            if (RulesHolder.getInstance().getCurrentState() == DriverState.Driving) {
                Log.d("UpdateState", "getCurrentState() == Driving");
                return;
            }
            DriverActivity.this.updateState(DriverState.Driving);
            // getOnGetAddressForDrivingAction is called here, when subscribing, so its
            // keep-screen-on side effect applies at once; the lookup runs on a new thread and its
            // result is delivered on the main thread.
            GetGeoInfoTask.createTask(DriverActivity.this.getApplicationContext())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(DriverActivity.this.getOnGetAddressForDrivingAction());
        }

        // Local-radius cycles do nothing here except return the delay. Other cycles bring the
        // activity forward if paused and start an address lookup, and activity recognition is
        // stopped right after subscribing, without waiting for the result. The return value is
        // always ON_DUTY_NEXT_TRY * MINUTE, which is 1,200,000 ms.
        @Override
        protected long goOnDuty() {
            if (!RulesHolder.getInstance().getCycleType().isLocalRadius()) {
                if (DriverActivity.this.isPaused) {
                    GorillaApplication.setLastPoppedUpTimestamp(0L);
                    DriverActivity.this.upActivity();
                }
                GetGeoInfoTask.createTask(DriverActivity.this.getApplicationContext())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<GetGeoInfoTask.GeoAddress>() {
                            @Override
                            public void accept(GetGeoInfoTask.GeoAddress geoAddress) throws Exception {
                                // The lookup is asynchronous, so the state is checked again: if
                                // the driver has left Driving by the time the address arrives,
                                // nothing happens.
                                if (RulesHolder.getInstance().getCurrentState() == DriverState.Driving) {
                                    String location = RulesHolder.getLocationFromAddress(geoAddress.value);
                                    try {
                                        Log.d("ONDUTY", "above to show");
                                        // In AOBRD mode the switch to on-duty happens at once,
                                        // without a dialog, and keep-screen-on is cleared.
                                        if (new PreferencesHelper(DriverActivity.this).getIsAOBRD()) {
                                            ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString()
                                                    + ", method name: getOnGetAddressForOnDutyAction Driver state : onduty, Note : AOBRD");
                                            DriverActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                            DrivingDialogHelper.goOnDuty(DriverActivity.this, location);
                                            DriverActivity.this.updateState(DriverState.OnDuty);
                                        } else {
                                            ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString()
                                                    + ", method name: getOnGetAddressForOnDutyAction Driver state : onduty, ");
                                            PowerManager powerManager = (PowerManager) DriverActivity.this.getSystemService(Context.POWER_SERVICE);
                                            // Below API 20 isScreenOn is used, otherwise
                                            // isInteractive. With the screen on, the
                                            // SwitchToOnDutyDialog appears after 1500 ms; with the
                                            // screen off, the driver is switched to on-duty
                                            // directly.
                                            if (Build.VERSION.SDK_INT < 20 ? powerManager.isScreenOn()
                                                    : powerManager.isInteractive()) {
                                                DriverActivity.this.postDelayedSwitchToOnDuty(location);
                                            } else {
                                                DrivingDialogHelper.goOnDuty(DriverActivity.this.getContext(), location);
                                                DriverActivity.this.updateState(DriverState.OnDuty);
                                            }
                                        }
                                        Log.d("ONDUTY", "shown");
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                        Log.d("ONDUTY", "force go onduty");
                                        ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString()
                                                + ", method name: getOnGetAddressForOnDutyAction Driver state : onduty, Note : forced to go onduty");
                                        DriverActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        DrivingDialogHelper.goOnDuty(DriverActivity.this, location);
                                        DriverActivity.this.updateState(DriverState.OnDuty);
                                    }
                                }
                            }
                        });
                DriverActivity.this.stopActivityRecognitionService();
            }
            return ON_DUTY_NEXT_TRY * MINUTE;
        }
    };
    /**
     * Last status among NOT_STARTED, TAMPERED and CONNECTED seen by onEldStatus; other statuses
     * such as CONNECTING leave it unchanged. checkTamperedForDailyLogValue reads it before
     * onEldStatus overwrites it.
     */
    private volatile EldStatus mLastStatus;

    /**
     * Filled from the latest version broadcast; hardwareVersion decides getDeviceType, and both
     * are passed as arguments to the forced-update fragment.
     */
    int softwareVersion;
    int hardwareVersion;

    /**
     * Registered in onCreate for the ELD RESULT_FAILURE action and removed in onDestroy; every
     * such broadcast shows a warning alert.
     */
    public BroadcastReceiver mHMACReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogHelper.showAlert(DriverActivity.this, getString(R.string.warning),
                    getString(R.string.hmac_authentication_error));
        }
    };


    private final BroadcastReceiver mOnBatteryStateChangeReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            // The filter holds only power connected and disconnected, so the else branch means a
            // disconnect. setScreenOnFlag then reapplies keep-screen-on for the new plugged state.
            String action = intent.getAction();
            Log.v("BATTERY", action);
            if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                RulesHolder.getInstance().setIsPluggedIn(true);
                ConnectionLog.d("ADDITIONAL_DEBUG_TAG", "Power Connection Detected");
            } else {
                RulesHolder.getInstance().setIsPluggedIn(false);
                ConnectionLog.d("ADDITIONAL_DEBUG_TAG", "Power Disconnection Detected");
            }
            setScreenOnFlag(action.equals("android.intent.action.ACTION_POWER_CONNECTED"));
        }
    };

    /**
     * Registered in onCreate only when ELD or AOBRD is in use; onDestroy removes it under the same
     * condition and catches the error if it is not registered.
     */
    private final BroadcastReceiver mOnBluetoothStateChangeReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            doAfterBluetoothStateChange(intent);
        }
    };

    /**
     * True while one upload task started by sendDataInBack runs. It lets only one of the three
     * upload queues start at a time, and mOnSendDone clears it.
     */
    private boolean mIsSending = false;
    private BroadcastReceiver mOnOdometerSuggestion = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogHelper.showOdometerSuggestionDialog(DriverActivity.this, false);
        }
    };
    /**
     * The GPS alert created by showGPSAlert, kept so closeGPSAlert can dismiss it and the exit
     * button can tell it apart from other instances.
     */
    private AlertDialog mDialog;
    private BroadcastReceiver mNetworkState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isOnline = NetworkUtils.isOnline(context);
            // Broadcasts that repeat the known online state are dropped, except
            // ACTION_FORCE_SEND_DATA. For example, online at registration, a Wi-Fi drop that
            // leaves mobile data up is ignored. Going offline triggers sendDataInBack, which
            // reports failed delivery, and coming back online triggers the uploads.
            if (mCurrentNetworkStatus == isOnline && !ACTION_FORCE_SEND_DATA.equals(intent.getAction())) {
                return;
            }
            Log.d("NETWORK_CHANGE", "networkstatus:" + isOnline + " action:" + intent.getAction());
            mCurrentNetworkStatus = isOnline;
            sendDataInBack(context);
        }
    };
    private BroadcastReceiver mOnUnIdentifiedSyncStarted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("GTDialog", "content-->" + String.valueOf(this));
            // Posting through mHandler runs the toast on the main looper rather than inside the
            // receiver call.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), getString(R.string.un_identified_log_sync_started), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
    private BroadcastReceiver mLocationListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for PROVIDERS_CHANGED in onStart: turning location off shows the
            // non-cancelable GPS alert, and turning it back on closes the alert and checks the
            // location settings again.
            if (!PositionHelper.isGPSEnabled(getApplicationContext())) {
                showGPSAlert();
            } else {
                closeGPSAlert();
                createLocationRequest();
            }
        }
    };
    /**
     * Counts TAMPERED statuses since the last tampered dialog or CONNECTED status; onEldStatus
     * traces its cycle.
     */
    private int mTamperedCounter = 0;
    /**
     * The single tampered dialog instance; every new one dismisses the previous one first.
     */
    private BaseEldDialog mDialogTampered;
    private BroadcastReceiver mOnNewEldStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EldStatus status = EldService.getStatus(intent);
            onEldStatus(status);
            // The connection-time personal-use prompt is shown at most once per activity instance
            // through mOnceShown, and only when the driver is off duty with personal use on and
            // the stored last engine status is true.
            if (status == EldStatus.CONNECTED && !mOnceShown) {
                DriverState currentDriverState = RulesHolder.getInstance().getCurrentState();
                boolean isPersonalUse = RulesHolder.getInstance().getPC();
                if (currentDriverState == DriverState.OffDuty && isPersonalUse
                        && mPreferencesHelper.getLastEngineStatus()) {
                    Log.d("CONNECTION", "ENGINE_ON in NewEldStatus");
                    askToProlongPersonaUse();
                    mOnceShown = true;
                }
            }
        }
    };
    private BroadcastReceiver mOnNewEldEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events are ignored while the initial sync screen is current, just like data
            // broadcasts.
            if (getCurrentFragment() instanceof SyncDriverProgressFragment) {
                return;
            }
            EldEvent event = EldService.getEvent(intent);
            // Only ENGINE_ON events with a logged-in user are recorded. The event value is stored
            // verbatim in a new daily log value stamped with RulesHolder.getMinutes of the current
            // calendar, and today's log is refreshed from the database so it sees the new row.
            if (event.getType() == EldEventType.ENGINE_ON && RulesHolder.getInstance().getCurrentUser() != null) {
                try {
                    DailyLog log = RulesHolder.getInstance().getDailyLogForToday();
                    DailyLogValue value = new DailyLogValue(log);
                    value.setType(DailyLogValueType.ENGINE_ON);
                    value.setValue(event.getValue());
                    value.setValueTime(RulesHolder.getMinutes(RulesHolder.getInstance().getCalendar()));
                    EldMetaInfoSetter.setMetaInfo(context, value);
                    DatabaseProvider.getInstance().getDailyLogValueDao().create(value);
                    DatabaseProvider.getInstance().getDailyLogDao().refresh(log);
                    DriverState currentDriverState = RulesHolder.getInstance().getCurrentState();
                    boolean isPersonalUse = RulesHolder.getInstance().getPC();
                    // Only a value equal to "true" in any case counts as engine on. The yard-move
                    // reset is checked before the flag is set, so a flag set at one engine-on is
                    // acted on at a later engine-on while on duty.
                    if ("true".equalsIgnoreCase(event.getValue())) {
                        Log.d("CONNECTION", "ENGINE_ON in NewEldEvent");
                        if (currentDriverState == DriverState.OffDuty && isPersonalUse) {
                            askToProlongPersonaUse();
                        } else if (currentDriverState == DriverState.OnDuty
                                && mPreferencesHelper.shouldResetYardMoves()) {
                            SyncHelper.resetToOnDutyIfYardMoves(getContext());
                        }
                        if (RulesHolder.getInstance().getYM()) {
                            mPreferencesHelper.setShouldResetYardMoves(true);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * mMsg is the banner container shown while the UI is blocked; mMovingMsg is the child inside
     * it that slides in and out.
     */
    private FrameLayout mMsg;
    private FrameLayout mMovingMsg;
    /**
     * Banner state machine: mShowAction holds the real show runnable only while the banner is
     * hidden and idle, and mHideAction holds the real hide runnable only while the banner is fully
     * shown. During animations both hold kEmptyAction, so repeated touches cannot restart an
     * animation. Both stay null until onStart assigns them.
     */
    private Runnable mShowAction = null;
    private Runnable mHideAction = null;
    /**
     * No-op placeholder swapped in for whichever banner action must not run in the current phase.
     */
    private Runnable kEmptyAction = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * Created in onStart; the delayed dashboard switch, banner hide, odometer dialog, on-duty
     * dialog and document sync are all posted through it.
     */
    private Handler mHandler = null;
    /**
     * True while the last known speed is above 3; set by the ELD data receiver and onStart,
     * cleared by cancelBlockUI.
     */
    private boolean mBlockUI = false;
    /**
     * Last online state seen by mNetworkState, used to drop repeated broadcasts that carry no
     * change.
     */
    private boolean mCurrentNetworkStatus;
    /**
     * Reused by isTouchInsideView for every touch test instead of allocating a new Rect per event.
     */
    private Rect mTabLytRect = new Rect();
    /**
     * One-shot flags: mOnceShown guards the connection-time personal-use prompt, and the next two
     * guard the login-flow dialogs. Each is set once per activity instance and never reset here.
     */
    private boolean mOnceShown = false;
    private BroadcastReceiver mScreenOnOffReceiver;
    private boolean mCirtificateFailureDialogShown = false;
    private boolean mWasInspectionDialogShown = false;
    private BroadcastReceiver mOnCheckLoadReminderPopUp = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the alert when the activity is finishing, since showing a dialog then has no
            // window to attach to.
            if (((Activity) context).isFinishing()) {
                return;
            }
            DialogHelper.showAlert(context, getString(R.string.check_load_reminder_popup_title),
                    getString(R.string.text_check_load_reminder_popup_message));
        }
    };
    /**
     * True between onPause and onResume; goDriving, goOnDuty, showDashboardFragment and the
     * odometer dialog use it to bring the activity forward first.
     */
    private boolean isPaused = false;
    /**
     * PendingIntent of the current activity-recognition request; starting again removes updates
     * for the previous one first.
     */
    private PendingIntent mActivityRecognitionPendingIntent;
    Observer<Object> mOnSendDone = new Observer<Object>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onError(Throwable e) {
            // On error the flag is cleared, but nothing is sent again until the next connectivity
            // change or forced send.
            mIsSending = false;
        }

        @Override
        public void onComplete() {
            // Only completion chains to the next batch: the broadcast reaches mNetworkState, which
            // always accepts this action and calls sendDataInBack again, so the next pending queue
            // can start.
            mIsSending = false;
            sendBroadcast(new Intent(DriverActivity.ACTION_FORCE_SEND_DATA));
        }

        @Override
        public void onNext(Object res) {
        }
    };
    private BroadcastReceiver mOnNewState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the DrivingFragment from RulesHolder's current state whenever
            // ACTION_NEW_STATUS arrives; other screens ignore it.
            ContentFragment contentFragment = getCurrentFragment();
            if (contentFragment instanceof DrivingFragment) {
                Log.v("SWITCH", "DriverActivity  updateState ");
                ((DrivingFragment) contentFragment).updateState(RulesHolder.getInstance().getCurrentState());
            }
        }
    };
    private BroadcastReceiver mOnOdometerRequest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showOdometerInputDialog();
        }
    };
    private BroadcastReceiver mTamperedDialogReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean firstRetry = intent.getBooleanExtra("com.app.fleetlocate.services.eld.EXTRA_FIRST_RETRY", false);
            boolean lastRetry = intent.getBooleanExtra("com.app.fleetlocate.services.eld.EXTRA_LAST_RETRY", false);
            Log.i("CONNECTION", "CurrentState: " + RulesHolder.getInstance().getCurrentState());
            Log.i("CONNECTION", "firstRetry: " + firstRetry);
            Log.i("CONNECTION", "lastRetry: " + lastRetry);
            // Not driving: the dialog shows on the first retry. Driving: it shows only on the last
            // retry. For example, Driving with firstRetry true and lastRetry false shows nothing.
            if ((RulesHolder.getInstance().getCurrentState() != DriverState.Driving && firstRetry)
                    || (RulesHolder.getInstance().getCurrentState() == DriverState.Driving && lastRetry)) {
                showTamperedDialog(R.layout.dialog_tampered);
            }
        }
    };
    /**
     * Violations from the last login-flow check, stored by showCertificateDialogIfNeeded. It stays
     * null until then, and checkViolationAndLogout then logs out without a check.
     */
    private EnumSet<ViolationType> mAvailableViolation;
    private boolean hasPoppedUp = false;
    /**
     * Tracks the PositionTrackerService binding. mServiceBound follows the connection callbacks,
     * while mIsBound is set as soon as bindService is called. onDestroy and onExit unbind using
     * mServiceBound, and stopPositionTracking uses mIsBound.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PositionTrackerService.MyBinder myBinder = (PositionTrackerService.MyBinder) service;
            mPositionTrackerService = myBinder.getService();
            mServiceBound = true;
        }
    };
    private boolean mServiceBound;
    private PreferencesHelper mPreferencesHelper;
    private BroadcastReceiver mOnSimmaVersion = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("SIMMA_OTA", "onReceive");
            softwareVersion = EldService.getSimmaSoftwareVersion(intent);
            hardwareVersion = EldService.getSimmaHardwareVersion(intent);
            // The preferences helper is created lazily because this broadcast may arrive before or
            // without the one from onCreate.
            if (mPreferencesHelper == null) {
                mPreferencesHelper = new PreferencesHelper(getContext());
            }
            if (getDeviceType() == null) {
                return;
            }
            // The pending version check is cleared once any version arrives. A forced firmware
            // update starts only when the upgrade flag is set, softwareVersion is below 63 and no
            // OTA has started. For example, 62 opens the update screen and 63 does nothing. The
            // started flag is set first, so a repeated broadcast cannot open a second update
            // screen.
            mPreferencesHelper.setSimmaVersionCheckNeeded(false);
            if (mPreferencesHelper.isSimmaFirmwareUpgradeNeeded() && 63 > softwareVersion
                    && !EldService.isSimmaOTAStarted()) {
                Log.d("SIMMA_OTA", "Update SimmaFirmWare " + EldService.isSimmaOTAStarted());
                EldService.setSimmaOTAStarted(true);
                // The current fragment is removed before the update fragment starts with both
                // versions in its arguments.
                removeFragmentFromBackStack(getCurrentFragment());
                Bundle bundle = new Bundle();
                bundle.putInt("hardware", hardwareVersion);
                bundle.putInt("software", softwareVersion);
                SimmaFirmwareForceUpdateFragment fragment = new SimmaFirmwareForceUpdateFragment();
                fragment.setArguments(bundle);
                startFragment(fragment);
            }
        }
    };
    private boolean mIsBound = false;
    private PositionTrackerService mPositionTrackerService;
    private DialogHelper.OnSelect<Integer> mOnProtocolSelect = new DialogHelper.OnSelect<Integer>() {
        @Override
        public void onSelect(Integer item) {
            // Maps the chosen value to a stored protocol and channel type: the two standard
            // protocols use classic Bluetooth and the third uses BLE. Any other value leaves both
            // settings unchanged.
            if (item.equals(InterfaceProtocol.J1939.getValue())) {
                mPreferencesHelper.setActiveProtocol(InterfaceProtocol.J1939);
                mPreferencesHelper.setBTChannelType(EldChannelType.Bluetooth);
            } else if (item.equals(InterfaceProtocol.OBD2.getValue())) {
                mPreferencesHelper.setActiveProtocol(InterfaceProtocol.OBD2);
                mPreferencesHelper.setBTChannelType(EldChannelType.Bluetooth);
            } else if (item.equals(InterfaceProtocol.CalAmpLMU3640.getValue())) {
                mPreferencesHelper.setActiveProtocol(InterfaceProtocol.CalAmpLMU3640);
                mPreferencesHelper.setBTChannelType(EldChannelType.BLE);
            }
            // An enabled ELD is toggled off and on after the protocol change; a disabled one is
            // left off.
            if (EldService.sIsEldEnabled) {
                EldService.setEldEnabled(getContext(), false);
                EldService.setEldEnabled(getContext(), true);
            }
            // Scans now if Bluetooth is on; otherwise asks the user to enable it with the scan
            // request code, and onActivityResult starts the scan on RESULT_OK.
            if (BluetoothHelper.isBluetoothEnabled(getContext()))
                scanEldDevices();
            else
                requestBluetooth(REQUEST_ENABLE_BT_SCAN);

        }
    };

    /**
     * Chooses the consumer for a driving address lookup. Local-radius cycles record OnDuty instead
     * of Driving and leave the screen flag alone. Other cycles set FLAG_KEEP_SCREEN_ON right away,
     * when the consumer is built rather than when the address arrives.
     */
    private Consumer<GetGeoInfoTask.GeoAddress> getOnGetAddressForDrivingAction() {
        if (RulesHolder.getInstance().getCycleType().isLocalRadius()) {
            return DriverActivityHelper.getOnGetAddressForMovingAction(getApplication(), DriverState.OnDuty);
        } else {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().setAttributes(layoutParams);
            Consumer<GetGeoInfoTask.GeoAddress> onDrive = DriverActivityHelper.getOnGetAddressForMovingAction(getApplication(),
                    DriverState.Driving);
            return onDrive;
        }
    }

    /**
     * Builds the consumer that asks whether to extend personal use once the address is known. It
     * acts only if the driver is still off duty with personal use on when the lookup completes,
     * and it closes the driving-info dialog before showing the confirmation. If the fragment
     * manager refuses the dialog with IllegalStateException, the driver stays off duty in personal
     * use.
     */
    private Consumer<GetGeoInfoTask.GeoAddress> getOnGetAddressForOnPersonalUse() {
        return new Consumer<GetGeoInfoTask.GeoAddress>() {
            @Override
            public void accept(GetGeoInfoTask.GeoAddress geoAddress) throws Exception {
                if (RulesHolder.getInstance().getCurrentState() == DriverState.OffDuty) {
                    ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString() + ", method name: getOnGetAddressForOnPersonalUse "
                            + "Driver state" + " : " + "offduty " + " current time");
                    if (!RulesHolder.getInstance().getPC()) {
                        return;
                    }
                    String location = RulesHolder.getLocationFromAddress(geoAddress.value);

                    try {
                        Log.d("OFF DUTY PERSONAL USE", "above to show");
                        ConfirmPersonalUseDialog confirmDialog = ConfirmPersonalUseDialog.createForProlongUse(location);

                        closeEnterInfoDialogIfShown();
                        confirmDialog.show(getSupportFragmentManager(), ConfirmPersonalUseDialog.class.getSimpleName());

                        Log.d("OFF DUTY PERSONAL USE", "shown");
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Log.d("OFF DUTY PERSONAL USE", "force to stay in personal use, off duty");

                    }
                }
            }
        };
    }

    /**
     * Only a DrivingFragment has the enter-info dialog; on any other screen this does nothing.
     */
    private void closeEnterInfoDialogIfShown() {
        ContentFragment contentFragment = getCurrentFragment();
        if (contentFragment instanceof DrivingFragment) {
            DrivingFragment fragment = (DrivingFragment) contentFragment;
            fragment.hideEnterInfoDialog();
        }
    }

    /**
     * Local-radius cycles never get the prompt to extend personal use; other cycles start an
     * address lookup whose result goes to getOnGetAddressForOnPersonalUse.
     */
    private void askToProlongPersonaUse() {
        Log.d(DriverActivity.class.getSimpleName(), "Ask for personal use prolongation when Engine ON event has been received.");
        if (!RulesHolder.getInstance().getCycleType().isLocalRadius())
            GetGeoInfoTask.createTask(getApplicationContext())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getOnGetAddressForOnPersonalUse());

    }


    /**
     * Applies one ELD status to tamper tracking and the UI. checkTamperedForDailyLogValue must run
     * first, because it compares the new status with mLastStatus before the switch below
     * overwrites it. Every non-CONNECTED status unblocks the UI.
     */
    private void onEldStatus(EldStatus status) {
        checkTamperedForDailyLogValue(status);

        if (status != mLastStatus) {
            // Just saving last status
            switch (status) {
                case NOT_STARTED:
                    mLastStatus = status;
                    break;
                case TAMPERED:
                    mLastStatus = status;
                    break;
                case CONNECTED:
                    mTamperedCounter = 0;
                    mLastStatus = status;
                    break;
                default:
                    break;
            }
        }

        if (EldStatus.TAMPERED == status || EldStatus.NOT_STARTED == status || EldStatus.CONNECTING == status) {
            if (!new PreferencesHelper(getApplicationContext()).isExemptFromEld()) {
                cancelBlockUI();
            }
        }
        if (EldStatus.TAMPERED == status) {
            Log.d(TamperedDialog.class.getSimpleName(), "tampered state: " + mTamperedCounter);
            // Trace from 0: ten TAMPERED statuses raise the counter to 10 without a dialog, and
            // the eleventh shows the dialog and resets it to 0. A CONNECTED status that differs
            // from mLastStatus also resets it.
            if (mTamperedCounter < MAX_ALLOWED_ATTEMPTS) {
                mTamperedCounter++;
            } else {
                Log.d(TamperedDialog.class.getSimpleName(), "tampered state reset, show dialog");
                mTamperedCounter = 0;
                showTamperedDialog(R.layout.dialog_tampered);
            }
            cancelBlockUI();
            hasPoppedUp = false;
        }

        if (status != EldStatus.CONNECTED) {
            cancelBlockUI();
            hasPoppedUp = false;
        }

        if (status != EldStatus.CONNECTED)
            cancelBlockUI();

        if (EldStatus.CONNECTED != status) {
            BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            // Every non-CONNECTED status schedules its own check 200000 ms (200 s) later. The
            // check shows the tampered dialog if Bluetooth is on and EldService's stored last
            // status is still not CONNECTED. new Handler() binds to the calling thread, which here
            // is the main thread of a receiver or onStart.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (BluetoothHelper.isBluetoothEnabled(getContext())) {
                        if (EldService.getLastStatus(getContext()) != EldStatus.CONNECTED) {
                            showTamperedDialog(R.layout.dialog_tampered);
                        }
                    }

                }

            }, 200000);

        }
    }

    /**
     * Writes an ELD_TAMPERED daily log value only in AOBRD mode, only on the change into TAMPERED,
     * only with Bluetooth on, and only while driving or on duty. Repeated TAMPERED statuses are
     * skipped because mLastStatus already holds TAMPERED.
     */
    private void checkTamperedForDailyLogValue(EldStatus status) {
        if (new PreferencesHelper(getApplicationContext()).getIsAOBRD()) {
            if (mLastStatus != EldStatus.TAMPERED && status == EldStatus.TAMPERED) {
                if (BluetoothHelper.isBluetoothEnabled(this)) {
                    DriverState currentDriverState = RulesHolder.getInstance().getCurrentState();
                    if (currentDriverState == DriverState.Driving || currentDriverState == DriverState.OnDuty) {
                        createEldStateDailyLogValue(DailyLogValueType.ELD_TAMPERED);
                    }
                }
            }
        }
    }

    /**
     * Creates a daily log value of the given type, stores the type's name as its value, copies the
     * last ELD engine hours and odometer, and stamps it with the current minutes. Today's log is
     * then refreshed so it includes the new row. Database errors are printed and swallowed, so the
     * value can silently go unsaved.
     */
    protected void createEldStateDailyLogValue(DailyLogValueType eldParamDownEvent) {
        try {
            DailyLog log = RulesHolder.getInstance().getDailyLogForToday();
            DailyLogValue value = new DailyLogValue(log);
            value.setType(eldParamDownEvent);
            value.setValue(eldParamDownEvent.name());
            EldData eldData = EldService.getLastData(this);
            value.setEngineHours(eldData.getEngineHours());
            value.setOdometer(eldData.getOdometer());
            value.setValueTime(RulesHolder.getMinutes(RulesHolder.getInstance().getCalendar()));
            EldMetaInfoSetter.setMetaInfo(this, value);
            DatabaseProvider.getInstance().getDailyLogValueDao().create(value);
            DatabaseProvider.getInstance().getDailyLogDao().refresh(log);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void showTamperedDialog(int layoutId) {
        showTamperedDialog(layoutId, true);
    }

    /**
     * Any existing tampered dialog is dismissed first, ignoring any failure, so mDialogTampered
     * holds at most one instance. If showing throws IllegalStateException, the new instance is
     * still kept in the field.
     */
    public void showTamperedDialog(int layoutId, boolean isShowIgnoreBtn) {
        if (mDialogTampered != null)
            try {
                mDialogTampered.dismiss();
            } catch (Exception e) {
            }
        mDialogTampered = new TamperedDialog();
        mDialogTampered.setDelegate(this);
        mDialogTampered.setLayoutId(layoutId);
        mDialogTampered.showIgnoreBtn(isShowIgnoreBtn);
        try {
            mDialogTampered.show(getSupportFragmentManager(), TamperedDialog.class.getName());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells callers whether UI actions are allowed. While blocked, it closes an open drawer, runs
     * the current banner show action and returns false.
     */
    @Override
    public boolean isUIEnabled() {
        if (mBlockUI) {
            if (isDrawerOpen())
                toggleMenu();
            mShowAction.run();
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver);
        registerScreenStatusReceiver();
        // The preferences helper is created before any receiver that reads it is registered.
        mPreferencesHelper = new PreferencesHelper(getApplicationContext());
        ConnectionLog.d("CONNECTION", "registering bond Receiver");
        BondStateManager.getmInstance().register(this);
        setup();

        initUnidentifiedLogProgress();
        EldService.registerRecieverForUnIdentifiedSyncStart(this, mOnUnIdentifiedSyncStarted);

        CredentialsHelper credentialsHelper = new CredentialsHelper(getApplicationContext());
        View v = findViewById(R.id.menu_mechanic);
        // The mechanic menu entry is visible only for accounts that hold both roles.
        v.setVisibility(credentialsHelper.isDualRoles() ? View.VISIBLE : View.GONE);

        // In non-vehicle state the change-trailer entry is hidden; the layout may lack it, hence
        // the null check.
        if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
            View btnChangeTrailer = findViewById(R.id.menu_change_trailer);
            if (btnChangeTrailer != null) {
                btnChangeTrailer.setVisibility(View.GONE);
            }
        }

        mMsg = (FrameLayout) findViewById(R.id.lyt_msg);
        mMovingMsg = (FrameLayout) mMsg.findViewById(R.id.moving_msg);
        registerNetworkChangeReceiver();

        // ELD receivers are registered on the application context, and onDestroy removes them from
        // the same context through EldService.unregisterReceiver.
        EldService.registerReceiverForEldData(getApplicationContext(), mOnNewEldData);

        EldService.registerReceiverForEldStatus(getApplicationContext(), mOnNewEldStatus);
        EldService.registerReceiverForEldEvent(getApplicationContext(), mOnNewEldEvent);
        EldService.registerReceiverForSimmaVersion(getApplicationContext(), mOnSimmaVersion);
        EldService.registerOdometerRequestReceiver(getApplicationContext(), mOnOdometerRequest);
        EldService.registerOdometerOffsetSuggestionReceiver(getApplicationContext(), mOnOdometerSuggestion);
        registerHMACReceiver();
        AdditionalDebugInfoHelper.registerAdditionalInfoChangeReceiver(this);
        // Resets the odometer suggestion and offset flags for this activity instance.
        RulesHolder.getInstance().setOBD2OdometerSuggestionShown(false);
        RulesHolder.getInstance().setOBD2OffsetUpdated(false);
        mCurrentNetworkStatus = NetworkUtils.isOnline(this);
        // Same condition as the removal in onDestroy, so the receiver is added and removed in
        // pairs.
        if (mPreferencesHelper.getUseEld() || mPreferencesHelper.getIsAOBRD()) {
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mOnBluetoothStateChangeReciever, intentFilter);
        }
        // Log headers get the hardware key, device address and serial key. The block after the
        // session check repeats this, substituting the stored ESN for address and serial under one
        // protocol.
        MalfunctionLog.setAppVersion("2.8.0", "release",
                Vehicle.getHardwareDeviceKey(getContext()),
                EldService.getDeviceAddress(getContext()),
                RulesHolder.getInstance().getSerialKey());

        ConnectionLog.setAppVersion("2.8.0", "release",
                Vehicle.getHardwareDeviceKey(getContext()),
                EldService.getDeviceAddress(getContext()),
                RulesHolder.getInstance().getSerialKey());

        // EventBus is registered before MessageEvent(9) is posted, so this activity's subscriber
        // is in place when it is delivered.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new MessageEvent(9));

        // Restores a previous session only when the stored user exists, has a vehicle, and
        // wasApply confirms that user and vehicle pair. It then sets the login data, opens the
        // dashboard and returns, skipping the second log setup and the sync screen.
        if (credentialsHelper.isWasLogin()) {
            User userHistory = null;
            try {
                userHistory = DatabaseProvider.getInstance().getUserDao()
                        .queryForId(credentialsHelper.getUserId());

                if (userHistory != null && userHistory.getVehicle() != null && credentialsHelper
                        .wasApply(userHistory.getId(), userHistory.getVehicle().getId())) {
                    RulesHolder.getInstance().setCurrentUserId(credentialsHelper.getUserId());
                    NetworkProvider.getProvider().setLoginData(credentialsHelper.getUserId(),
                            userHistory.getVehicle().getId());
                    startFragment(DrivingFragment.getDashboard());
                    return;
                }

            } catch (SQLException e) {
                // A database error is printed and startup falls through to the sync screen as if
                // there were no previous session.
                e.printStackTrace();
            }
        }
        MalfunctionLog.setAppVersion("2.8.0", "release",
                Vehicle.getHardwareDeviceKey(getContext()),
                mPreferencesHelper.getActiveProtocol() == InterfaceProtocol.CalAmpLMU3640 ?
                        mPreferencesHelper.getESN() :
                        EldService.getDeviceAddress(getContext()),
                mPreferencesHelper.getActiveProtocol() == InterfaceProtocol.CalAmpLMU3640 ?
                        mPreferencesHelper.getESN() :
                        RulesHolder.getInstance().getSerialKey());

        ConnectionLog.setAppVersion("2.8.0", "release",
                Vehicle.getHardwareDeviceKey(getContext()),
                mPreferencesHelper.getActiveProtocol() == InterfaceProtocol.CalAmpLMU3640 ?
                        mPreferencesHelper.getESN() :
                        EldService.getDeviceAddress(getContext()),
                mPreferencesHelper.getActiveProtocol() == InterfaceProtocol.CalAmpLMU3640 ?
                        mPreferencesHelper.getESN() :
                        RulesHolder.getInstance().getSerialKey());
        // Default path: the sync progress screen, during which ELD data and events are ignored and
        // update-version prompts are suppressed.
        startFragment(new SyncDriverProgressFragment());
        Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "onCreate");
    }


    /**
     * Registered on the application context, so unregisterScreenStatusReceiver must use the same
     * context; the receiver only logs screen on and off.
     */
    private void registerScreenStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);

        mScreenOnOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    ConnectionLog.d("CALAMP", " **-**-**-**-**-**-** Screen Off **-**-**-**-**-**-**");
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    ConnectionLog.d("CALAMP", " **-**-**-**-**-**-** Screen on **-**-**-**-**-**-**");
                }
            }
        };

        Log.d("CALAMP", " **-**-**-**-**-**-** Screen Off/On Register **-**-**-**-**-**-**");
        getApplicationContext().registerReceiver(mScreenOnOffReceiver, intentFilter);
    }

    private void unregisterScreenStatusReceiver() {
        getApplicationContext().unregisterReceiver(mScreenOnOffReceiver);
    }

    /**
     * Removes updates for any earlier request before requesting new ones, with updates every 3000
     * ms sent to ActivityRecognizedService. Request code 0 with FLAG_UPDATE_CURRENT yields the
     * same PendingIntent each time, with its extras replaced.
     */
    private void startActivityRecognitionService() {
        if (mActivityRecognitionPendingIntent != null) {
            stopActivityRecognitionService();
        }
        mActivityRecognitionPendingIntent =
                PendingIntent.getService(DriverActivity.this, 0, new Intent(DriverActivity.this, ActivityRecognizedService.class)
                        , PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognition.getClient(getContext())
                .requestActivityUpdates(3000, mActivityRecognitionPendingIntent);
    }

    /**
     * Removes the updates but keeps the PendingIntent in the field, so a later start removes them
     * again before requesting anew.
     */
    private void stopActivityRecognitionService() {
        if (mActivityRecognitionPendingIntent != null) {
            ActivityRecognition.getClient(getContext())
                    .removeActivityUpdates(mActivityRecognitionPendingIntent);
        }
    }


    private void registerHMACReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.app.fleetlocate.services.eld.RESULT_FAILURE");
        this.registerReceiver(mHMACReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "onPause DriverActivity");
        Log.d("APP_STATUS", "           +----------------------+");
        Log.d("APP_STATUS", "<<---------| onPause / Background |------------------------------------------------------");
        Log.d("APP_STATUS", "           +----------------------+");
        ConnectionLog.d("CONNECTION", "onPause called. App pushed to background");
        FirebaseUtils.logEvent(DriverActivity.class.getSimpleName(), "App pushed to background", "app_pushed_to_background");
        super.onPause();

        // Set after super.onPause and cleared in onResume.
        isPaused = true;
    }

    @Override
    public void doAfterNetworkLogout() {
    }

    /**
     * Before logout, clears the driver ID on the device for the ESN-based protocol when Bluetooth
     * is on, and resets the cycle-changed flag. It then uploads incomplete logs with progress, and
     * wipeSession reaches onPreProcessCompleted once that upload completes.
     */
    @Override
    public void doBeforeNetworkLogout(boolean wipeSession) {
        EldApplication application = EldService.getEldApplicationInstance();
        if (application != null) {
            PreferencesHelper preferencesHelper = new PreferencesHelper(getApplicationContext());
            if (preferencesHelper.getActiveProtocol() == InterfaceProtocol.CalAmpLMU3640) {
                // clear driverId value
                if (BluetoothHelper.isBluetoothEnabled(getContext())) {
                    application.getLmuGattHelperInstance().clearDriverId();
                }
            }
        }
        RulesHolder.getInstance().setCycleChanged(false);
        uploadIncompleteLogs(true, wipeSession);
    }


    /**
     * Undoes the registrations made in onStart for the network error listener and the location,
     * state, tampered and load-reminder receivers, each on its original context, and drops any UI
     * block.
     */
    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "onstop DriverActivity");
        super.onStop();
        NetworkProvider.getProvider().unregisterOnErrorListener(DriverActivity.this);
        getApplicationContext().unregisterReceiver(mLocationListener);
        getContext().unregisterReceiver(mOnNewState);
        unregisterReceiver(mTamperedDialogReciever);
        unregisterReceiver(mOnCheckLoadReminderPopUp);
        cancelBlockUI();
    }

    /**
     * Restarts the current screen so it is rebuilt for the new configuration. Driving screens go
     * to the dashboard, and docs and DOT inspections restart. A vehicle inspection is recreated
     * with the same inspection ID after the old one leaves the back stack. Other screens are left
     * alone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getCurrentFragment() instanceof BaseDrivingFragment)
            startFragment(DrivingFragment.getDashboard());
        else if (getCurrentFragment() instanceof DocsFragment)
            startFragmentWithStacking(new DocsFragment());
        else if (getCurrentFragment() instanceof InspectionsDOTFragment) {
            onLeftMenuSelected(R.id.menu_inspections_dot);
        } else if (getCurrentFragment() instanceof InspectionsVehicleFragment) {
            InspectionsVehicleFragment vehicleFragment = (InspectionsVehicleFragment) getCurrentFragment();
            Long inspectionId = vehicleFragment.getInspectionId();
            removeFragmentFromBackStack(getCurrentFragment());
            startFragmentWithStacking(InspectionsVehicleFragment.create(inspectionId));
        }
    }

    /**
     * Routes a drawer item ID to its screen. Paid items check RulesHolder's subscription list,
     * which holds SubscriptionStatus ordinals, and show UpgradeRequiredDialog when the ordinal is
     * missing. Inspections are refused outright in non-vehicle state.
     */
    @Override
    public void onLeftMenuSelected(int resId) {

        switch (resId) {
            case R.id.menu_daily_logs:
                findViewById(R.id.menu_daily_logs).setEnabled(false);
                startFragment(DailyLogsFragment.getDailyLogsFragment());
                break;

            case R.id.menu_change_vehicle:
                // In non-vehicle state both the vehicle and trailer entries go to vehicle
                // selection.
                if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
                    ConfirmCarFragment confirmCarFragment = ConfirmCarFragment.newInstance(
                            ConfirmCarFragment.ChangeObjectType.VEHICLE, true
                    );
                    startFragment(confirmCarFragment);
                } else {
                    ChangeVehicleFragment changeVehicleFragment = new ChangeVehicleFragment();
                    startFragment(changeVehicleFragment);
                }
                break;
            case R.id.menu_change_trailer:
                if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
                    ConfirmCarFragment confirmCarFragment = ConfirmCarFragment.newInstance(
                            ConfirmCarFragment.ChangeObjectType.VEHICLE, true
                    );
                    startFragment(confirmCarFragment);
                } else { // driver vehicle or trailer vehicle
                    // With a vehicle: if no trailers are in use, trailer selection opens;
                    // otherwise the trailer change list opens.
                    if (RulesHolder.getInstance().getCurrentUser().getVehicle().getTrailersInUse()
                            .size() == 0) {
                        ConfirmCarFragment confirmCarFragment = ConfirmCarFragment.newInstance(
                                ConfirmCarFragment.ChangeObjectType.TRAILER, true);
                        startFragment(confirmCarFragment);
                    } else {
                        ChangeVehicleFragment changeVehicleFragment = ChangeVehicleFragment
                                .newInstance(ConfirmCarFragment.ChangeObjectType.TRAILER);
                        startFragment(changeVehicleFragment);
                    }
                }
                break;
            case R.id.menu_company_info:
                startFragment(new CompanyInfoFragment());
                break;
            case R.id.menu_driving:
                findViewById(R.id.menu_driving).setEnabled(true);
                startFragment(DrivingFragment.getDashboard());
                android.util.Log.d("SPEED_TEST", "Clicked DASHBOARD from menu");
                break;
            case R.id.menu_eld_info:
                startFragment(new EldInfoFragment());
                break;
            case R.id.menu_feedback:
                sendFeedback();
                break;
            case R.id.menu_inspections_dot:
                if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
                    DialogHelper.showAlert(DriverActivity.this, getString(R.string.info),
                            getString(R.string.non_vehicle_dot_selection_warning));
                    return;
                }
                if (!RulesHolder.getInstance().getSubscriptions()
                        .contains(SubscriptionStatus.DOT_INSPECTIONS.ordinal())) {
                    UpgradeRequiredDialog upgradeDialog = new UpgradeRequiredDialog();
                    upgradeDialog.show(getSupportFragmentManager(), DriverActivity.this.getClass()
                            .getSimpleName());
                } else {
                    startFragment(new InspectionsDOTFragment());
                }

                break;
            case R.id.menu_inspections_dvir:
                if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
                    DialogHelper.showAlert(DriverActivity.this, getString(R.string.info),
                            getString(R.string.non_vehicle_dvir_selection_warning));
                    return;
                }
                if (RulesHolder.getInstance().getSubscriptions()
                        .contains(SubscriptionStatus.DVIR_INSPECTIONS.ordinal())) {
                    findViewById(R.id.menu_inspections_dvir).setEnabled(false);
                    startFragment(new InspectionsDVIRFragment());
                } else {
                    UpgradeRequiredDialog upgradeDialog = new UpgradeRequiredDialog();
                    upgradeDialog.show(getSupportFragmentManager(), DriverActivity.this.getClass()
                            .getSimpleName());
                }
                break;
            case R.id.menu_log_out:
                // Logout needs READ_PHONE_STATE; without it checkPhonePermission asks, and once
                // granted repeats the logout click.
                if (TedPermission.isGranted(this, "android.permission.READ_PHONE_STATE")) {
                    onLogoutButtonClick();
                } else {
                    checkPhonePermission();
                }
                break;
            case R.id.menu_mechanic:
                if (RulesHolder.getInstance().getSubscriptions()
                        .contains(SubscriptionStatus.MECHANIC.ordinal())) {
                    processRoleSwitch(Role.Mechanic);
                } else {
                    UpgradeRequiredDialog upgradeDialog = new UpgradeRequiredDialog();
                    upgradeDialog.show(getSupportFragmentManager(), DriverActivity.this.getClass()
                            .getSimpleName());
                }
                break;
            case R.id.menu_policy:
                if (RulesHolder.getInstance().getSubscriptions()
                        .contains(SubscriptionStatus.POLICIES_AND_PROCEDURES.ordinal())) {
                    startFragment(new PoliciesListFragment());
                } else {
                    UpgradeRequiredDialog upgradeDialog = new UpgradeRequiredDialog();
                    upgradeDialog.show(getSupportFragmentManager(), DriverActivity.this.getClass()
                            .getSimpleName());
                }
                break;
            case R.id.menu_rate:
                rateApp();
                break;
            case R.id.menu_settings:
                startFragment(new SettingsFragment());
                break;
            case R.id.menu_signature:
                startFragment(new SignatureFragment());
                break;
            case R.id.menu_unidentified_logs:
                startFragment(new UnIdentifiedLogsFragment());
                break;
            case R.id.menu_vehicle_info:
                startFragment(new VehicleInfoFragment());
                break;
            case R.id.menu_accident:
                startFragment(new AccidentFragment());
                break;
            case R.id.menu_fuel:
                startFragment(new FuelFragment());
                break;
            case R.id.menu_documents:
                startFragment(new DocumentsCategoryFragment());
                break;
        }
    }

    /**
     * Logout is refused while driving, where checkIsDrivingOrSleeping shows the alert; otherwise
     * violations are checked before logging out.
     */
    private void onLogoutButtonClick() {
        if (!checkIsDrivingOrSleeping()) {
            checkViolationAndLogout();
        }
    }

    /**
     * Switches to the dashboard unless a DrivingFragment is already current. From the background
     * it brings the activity forward and waits 500 ms; otherwise it posts with no delay. The
     * runnable checks again, because the screen may change in the meantime, and it also accepts
     * LocalRadiusDriving as already showing.
     */
    private void showDashboardFragment() {
        if (getCurrentFragment() instanceof DrivingFragment) {
            return;
        }
        int delay = 0;
        if (isPaused) {
            upActivity();
            delay = 500;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ContentFragment contentFragment = getCurrentFragment();
                if (contentFragment != null
                        && (contentFragment instanceof DrivingFragment || contentFragment instanceof LocalRadiusDriving)) {
                    return;
                }
                startFragment(DrivingFragment.getDashboard());
            }
        }, delay);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mHandler is recreated on every start; the block decision below comes from the speed in
        // the last stored ELD data.
        mHandler = new Handler();
        mBlockUI = shouldBlockUi(EldService.getLastData(getApplicationContext()).getSpeed());
        if (mBlockUI) {
            showDashboardFragment();
        } else {
            cancelBlockUI();
        }
        // Banner actions are assigned after the cancelBlockUI call above, which is why
        // cancelBlockUI null-checks mHideAction the first time.
        mShowAction = getShowAction();
        mHideAction = kEmptyAction;
        if (!PositionHelper.isGPSEnabled(getApplicationContext())) {
            showGPSAlert();
        } else {
            createLocationRequest();
        }
        getApplicationContext().registerReceiver(mLocationListener,
                new IntentFilter("android.location.PROVIDERS_CHANGED"));
        NetworkProvider.getProvider().registerOnErrorListener(this);
        PreferencesHelper preferencesHelper = new PreferencesHelper(getApplicationContext());
        // With ELD or AOBRD and a logged-in user, the stored last status is replayed through
        // onEldStatus, so tamper counting and unblocking happen on each start.
        if ((preferencesHelper.getUseEld() || preferencesHelper.getIsAOBRD())
                && RulesHolder.getInstance().getCurrentUser() != null) {
            DriverActivityHelper.checkEldAuthValueInCurrentDailyLog(getApplicationContext());
            onEldStatus(EldService.getLastStatus(getApplicationContext()));
        }
        // Falls back to the last successfully logged-in user's ID when none is set; if there is
        // none, the ID stays null.
        if (RulesHolder.getInstance().getCurrentUserId() == null) {
            com.syrabex.gorillatrack.model.network.User lastUser = NetworkProvider.getProvider()
                    .getLastSuccsessfulyLoginedUserOrNull();
            if (lastUser != null) {
                RulesHolder.getInstance().setCurrentUserId(lastUser.getId());
            }
        }
        getContext().registerReceiver(mOnNewState, new IntentFilter(ACTION_NEW_STATUS));
        registerBatteryStateChangeReceiver();
        registerReceiver(mTamperedDialogReciever,
                new IntentFilter("com.app.fleetlocate.services.eld.ACTION_ELD_TAMPERED_DIALOG"));
        registerReceiver(mOnCheckLoadReminderPopUp,
                new IntentFilter("com.app.fleetlocate.services.eld.ACTION_CHECK_LOAD_REMINDER_POPUP"));
    }

    /**
     * Seeds mCurrentNetworkStatus, so the first broadcast that reports the unchanged state is
     * ignored.
     */
    private void registerNetworkChangeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction(ACTION_FORCE_SEND_DATA);
        mCurrentNetworkStatus = NetworkUtils.isOnline(this);
        getApplicationContext().registerReceiver(mNetworkState, intentFilter);
    }

    /**
     * Closes any earlier alert first, so only one is open. The alert cannot be cancelled by back
     * or an outside touch: the positive button opens GPS settings, and the negative button closes
     * it and finishes the activity.
     */
    private void showGPSAlert() {
        closeGPSAlert();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.activity_driving_confirm_gps_dialog_message)
                .setTitle(R.string.activity_driving_confirm_gps_dialog_title)
                .setPositiveButton(R.string.activity_driving_confirm_gps_dialog_ok_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PositionHelper.showGPSSettings(DriverActivity.this);
                    }
                })
                .setNegativeButton(R.string.activity_driving_confirm_gps_dialog_exit_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The clicked dialog is normally mDialog, which closeGPSAlert dismisses;
                        // any other instance is dismissed here.
                        if (!dialogInterface.equals(mDialog)) {
                            dialogInterface.dismiss();
                        }
                        closeGPSAlert();
                        finish();
                    }
                });
        builder.setCancelable(false);
        mDialog = builder.create();
        mDialog.show();
    }

    private void closeGPSAlert() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Runs ViolationCheckTask only when the stored violations include DAILY_LOG_NOT_SIGNED. A true
     * result shows the warning dialog, while false or an error logs out. With no stored
     * violations, or without that one, the logout is immediate.
     */
    private void checkViolationAndLogout() {
        showProgress();
        if (mAvailableViolation != null && mAvailableViolation.contains(ViolationType.DAILY_LOG_NOT_SIGNED)) {
            ViolationCheckTask.createTask()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Boolean hasViolation) {
                            hideProgress();
                            if (hasViolation) {
                                showCertificateFailureDialog();
                            } else {
                                logout(true);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideProgress();
                            logout(true);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            hideProgress();
            logout(true);
        }
    }

    /**
     * The OK button opens daily logs unless the forced-update screen or daily logs is already
     * current. The negative button logs out despite the violation.
     */
    private void showCertificateFailureDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.toast_logbook_violation))
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (!(getCurrentFragment() instanceof SimmaFirmwareForceUpdateFragment) && !(getCurrentFragment() instanceof DailyLogsFragment))
                            startFragment(DailyLogsFragment.getDailyLogsFragment());
                    }
                })
                .setCancelable(false)
                .setNegativeButton(getString(R.string.fragment_login_alert_session_logout), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        logout(true);
                    }
                }).show();
    }

    /**
     * Only DriverState.Driving is checked: it shows an info alert and returns true, which blocks
     * logout.
     */
    private boolean checkIsDrivingOrSleeping() {
        if (RulesHolder.getInstance().getCurrentState() == DriverState.Driving) {
            DialogHelper.showAlert(DriverActivity.this, getString(R.string.info),
                    getString(R.string.info_msg_on_logout_while_driving));
            return true;
        }
        return false;
    }

    @Override
    public void logoutForcefullyWithMessage(String message) {
        showErrorAndLogout(message);
    }


    @Override
    public void logout(BaseEldDialog dialog) {
        dialog.dismiss();
        logout(true);
    }

    /**
     * Dismisses the dialog and starts a fresh scan through enableBluetoothService.
     */
    @Override
    public void scanNewDevices(BaseEldDialog dialog) {
        android.util.Log.v("SCAN TEST", "scanNewDevices");
        dialog.dismiss();

        enableBluetoothService();
    }

    /**
     * The parameter carries whichever request code the caller passes, SCAN or CONNECT, and
     * onActivityResult uses it to pick the follow-up. Without a Bluetooth adapter an error alert
     * shows instead.
     */
    private void requestBluetooth(int REQUEST_ENABLE_BT_CONNECT) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            DialogHelper.showAlert(this, getString(R.string.eld_error), getString(R.string.eld_no_adapter));
        } else {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT_CONNECT);
        }
    }

    /**
     * Toggles the ELD off and on when Bluetooth is on. Otherwise it asks to enable Bluetooth with
     * the connect request code, and RESULT_OK restarts the ELD in onActivityResult.
     */
    @Override
    public void retryCurrentEldConnection(BaseEldDialog dialog) {
        android.util.Log.v("SCAN TEST", "retryCurrentEldConnection - showProgress");
        dialog.dismiss();

        showScanProgress(R.string.eld_progress_scanning);
        if (BluetoothHelper.isBluetoothEnabled(this)) {
            EldService.setEldEnabled(this, false);
            EldService.setEldEnabled(this, true);
        } else {
            requestBluetooth(REQUEST_ENABLE_BT_CONNECT);
        }
        updateState();

        android.util.Log.v("SCAN TEST", "retryCurrentEldConnection - hideProgress");
        hideScanProgress();
    }

    /**
     * Ignoring disables the ELD and clears the stored device address, so no device is used until a
     * new one is chosen.
     */
    @Override
    public void onIgnoreEldDialog(BaseEldDialog dialog) {
        dialog.dismiss();
        EldService.setEldEnabled(getApplicationContext(), false);
        EldService.setDeviceAddress(this, null);
    }

    @Override
    public void canceled(BaseEldDialog dialog) {
        updateState();
    }

    /**
     * Pushes RulesHolder's current state into the DrivingFragment; on any other screen it does
     * nothing.
     */
    private void updateState() {
        ContentFragment contentFragment = getCurrentFragment();
        if (contentFragment instanceof DrivingFragment) {
            DrivingFragment fragment = (DrivingFragment) contentFragment;
            fragment.updateState(RulesHolder.getInstance().getCurrentState());
        }
    }

    /**
     * Same as updateState() but with an explicit state, used before RulesHolder may have changed.
     */
    public void updateState(DriverState state) {
        ContentFragment contentFragment = getCurrentFragment();
        if (contentFragment instanceof DrivingFragment) {
            DrivingFragment fragment = (DrivingFragment) contentFragment;
            fragment.updateState(state);
        }
    }

    @Override
    public void dismissed(BaseEldDialog dialog) {
        updateState();
    }

    /**
     * Result of the classic-Bluetooth scan from onActivityResult. A single device is connected
     * through DriverActivityHelper without asking. Several are labelled and offered in a selection
     * list. An empty or null map shows the no-device alert.
     */
    private void scanDone(Map<String, BHelper.BTDevice> devices) {
        android.util.Log.v("SCAN TEST", "scanDone - hideProgress");
        hideScanProgress();
        if (devices != null && devices.size() > 0) {
            if (devices.size() == 1) {
                DriverActivityHelper.setDevice(devices.get(devices.keySet().iterator().next()).getDevice(), getContext());
            } else {
                Map<BluetoothDevice, String> newDevices = new LinkedHashMap<>(devices.size());
                BluetoothDevice bleDevice;
                String itemName;
                for (Map.Entry<String, BHelper.BTDevice> deviceEntry : devices.entrySet()) {
                    bleDevice = deviceEntry.getValue().getDevice();
                    // Label format is name-address Range: Nm, with the name part left out when the
                    // device has none; GorillaUtil.getRange converts the RSSI.
                    itemName = (bleDevice.getName() == null ? "" : bleDevice.getName() + "-") + bleDevice.getAddress() + " Range: " + GorillaUtil.getRange(deviceEntry.getValue().getRssi()) + "m";
                    newDevices.put(bleDevice, itemName);
                }
                DriverActivityHelper.showSelectBleItem(newDevices, getContext());
            }
        } else
            showNoDeviceFound();
    }

    private void setDevice(BluetoothDevice device) {
        connectToNewDevice(device);
    }

    void showSelectBleItem(Map<BluetoothDevice, String> newList) {
        DialogHelper.showSelect(this, getString(R.string.eld_dailog_select_device_title)
                , newList, null, new DialogHelper.OnSelect<BluetoothDevice>() {
                    @Override
                    public void onSelect(BluetoothDevice item) {
                        setDevice(item);
                    }
                });
    }

    void showNoDeviceFound() {
        DialogHelper.showAlert(this, getString(R.string.eld_dialog_no_devices_title)
                , getString(R.string.eld_dialog_no_devices_message)
                , getShowTemperedDialogAction(this));
    }

    /**
     * Returns a runnable that replaces any tampered dialog with a new one for the given delegate;
     * showNoDeviceFound hands it to its alert.
     */
    public Runnable getShowTemperedDialogAction(final BaseEldDialog.BaseEldDialogDelegate delegate) {
        return new Runnable() {
            @Override
            public void run() {
                if (mDialogTampered != null)
                    mDialogTampered.dismiss();
                mDialogTampered = new TamperedDialog();
                mDialogTampered.setDelegate(delegate);
                mDialogTampered.setLayoutId(R.layout.dialog_tampered);
                mDialogTampered.show(getSupportFragmentManager(), TamperedDialog.class.getName());
            }
        };
    }

    /**
     * While blocked, the drawer is locked and closed. A touch is consumed, and the banner shown,
     * when the map is expanded, on ACTION_DOWN outside the break, cycle and on-duty tabs, on
     * ACTION_MOVE (action 2) inside them, or with more than one pointer. So a plain tap on those
     * three tabs still passes through.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lockMenu(mBlockUI);

        if (mBlockUI) {
            if (isDrawerOpen())
                toggleMenu();
            if (DrivingFragment.isMapExpanded
                    || (!isTouchInsideTabLyt(ev) && ev.getAction() == MotionEvent.ACTION_DOWN)
                    || (isTouchInsideTabLyt(ev) && 2 == ev.getAction())
                    || ev.getPointerCount() > 1)
            {
                mShowAction.run();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * True when the touch falls inside any of the three tab buttons that exist in the current
     * layout.
     */
    private boolean isTouchInsideTabLyt(MotionEvent ev) {
        View btnBreak = findViewById(R.id.btn_tab_break);
        View btnCycle = findViewById(R.id.btn_tab_cycle);
        View btnOnDuty = findViewById(R.id.btn_tab_onduty);

        return
                (btnBreak != null && isTouchInsideView(ev, btnBreak))
                        || (btnCycle != null && isTouchInsideView(ev, btnCycle))
                        || (btnOnDuty != null && isTouchInsideView(ev, btnOnDuty));
    }

    /**
     * Builds the view's rectangle from its on-screen position and size and tests the event's X and
     * Y in it. For example, a view at (100, 1500) sized 200 by 80 gives 100..300 by 1500..1580, so
     * a touch at (150, 1520) is inside.
     */
    private boolean isTouchInsideView(MotionEvent ev, View v) {
        if (v == null)
            return false;
        int[] coordinates = new int[2];
        v.getLocationOnScreen(coordinates);

        mTabLytRect.left = coordinates[0];
        mTabLytRect.top = coordinates[1];
        mTabLytRect.right = coordinates[0] + v.getWidth();
        mTabLytRect.bottom = coordinates[1] + v.getHeight();

        int x = (int) ev.getX();
        int y = (int) ev.getY();

        if (mTabLytRect.contains(x, y)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Slides the banner up and sets both actions to empty at once. When the animation ends, the
     * banner is hidden and the show action restored, so the banner can be shown again.
     */
    Runnable getHideAction() {
        return new Runnable() {
            @Override
            public void run() {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dialog_slide_up);
                anim.setAnimationListener(onAnimationFinished(new Runnable() {
                    @Override
                    public void run() {
                        mMsg.setVisibility(View.GONE);
                        mShowAction = getShowAction();
                    }
                }));
                mMovingMsg.startAnimation(anim);
                mShowAction = kEmptyAction;
                mHideAction = kEmptyAction;
            }
        };
    }

    /**
     * Shows the banner and empties both actions so touches during the slide-down do nothing. When
     * the animation ends, the real hide action is armed and posted to run 5000 ms later.
     */
    Runnable getShowAction() {
        return new Runnable() {
            @Override
            public void run() {
                mMsg.setVisibility(View.VISIBLE);

                mShowAction = kEmptyAction;
                mHideAction = kEmptyAction;
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dialog_slide_down);
                anim.setAnimationListener(
                        onAnimationFinished(new Runnable() {
                            @Override
                            public void run() {
                                mHideAction = getHideAction();
                                mHandler.postDelayed(mHideAction, 5000);
                            }
                        })
                );

                mMovingMsg.startAnimation(anim);
            }
        };
    }

    /**
     * Unblocks and hides the banner now: the pending 5 s hide is removed and mHideAction runs
     * immediately. If the banner is not fully shown, mHideAction is kEmptyAction and nothing
     * visible happens.
     */
    private void cancelBlockUI() {
        mBlockUI = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(mHideAction);
        }
        if (mHideAction != null) {
            mHideAction.run();
        }
    }

    /**
     * Adapts a Runnable to an AnimationListener that runs it when the animation ends.
     */
    Animation.AnimationListener onAnimationFinished(Runnable onFinished) {
        final Runnable _onFinished = onFinished;
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _onFinished.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After Bluetooth is enabled for a scan, the protocol identified by ESN goes through
        // scanEldDevices, and every other protocol runs a classic scan. Bonded devices missing
        // from the scan are added with RSSI 0 before scanDone.
        if (requestCode == REQUEST_ENABLE_BT_SCAN && resultCode == RESULT_OK) {
            android.util.Log.v("SCAN TEST", "onActivityResult - showProgress");
            if (mPreferencesHelper.getActiveProtocol() != InterfaceProtocol.CalAmpLMU3640) {
                showScanProgress(R.string.eld_progress_scanning);
                BHelper.scanForEldDevices(this, new BHelper.ScanResult() {
                    @Override
                    public void onScanned(Map<String, BHelper.BTDevice> model, Set<BluetoothDevice> bondedDevices) {
                        for (BluetoothDevice device : bondedDevices) {
                            if (!model.containsKey(device.getAddress())) {
                                model.put(device.getAddress(), new BHelper.BTDevice(device, 0, device.getName()));
                            }
                        }
                        scanDone(model);
                    }
                });
            } else {
                scanEldDevices();

            }
        } else if (requestCode == REQUEST_ENABLE_BT_CONNECT && resultCode == RESULT_OK) {
            EldService.restartEld(this);
            updateState();
        }
    }


    /**
     * Requested by BondStateManager: starts bonding with the device at the stored ELD address.
     */
    @Override
    public void bondDevice(BluetoothAdapter btAdapter) {
        ConnectionLog.d("CONNECTION", "onBond Request");
        BluetoothDevice device = btAdapter.getRemoteDevice(EldService.getDeviceAddress(this));
        if (device != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            device.createBond();
        }
    }

    /**
     * Tears down what onCreate set up and also stops tracking, alerts, the WorkManager jobs listed
     * in BaseDrivingFragment.sActiveWorkIdList, and the ELD. Each receiver is removed from the
     * context it was registered on.
     */
    @Override
    protected void onDestroy() {
        unregisterScreenStatusReceiver();
        AlertsService.stopAlertTracking(getApplicationContext());
        if (BaseDrivingFragment.sActiveWorkIdList != null && !BaseDrivingFragment.sActiveWorkIdList.isEmpty()) {
            for (Workers worker : BaseDrivingFragment.sActiveWorkIdList.keySet()) {
                // Cancel All Active Works
                WorkManager.getInstance().cancelWorkById(BaseDrivingFragment.sActiveWorkIdList.get(worker));
                Log.d("WORK_MANAGER", worker.name() + " CANCELLED");
            }
            BaseDrivingFragment.sActiveWorkIdList.clear();
        }
        if (mServiceBound) {
            try {
                unbindService(mServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mServiceBound = false;
        }
        PositionTrackerHelper.endTracking(getApplicationContext());
        BondStateManager.getmInstance().unRegister();
        unregisterReceiver(mOnUnIdentifiedSyncStarted);
        getApplicationContext().unregisterReceiver(mNetworkState);
        unregisterReceiver(mHMACReceiver);
        ConnectionLog.d("CONNECTION", "un registering bond Receiver");
        EldService.unregisterReceiver(getApplicationContext(), mOnNewEldData);
        EldService.unregisterReceiver(getApplicationContext(), mOnNewEldEvent);
        EldService.unregisterReceiver(getApplicationContext(), mOnNewEldStatus);
        EldService.unregisterReceiver(getApplicationContext(), mOnSimmaVersion);
        EldService.unregisterReceiver(getApplicationContext(), mOnOdometerRequest);
        EldService.unregisterReceiver(getApplicationContext(), mOnOdometerSuggestion);
        if (mPreferencesHelper.getUseEld() || mPreferencesHelper.getIsAOBRD()) {
            try {
                unregisterReceiver(mOnBluetoothStateChangeReciever);
            } catch (IllegalArgumentException exception) {
                Log.e("BROADCAST_RECEIVER", exception.getLocalizedMessage());
            }
        }
        super.onDestroy();
        getApplicationContext().unregisterReceiver(mOnBatteryStateChangeReciever);
        EventBus.getDefault().unregister(this);
        stopActivityRecognitionService();
        AdditionalDebugInfoHelper.unregisterAdditionalInfoChangeReceiver(this);
        PositionTrackerHelper.endTracking(getApplicationContext());
        AlertsService.stopAlertTracking(getApplicationContext());
        if (BaseDrivingFragment.sActiveWorkIdList != null && !BaseDrivingFragment.sActiveWorkIdList.isEmpty()) {
            for (Workers worker : BaseDrivingFragment.sActiveWorkIdList.keySet()) {
                // Cancel All Active Works
                WorkManager.getInstance().cancelWorkById(BaseDrivingFragment.sActiveWorkIdList.get(worker));
                Log.d("WORK_MANAGER", worker.name() + " CANCELLED");
            }
            BaseDrivingFragment.sActiveWorkIdList.clear();
        }
        EldService.setEldEnabled(getApplicationContext(),false);
    }

    /**
     * Stores the chosen device's address and object in EldService. On classic Bluetooth, an
     * unbonded device gets a bond request and the ELD is enabled if it is off. On BLE, the ELD is
     * always toggled off and on.
     */
    private void connectToNewDevice(BluetoothDevice newDevice) {
        ConnectionLog.d("CONNECTION", "Device found :" + newDevice.getName() + " " + newDevice.getAddress());
        EldService.setDeviceAddress(getContext(), newDevice.getAddress());
        EldService.setBTDevice(newDevice);
        if (new PreferencesHelper(getContext()).getBTChanneltype().equals(EldChannelType.Bluetooth.name())) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    && newDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                ConnectionLog.d("CONNECTION", "Device is in Bond None state");
                newDevice.createBond();
            }
            if (!EldService.sIsEldEnabled)
                EldService.setEldEnabled(getContext(), true);
        } else {
            EldService.setEldEnabled(getContext(), false);
            EldService.setEldEnabled(getContext(), true);
        }
    }

    /**
     * Disables the ELD first if it is on. It then scans, or asks to enable Bluetooth with the scan
     * request code so that onActivityResult resumes the scan.
     */
    private void enableBluetoothService() {
        if (EldService.sIsEldEnabled) {
            EldService.setEldEnabled(getContext(), false);
        }
        if (BluetoothHelper.isBluetoothEnabled(getContext())) {
            scanEldDevices();
        } else {
            requestBluetooth(REQUEST_ENABLE_BT_SCAN);
        }
    }

    /**
     * Clears the stored device address, then sets the UUID filter and channel type for the active
     * protocol. One protocol first opens the protocol choice dialog, and other protocols keep
     * their stored channel type. With Bluetooth on, BLE scanning first disconnects and closes any
     * open GATT connection and disables the ELD; classic scanning uses BHelper.scanForEldDevices.
     * Both paths end in postProcessingScannedItem.
     */
    private void scanEldDevices() {
        android.util.Log.v("SCAN TEST", "scanEldDevices - showProgress");
        showScanProgress(R.string.eld_progress_scanning);
        EldService.setDeviceAddress(getContext(), null);
        ConnectionLog.d("CONNECTION", "Scanning ELD Devices started");
        switch (mPreferencesHelper.getActiveProtocol()) {
            case Simma:
                mSelectedUUID = SetupRulesFragment.SIMMA_SERVICE_UUID;
                selectSimmaProtocol();
                break;
            case Geometris:
                mSelectedUUID = SetupRulesFragment.GEOMETRIS_UUID;
                mPreferencesHelper.setActiveProtocol(InterfaceProtocol.Geometris);
                mPreferencesHelper.setBTChannelType(EldChannelType.BLE);
                break;
            case IOSIX:
                mSelectedUUID = null;
                mPreferencesHelper.setActiveProtocol(InterfaceProtocol.IOSIX);
                mPreferencesHelper.setBTChannelType(EldChannelType.BLE);
                break;
            case CalAmpLMU3640:
                mSelectedUUID = SetupRulesFragment.LMU_SERVICE_UUID;
                mPreferencesHelper.setActiveProtocol(InterfaceProtocol.CalAmpLMU3640);
                mPreferencesHelper.setBTChannelType(EldChannelType.BLE);
                break;
        }
        if (mPreferencesHelper == null) {
            mPreferencesHelper = new PreferencesHelper(getContext());
        }

        BluetoothAdapter bthAdapter = BluetoothHelper.getBluetoothAdapter(getContext());
        if (bthAdapter != null) {
            if (bthAdapter.isEnabled()) {
                showProgress(R.string.eld_progress_scanning);
                if (mPreferencesHelper.getBTChanneltype().equals(EldChannelType.BLE.name())) {
                    if (EldApplication.getBluetoothGatt() != null) {
                        EldApplication.getBluetoothGatt().disconnect();
                        EldApplication.getBluetoothGatt().close();
                        EldService.setEldEnabled(getContext(), false);
                        EldApplication.closeBluetoothGatt();
                    }
                    BHelper.scanLeDevice(mSelectedUUID, new BHelper.LeScanResult() {
                        @Override
                        public void onFoundLeDevice(Map<String, BHelper.BTDevice> model, Set<BluetoothDevice> bondedDevices) {
                            postProcessingScannedItem(model, bondedDevices);
                        }
                    });
                } else if (mPreferencesHelper.getBTChanneltype().equals(EldChannelType.Bluetooth.name())) {
                    BHelper.scanForEldDevices(getContext(), new BHelper.ScanResult() {
                        @Override
                        public void onScanned(Map<String, BHelper.BTDevice> model, Set<BluetoothDevice> bondedDevices) {
                            postProcessingScannedItem(model, bondedDevices);
                        }
                    });
                }
            }
        } else {
            DialogHelper.showAlert(getContext(), getString(R.string.eld_error), getString(R.string.eld_no_adapter));
        }
    }


    private void postProcessingScannedItem(Map<String, BHelper.BTDevice> model, Set<BluetoothDevice> bondedDevices) {

        // Bonded devices not found by the scan are added with RSSI 0, except for the protocol
        // identified by ESN, which uses scan results only.
        if (!mPreferencesHelper.getActiveProtocol().equals(InterfaceProtocol.CalAmpLMU3640)) {
            for (BluetoothDevice device : bondedDevices) {
                if (!model.containsKey(device.getAddress())) {
                    model.put(device.getAddress(), new BHelper.BTDevice(device, 0, device.getName()));
                }
            }
        }

        // Results can arrive after the activity is gone; with no context nothing is shown.
        if (getContext() != null) {
            Map<BluetoothDevice, String> newList;
            android.util.Log.v("SCAN TEST", "postProcessingScannedItem - hideProgress");
            hideScanProgress();
            if (model != null && model.size() > 0) {
                Map<String, BHelper.BTDevice> sortHashMap = sortHashMapByValues(model);
                // A single device connects without asking. Under OBD2 the odometer must be entered
                // first, and connecting happens when the dialog is saved.
                if (sortHashMap.size() == 1) { // only one device to connect automatically
                    if (mPreferencesHelper.getActiveProtocol().equals(InterfaceProtocol.OBD2)) {
                        showOdometerInputDialog(sortHashMap.get(sortHashMap.keySet().iterator().next()).getDevice());
                    } else {
                        ConnectionLog.v("CONNECTION", "RSSI : " + sortHashMap.entrySet().iterator().next().getValue().getRssi());
                        setDevice(sortHashMap.get(sortHashMap.keySet().iterator().next()).getDevice());
                        Toast.makeText(getContext(), "ELD Device Found", Toast.LENGTH_SHORT).show();

                    }
                } else { // More than one device in range, so ask the use to choose from list
                    BluetoothDevice bleDevice;
                    String itemName;
                    newList = new LinkedHashMap<>();

                    for (Map.Entry<String, BHelper.BTDevice> deviceEntry : sortHashMap.entrySet()) {
                        bleDevice = deviceEntry.getValue().getDevice();
                        // For the protocol identified by ESN, every entry gets the same fixed
                        // label plus a signal strength derived from RSSI; other protocols use the
                        // name-address Range: Nm label.
                        if (mPreferencesHelper.getActiveProtocol().equals(InterfaceProtocol.CalAmpLMU3640)) {
                            ConnectionLog.v("CONNECTION", "RSSI : " + deviceEntry.getValue().getRssi());
                            if (bleDevice.getName() != null && "FL1_ELD".equals(bleDevice.getName().trim())) {
                                itemName = bleDevice.getName().trim();
                            } else {
                                itemName = "FL1_ELD";
                            }
                            itemName = itemName + " - Signal Strength: " + BluetoothHelper.getSignalStrength(deviceEntry.getValue().getRssi());
                        } else {
                            itemName = (bleDevice.getName() == null ? "" : bleDevice.getName() + "-") + bleDevice.getAddress() + " Range: " + GorillaUtil.getRange(deviceEntry.getValue().getRssi()) + "m";
                        }
                        newList.put(bleDevice, itemName);
                    }

                    DialogHelper.showSelect(getContext(), getContext().getString(R.string.eld_dailog_select_device_title), newList, null, new DialogHelper.OnSelect<BluetoothDevice>() {
                        @Override
                        public void onSelect(BluetoothDevice item) {
                            setDevice(item);
                        }
                    });
                }
            } else {
                ConnectionLog.d("CONNECTION", "No eld devices found");
                DialogHelper.showAlert(getContext(), getContext().getString(R.string.eld_dialog_no_devices_title), getContext().getString(R.string.eld_dialog_no_devices_message));
            }
        }

    }


    /**
     * Returns the entries ordered by BTDevice's natural order. Values are sorted, and for each one
     * the first sorted key whose value equals it is taken and removed, so equal values still map
     * to distinct keys. For example, {B: d1, A: d2} with d2 before d1 gives A→d2 then B→d1.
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
     * Offers the two standard protocols, labelled from the first two entries of the protocol
     * values array, with J1939 preselected; the choice goes to mOnProtocolSelect.
     */
    private void selectSimmaProtocol() {
        Map<Integer, String> protocols = new HashMap<>();
        String[] values = getResources().getStringArray(R.array.interface_protocols_values);
        protocols.put(InterfaceProtocol.J1939.getValue(), values[0]);
        protocols.put(InterfaceProtocol.OBD2.getValue(), values[1]);
        DialogHelper.showSelect(getContext(), "PROTOCOL", protocols, InterfaceProtocol.J1939.getValue(), mOnProtocolSelect);
    }


    /**
     * Update-version prompts are not subscribed during the initial sync screen or while driving.
     */
    @Override
    protected void setUpdateVersionListener(boolean subscribe) {
        if (!((getCurrentFragment() instanceof SyncDriverProgressFragment) || RulesHolder.getInstance().getCurrentState() == DriverState.Driving)) {
            super.setUpdateVersionListener(subscribe);
        }
    }

    /**
     * The first time in a login flow with a vehicle, the inspection prompt is shown and the
     * login-flow flag cleared; declining it continues to the certificate check. Otherwise the
     * certificate warning is shown at most once per activity instance.
     */
    public void showLoginFlowDialogs(EnumSet<ViolationType> availableViolations) {
        if (!mWasInspectionDialogShown
                && RulesHolder.getInstance().getVehicleState() != VehicleState.NON_VEHICLE
                && new PreferencesHelper(this).getIsLoginFlow()) {
            showStartInspectionDialog(availableViolations);
            new PreferencesHelper(this).setIsLoginFlow(false);
        } else if (!mCirtificateFailureDialogShown) {
            showCertificateDialogIfNeeded(availableViolations);
        }
    }

    /**
     * Stores the violations for a later logout check and warns only when DAILY_LOG_NOT_SIGNED is
     * present; OK opens daily logs unless the forced-update screen is current.
     */
    private void showCertificateDialogIfNeeded(EnumSet<ViolationType> mAvailableViolation) {
        this.mAvailableViolation = mAvailableViolation;
        if (mAvailableViolation.contains(ViolationType.DAILY_LOG_NOT_SIGNED)) {
            mCirtificateFailureDialogShown = true;
            DialogHelper.showAlert(this, getString(R.string.warning),
                    getString(R.string.toast_logbook_violation),
                    getString(R.string.btn_ok), getString(R.string.btn_cancel),
                    new Runnable() {
                        @Override
                        public void run() {
                            if (getCurrentFragment() instanceof SimmaFirmwareForceUpdateFragment) return;
                            startFragment(DailyLogsFragment.getDailyLogsFragment());
                        }
                    });
        }
    }

    /**
     * Positive opens DVIR inspections; negative falls through to the certificate check.
     */
    private void showStartInspectionDialog(EnumSet<ViolationType> mAvailableViolation) {
        mWasInspectionDialogShown = true;
        DialogHelper.showAlert(this,
                getString(R.string.dialog_inspection_start_title),
                getString(R.string.dialog_inspection_start_message),
                getString(R.string.dialog_inspection_start_positive_btn),
                getString(R.string.dialog_inspection_start_negative_btn),
                () -> startFragment(new InspectionsDVIRFragment()),
                () -> showCertificateDialogIfNeeded(mAvailableViolation));
    }


    /**
     * The click listener is attached in onShow, replacing the default one, so invalid input keeps
     * the dialog open. The value must be non-blank, digits only and between 1 and ODOMETER_MAX. It
     * is then saved with the current time as last engine hours, and the device is connected.
     */
    protected void showOdometerInputDialog(BluetoothDevice mbDevice) {
        String text = "SAVE";
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        View promptView = inflater.inflate(R.layout.dialog_odometer, null);
        final AlertDialog mDialog_callback = new AlertDialog
                .Builder(getContext())
                .setView(promptView).setPositiveButton(text, null)
                .setCancelable(false)
                .create();
        mDialog_callback.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button btnSave = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                final EditText odometerEditText = (EditText) promptView.findViewById(R.id.odometer_prompt_text);
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (odometerEditText.getText() == null ||
                                "".equals(odometerEditText.getText().toString()) ||
                                odometerEditText.getText().toString().trim().length() == 0) {
                            Toast.makeText(getContext(), getString(R.string.fragment_inspection_dialog_error_no_odometer_message), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!odometerEditText.getText().toString().trim().matches(mRegexNumbersOnly)) {
                            Toast.makeText(getContext(), getString(R.string.fragment_inspection_dialog_error_no_odometer_message), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!isValidOdometerValue(odometerEditText.getText().toString())) {
                            Toast.makeText(getContext(), getString(R.string.fragment_inspection_dialog_error_invalid_odometer_message), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        mPreferencesHelper.setLastOdometer(Double.valueOf(odometerEditText.getText().toString()));
                        mPreferencesHelper.setLastEngineHours(System.currentTimeMillis());
                        setDevice(mbDevice);
                        mDialog_callback.dismiss();
                    }
                });
            }
        });
        mDialog_callback.show();
    }

    /**
     * Keeps the screen on when plugged in and on duty, when driving, when on duty in yard moves,
     * or when off duty in personal use, and marks the device plugged in. In every other case the
     * flag is cleared.
     */
    public void setScreenOnFlag(boolean pluggedIn) {

        DriverState currentDriverState = RulesHolder.getInstance().getCurrentState();
        if ((pluggedIn && currentDriverState == DriverState.OnDuty) || currentDriverState == DriverState.Driving ||
                (currentDriverState == DriverState.OnDuty && RulesHolder.getInstance().getYM()) || (currentDriverState == DriverState.OffDuty && RulesHolder.getInstance().getPC())) {
            RulesHolder.getInstance().setIsPluggedIn(true);
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().setAttributes(layoutParams);
        } else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void registerBatteryStateChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");

        getApplicationContext().registerReceiver(mOnBatteryStateChangeReciever, filter);
    }

    /**
     * Reacts to Bluetooth adapter state changes. Off posts an ELD status update when a device is
     * set and unblocks the UI. Turning off closes GATT, stores and broadcasts NOT_STARTED, leaves
     * the forced-update screen, and re-arms the version check and OTA flag. Turning on posts a
     * status update. On toggles the ELD for the BLE-based protocols on API 19 and above.
     */
    private void doAfterBluetoothStateChange(Intent intent) {

        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (bluetoothState) {
                case BluetoothAdapter.STATE_OFF:
                    if (EldService.getDeviceAddress(this) != null) {
                        EventBus.getDefault().post(new EventMessage("UPDATE_ELD_STATUS"));
                    }
                    cancelBlockUI();
                    ConnectionLog.d("CONNECTION", " BLUETOOTH TURNED OFF");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    String addressDevice = EldService.getDeviceAddress(this);
                    if (Build.VERSION.SDK_INT >= 18) {
                        if (EldApplication.getBluetoothGatt() != null && EldApplication.getBluetoothGatt().getDevice() != null) {
                            EldApplication.getBluetoothGatt().disconnect();
                            EldApplication.getBluetoothGatt().close();
                        }
                        EldService.setLastStatus(this, EldStatus.NOT_STARTED);
                        Intent i = new Intent(ACTION_NEW_STATUS);
                        i.putExtra(KEY_STATUS, EldStatus.NOT_STARTED.toString());
                        sendBroadcast(i);
                    }
                    if (addressDevice != null) {
                        postEldStatusEvent();
                    }
                    if (getCurrentFragment() instanceof SimmaFirmwareForceUpdateFragment) {
                        showDashboardFragment();
                    }
                    new PreferencesHelper(getContext()).setSimmaVersionCheckNeeded(true);
                    EldService.setSimmaOTAStarted(false);

                    ConnectionLog.d("CONNECTION", " BLUETOOTH TURNING OFF");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    if (EldService.getDeviceAddress(this) != null)
                        postEldStatusEvent();
                    ConnectionLog.d("CONNECTION", " BLUETOOTH TURNING ON");
                    break;
                case BluetoothAdapter.STATE_ON:
                    if (EldService.getDeviceAddress(this) != null) {
                        postEldStatusEvent();
                        PreferencesHelper helper = new PreferencesHelper(getContext());
                        if ((helper.getActiveProtocol() == InterfaceProtocol.CalAmpLMU3640
                                || helper.getActiveProtocol() == InterfaceProtocol.IOSIX
                                || helper.getActiveProtocol() == InterfaceProtocol.Geometris
				|| helper.getActiveProtocol() == InterfaceProtocol.PT30
                                ) && Build.VERSION.SDK_INT >= 19) {
                            EldService.setEldEnabled(this, false);
                            EldService.setEldEnabled(this, true);
                        }
                    }
                    ConnectionLog.d("CONNECTION", " BLUETOOTH TURNED ON");
                    break;
            }
        }
    }

    private void postEldStatusEvent() {
        EventBus.getDefault().post(new EventMessage("UPDATE_ELD_STATUS"));
    }

    /**
     * Hardware version 60 gives "ELD"; any other value, including the initial 0, gives "AOBRD".
     */
    private String getDeviceType() {
        if (hardwareVersion == 60)
            return "ELD";
        else
            return "AOBRD";
    }

    /**
     * Same validation as the device variant, but saving only stores the odometer and broadcasts
     * LAST_ODOMETER_FOUND. From the background the activity is brought forward with a sound. After
     * 2 s: if an odometer is already stored, nothing is shown. While moving, stopForOdometer
     * repeats until the speed is 0; otherwise the dialog shows. Any exception retries after
     * another 2 s.
     */
    protected void showOdometerInputDialog() {
        final View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_odometer, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(promptView)
                .setPositiveButton(R.string.save_button_title, null)
                .setCancelable(false)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btnSave = ((AlertDialog) dialogInterface)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                final EditText odometerEditText = (EditText) promptView.findViewById(R.id.odometer_prompt_text);
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (odometerEditText.getText() == null || "".equals(odometerEditText.getText().toString()) || odometerEditText.getText().toString().trim().length() == 0) {
                            Toast.makeText(DriverActivity.this, getString(R.string.fragment_inspection_dialog_error_no_odometer_message), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!odometerEditText.getText().toString().trim().matches(mRegexNumbersOnly)) {
                            Toast.makeText(DriverActivity.this, getString(R.string.fragment_inspection_dialog_error_no_odometer_message), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!isValidOdometerValue(odometerEditText.getText().toString())) {
                            Toast.makeText(DriverActivity.this, getString(R.string.fragment_inspection_dialog_error_invalid_odometer_message), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        new PreferencesHelper(DriverActivity.this).setLastOdometer(Double.valueOf(odometerEditText.getText().toString()));
                        broadcastLastOdometerFound();
                        dialogInterface.dismiss();
                    }
                });
            }
        });
        if (isPaused) {
            Intent intent = new Intent(this, DriverActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            try {
                pendingIntent.send();
                DrivingFragmentHelper.alertUserWithSound(this);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (new PreferencesHelper(DriverActivity.this).getLastOdometer() != 0) return;
                if (EldService.getLastData(DriverActivity.this).getSpeed() > 0) {
                    try {
                        stopForOdometer(dialog);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.postDelayed(this, 2000);
                    }
                } else {
                    try {
                        if (new PreferencesHelper(DriverActivity.this).getLastOdometer() == 0)
                            dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.postDelayed(this, 2000);
                    }
                }
            }
        }, 2000);
    }

    private void broadcastLastOdometerFound() {
        sendBroadcast(new Intent("com.app.fleetlocate.services.eld.LAST_ODOMETER_FOUND"));
    }

    /**
     * Truncates the float value toward zero and accepts 1 to 9999999. For example, "0" fails and
     * "9999999" passes. A very long digit string parses to a huge float that casts to
     * Long.MAX_VALUE and fails.
     */
    private boolean isValidOdometerValue(String number) {
        long longNumber = (long) Float.parseFloat(number);
        if (longNumber > 0 && longNumber <= ODOMETER_MAX)
            return true;
        else
            return false;
    }

    /**
     * Rate-limited by GorillaApplication.canPopupNow; the timestamp is recorded before sending.
     * CLEAR_TOP with SINGLE_TOP brings the existing instance forward instead of creating another.
     */
    public void upActivity() {
        if (!GorillaApplication.canPopupNow()) return;
        GorillaApplication.setLastPoppedUpTimestamp(System.currentTimeMillis());
        Intent intent = new Intent(this, DriverActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the on-duty countdown dialog after 1500 ms; a failure to show is printed and ignored.
     */
    public void postDelayedSwitchToOnDuty(final String location) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    SwitchToOnDutyDialog dialog = SwitchToOnDutyDialog.create(location);
                    dialog.show(getSupportFragmentManager(), SwitchToOnDutyDialog.class.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1500);
    }

    /**
     * Blocks with a non-cancelable stop message. On OK it checks the speed again, repeating itself
     * while still moving, and shows the odometer dialog once stopped.
     */
    private void stopForOdometer(final AlertDialog dialog) {
        AlertDialog mDialog_callback = new AlertDialog
                .Builder(this)
                .setMessage(R.string.set_odometer_message)
                .setPositiveButton(R.string.activity_driving_error_dialog_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (EldService.getLastData(DriverActivity.this).getSpeed() > 0) {
                            stopForOdometer(dialog);
                        } else {
                            dialog.show();
                        }
                    }
                })
                .setCancelable(false)
                .create();
        mDialog_callback.show();
        DrivingFragmentHelper.alertUserWithSound(this);
    }


    /**
     * Sticky subscription, so the last event of each type is delivered again on registration.
     * Types 10 to 14 start or stop tracking and activity recognition. Types 5 and 16 remove their
     * sticky event after handling, so they run once.
     */
    @Subscribe(sticky = true)
    @Override
    public void onEventTriggered(MessageEvent event) {
        switch (event.getType()) {
            case 10:
                startPositionTracking();
                break;
            case 11:
                stopPositionTracking();
                break;
            case 12:
                bindPositionTrackerService();
                break;
            case 13:
                startActivityRecognitionService();
                break;
            case 14:
                stopActivityRecognitionService();
                break;
            case 5: {
                checkForPendingCodriverApprovals();
                EventBus.getDefault().removeStickyEvent(event);
                Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "Removing codriver event");
                break;
            }
            // Schedules a document sync one minute later. The flag is read again when the minute
            // ends, so clearing it before then skips the sync. Without mHandler, as before
            // onStart, nothing is scheduled, but the event is still removed.
            case 16: {
                if (mHandler != null) {
                    if (mPreferencesHelper == null) {
                        mPreferencesHelper = new PreferencesHelper(this);
                    }
                    mPreferencesHelper.setIsLastDocumentsSyncScheduled(true);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mPreferencesHelper == null) {
                                mPreferencesHelper = new PreferencesHelper(DriverActivity.this);
                            }
                            if (mPreferencesHelper.isLastDocumentsSyncScheduled()) {
                                syncLastDocumentsAsync(getContext());
                            } else {
                                Log.i("SYNC", "Sync last documents cancelled");
                            }
                        }
                    }, MINUTE);
                }
                EventBus.getDefault().removeStickyEvent(event);
                Log.i("SYNC", "Sync last documents event");
                break;
            }
            default:
                super.onEventTriggered(event);
        }
    }

    /**
     * Online, it fetches pending co-driver approvals, and a non-empty list offers to open
     * ManageCoDriver with it. Offline, it shows a network alert.
     */
    private void checkForPendingCodriverApprovals() {

        if (NetworkUtils.isOnline(getContext())) {
            NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getCoDriverService().getPendingCoDriverApprovals(),
                    new ApiCallback<ArrayList<ApprovedCoDriverDetails>>() {
                        @Override
                        public void onSuccess(final ArrayList<ApprovedCoDriverDetails> response) {

                            if (response != null && response.size() > 0) {
                                DialogHelper.showAlert(getContext(), getString(R.string.pending_approval_heading), getString(R.string.codriver_pending_message), getString(R.string.btn_ok), getString(R.string.btn_cancel), new Runnable() {
                                    @Override
                                    public void run() {
                                        startFragment(ManageCoDriver.newInstance(response));

                                    }
                                });
                            }


                        }

                        @Override
                        public void onFailure(ApiError e) {
                            hideProgress();
                        }
                    });
        } else {
            DialogHelper.showAlert(getContext(), getString(R.string.error), getString(R.string.network_unavailabel_message));

        }

    }

    /**
     * Asks for READ_PHONE_STATE and repeats the logout click when granted; denial does nothing
     * more than the library's denied message.
     */
    private void checkPhonePermission() {
        PermissionListener permissionlistener = new PermissionListener() {

            @Override
            public void onPermissionGranted() {
                onLogoutButtonClick();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {

            }
        };

        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getString(R.string.permission_denied_alert))
                .setPermissions("android.permission.READ_PHONE_STATE")
                .check();
    }

    /**
     * Builds a non-ongoing notification that reopens this activity when tapped.
     */
    public Notification getBlutoothBackgroundNotification() {

        Intent notificationIntent = new Intent(DriverActivity.this, DriverActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(DriverActivity.this, 0,
                notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, GENERAL_CHANNEL_ID)
                .setContentTitle("Shift")
                .setContentText("This app is using Bluetooth in background.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(false).build();
        return notification;

    }

    /**
     * Needs a current user with a vehicle; user ID, vehicle ID and the state ordinal go in the
     * extras. mIsBound is set at once, while mServiceBound waits for onServiceConnected.
     */
    private void bindPositionTrackerService() {
        Intent positionService = new Intent(this, PositionTrackerService.class);
        positionService.setAction("com.syrabex.gorillatracks.services.position.COMMAND_START_TRACKING");
        positionService.setPackage(getPackageName());
        positionService.putExtra("com.syrabex.gorillatracks.services.position.EXTRA_USER_ID", RulesHolder.getInstance().getCurrentUser().getId());
        positionService.putExtra("com.syrabex.gorillatracks.services.position.EXTRA_VEHICLE_ID", RulesHolder.getInstance().getCurrentUser().getVehicle().getId());
        positionService.putExtra("com.syrabex.gorillatracks.services.position.EXTRA_STATE", RulesHolder.getInstance().getCurrentState().ordinal());

        bindService(positionService, mServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    private void startPositionTracking() {
        bindPositionTrackerService();
    }

    /**
     * Unbinds only if bindService was called, then always ends tracking.
     */
    private void stopPositionTracking() {
        if (mIsBound) {
            try {
                unbindService(mServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mIsBound = false;
        }
        PositionTrackerHelper.endTracking(getContext());
    }

    /**
     * Checks that the device settings allow high-accuracy updates every 10000 ms, at fastest 5000
     * ms. A resolvable failure shows the system dialog with request code 1; other failures are
     * ignored.
     */
    protected void createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(DriverActivity.this,
                                1);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }


    /**
     * Static so it can run without an activity. Offline is only logged: the work is still enqueued
     * with a CONNECTED constraint, so WorkManager holds it until a network exists.
     */
    public static void syncLastDocumentsAsync(Context context) {
        if (context == null) {
            ConnectionLog.d("SYNC", "Context is null");
            return;
        }

        if (!NetworkUtils.isOnline(context)) {
            ConnectionLog.d("SYNC", "Last Documents Worker will not execute due to no internet");
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest lastDocumentsSyncWorker = new OneTimeWorkRequest.Builder(LastDocumentsSyncWorker.class)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(context)
                .beginWith(lastDocumentsSyncWorker)
                .enqueue();
    }

    private Context getContext() {
        return this;
    }

    /**
     * On the driving and sync screens, and on a non-trailer ConfirmCarFragment, back does nothing;
     * any other screen returns to the dashboard.
     */
    @Override
    protected void confirmExit(Runnable exitAction) {
        ContentFragment fragment = getCurrentFragment();
        if (fragment != null &&
                (fragment instanceof DrivingFragment || fragment instanceof SyncProgressFragment)) {
            return;
        } else if (fragment instanceof ConfirmCarFragment) {
            ConfirmCarFragment confirmCarFragment = (ConfirmCarFragment) fragment;
            if (!confirmCarFragment.isTrailerFragment())
                return;
        }
        startFragment(DrivingFragment.getDashboard());
    }

    /**
     * Exits immediately only when a fragment is current and allows it.
     */
    @Override
    protected boolean canExitImmediate() {
        ContentFragment fragment = getCurrentFragment();
        return fragment != null && fragment.canExitImmediate();
    }

    /**
     * For example, 3.0 returns false and 3.01 returns true.
     */
    private boolean shouldBlockUi(double speed) {
        return (speed > 3);
    }

    @Override
    protected void onResume() {
        Log.d("APP_STATUS", "           +-----------------------+");
        Log.d("APP_STATUS", "<<---------| onResume / Foreground |------------------------------------------------------");
        Log.d("APP_STATUS", "           +-----------------------+");
        ConnectionLog.d("CONNECTION", "onResume called. App brought to foreground");
        super.onResume();
        FirebaseUtils.logEvent(DriverActivity.class.getSimpleName(), "App pushed to foreground", "app_pushed_to_foreground");
        // Cleared before the delayed refresh below, which updates the driving screen 2 s after
        // resuming.
        isPaused = false;
        setEldInfoVisibility();
        Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "Driver activity onResume");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateState();

            }
        }, 2000);
        setUpdateVersionListener(true);
    }

    /**
     * The ELD info menu entry is visible only when ELD or AOBRD is in use.
     */
    public void setEldInfoVisibility() {
        PreferencesHelper preferencesHelper = new PreferencesHelper(this);
        View helpInfoSection = findViewById(R.id.menu_eld_info);
        helpInfoSection.setVisibility(preferencesHelper.getUseEld() || preferencesHelper.getIsAOBRD() ?
                View.VISIBLE :
                View.GONE);
    }

    /**
     * On exit, unbinds the tracker and stops tracking, alerts and queued work. It then disables
     * the ELD, clears the connection flag and device address, stops the watchdog, resets the
     * last-day values and sets the protocol to NONE.
     */
    @Override
    protected void onExit() {
        super.onExit();
        if (mServiceBound) {
            try {
                unbindService(mServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mServiceBound = false;
        }
        PositionTrackerHelper.endTracking(getApplicationContext());
        AlertsService.stopAlertTracking(getApplicationContext());
        if (BaseDrivingFragment.sActiveWorkIdList != null && !BaseDrivingFragment.sActiveWorkIdList.isEmpty()) {
            for (Workers worker : BaseDrivingFragment.sActiveWorkIdList.keySet()) {
                // Cancel All Active Works
                WorkManager.getInstance().cancelWorkById(BaseDrivingFragment.sActiveWorkIdList.get(worker));
                Log.d("WORK_MANAGER", worker.name() + " CANCELLED");
            }
            BaseDrivingFragment.sActiveWorkIdList.clear();
        }
        Log.v("LOGOUT", "LastStatus = " + EldService.getLastStatus(this.getApplicationContext()));

        EldService.setEldEnabled(this.getApplicationContext(), false);
        ConnectionInfo.getConnectionInfo().setmIsBluetoothConnected(false);
        EldService.setDeviceAddress(this, null);
        EldWatchDog.stop(getApplication());
        RulesHolder.getInstance().setLastDay(null);
        RulesHolder.getInstance().setLastDayEldConnected("");
        new PreferencesHelper(this).setActiveProtocol(InterfaceProtocol.NONE);
    }

    /**
     * Online, it uploads accidents, then fuel entries, then documents, but starts only the first
     * non-empty queue because mIsSending blocks the rest. Completion triggers the next pass.
     * Settings and incomplete logs are also uploaded, silently. Offline, it reports failed
     * delivery and clears the sending flag.
     */
    private void sendDataInBack(Context context) {
        if (NetworkUtils.isOnline(context)) {

            try {
                List<Accident> listToSend = DatabaseProvider.getInstance().getAccidentDao().queryBuilder()
                        .where().eq("resend", true)
                        .and().eq("idDriver", RulesHolder.getInstance().getCurrentUserId())
                        .query();
                if (!mIsSending) {
                    if (listToSend != null && listToSend.size() > 0) {
                        mIsSending = true;
                        SendAccidentsTask.create(listToSend, getApplicationContext())
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(mOnSendDone);
                    }
                }

                // for fuel info
                List<FuelInfo> fuelToSend = DatabaseProvider.getInstance().getFuelInfoDao().queryBuilder()
                        .where().eq("resend", true)
                        .and().eq("idDriver", RulesHolder.getInstance().getCurrentUserId())
                        .query();
                if (!mIsSending) {
                    if (fuelToSend != null && fuelToSend.size() > 0) {
                        mIsSending = true;
                        SendFuelRequestsTask.create(fuelToSend, getApplicationContext())
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(mOnSendDone);
                    }
                }

                List<EldDocument> listToSendDocuments = DatabaseProvider.getInstance().getEldDocumentDao().queryBuilder()
                        .where().eq("send", false)
                        .and().eq("idOwner", RulesHolder.getInstance().getCurrentUserId())
                        .query();
                if (!mIsSending) {
                    if (listToSendDocuments != null && listToSendDocuments.size() > 0) {
                        mIsSending = true;
                        SendDocumentsTask.create(listToSendDocuments, getApplicationContext())
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(mOnSendDone);
                    }
                }
                SyncHelper.uploadSettings(this);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            uploadIncompleteLogs(false, false);
        } else {
            SyncHelper.reportLogsDeliveryFailed(this);
            mIsSending = false;
        }
    }

    /**
     * With progress, as on logout, it first resets yard moves and sends coordinates. On completion
     * it calls onPreProcessCompleted with wipeSession, and on error shows the sync-failed dialog.
     * Without progress, results are ignored.
     */
    private void uploadIncompleteLogs(final boolean showProgress, final boolean wipeSession) {
        if (showProgress) {
            showProgress(getString(R.string.syncing_logs));
            SyncHelper.resetToOnDutyIfYardMoves(getContext());
            CoordinatesHelper.getInstance().sendCoordinates(false);
        }
        UploadIncompleteLogTask.createTask(DriverActivity.this)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (showProgress) {
                            e.printStackTrace();
                            hideProgress();
                            showErrorDialog();
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (showProgress) {
                            hideProgress();
                            onPreProcessCompleted(wipeSession);
                        }
                    }
                });

    }

    private void showErrorDialog() {
        DialogHelper.showAlert(this, getString(R.string.error), getString(R.string.log_sync_failed_logout
        ));
    }

    /**
     * Delegates to logoutRole, passing through whether pending logs are checked.
     */
    @Override
    public void logout(boolean checkPendingLogs) {
        logoutRole(checkPendingLogs);
    }


}
