/*
 * Base screen for the driving view; it keeps a map marker, the ELD connection banners and the
 * driver's duty state in step with broadcasts from the alert, position and ELD services. On
 * creation it starts alert tracking, enqueues a periodic sync worker once per process, turns the
 * ELD service on or off from preferences and fetches unidentified-driver logs. onStart registers
 * the receivers and loads the driver state, and onStop unregisters them again. Every loaded state
 * and rules result goes to the subclass through setResult and updateState. While the driver is
 * Driving without a connected ELD, a delayed runnable checks every five minutes whether the device
 * has left the vehicle and, if it has, looks up an address and offers a switch to On Duty.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.app.fleetlocate.R;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.syrabex.gorillatrack.model.database.DarkMode;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.EldWatchDog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.SwitchToOnDutyDialog;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GetGeoInfoTask;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GettingStateTask;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.objects.DriverFullStateInfo;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.helpers.DrivingDialogHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionsAnalyzer;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.position.ActivityRecognizedService;
import com.syrabex.gorillatracks.services.position.CoordinateValidator;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.position.LocationCallBack;
import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;
import com.syrabex.gorillatracks.services.rules.AlertsService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.workers.AlertsWorker;
import com.syrabex.gorillatracks.services.workers.SyncWorker;
import com.syrabex.gorillatracks.unidentifieddriver.UnIdentifiedDriverTask;
import com.syrabex.gorillatracks.utils.AlertsToast;
import com.syrabex.gorillatracks.utils.GorillaUtil;
import com.syrabex.gorillatracks.utils.Workers;
import com.syrabex.gorillatracks.utils.models.EventMessage;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseDrivingFragment extends ContentFragment implements OnMapReadyCallback {
    /**
     * Number of minutes behind goOnDuty's return value; 20 minutes becomes 20 * 60 * 1000 =
     * 1,200,000 ms.
     */
    private static final int ON_DUTY_NEXT_TRY = 20;// Minutes
    private static final int MINUTE = 60 * 1000;
    /**
     * Delay before the go-on-duty check runs and the interval at which it repeats: 5 * 60,000 =
     * 300,000 ms.
     */
    public static final int NOT_MOVING_DELAY = 5 * MINUTE;
    /**
     * Request code passed to startResolutionForResult, so the location-settings dialog result
     * comes back to the host activity under this code.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Static and shared by every instance in the process, mapping each worker kind to the id of
     * the WorkRequest enqueued for it. It lives only in memory, so it is empty again after a
     * process restart and onCreate then enqueues the workers anew.
     */
    public static Map<Workers, UUID> sActiveWorkIdList = new HashMap<>();
    protected AlertsToast mAlertsToast;
    protected GoogleMap mMap;
    protected Marker mMarker;
    protected LinearLayout mEldOff;
    protected LinearLayout mEldConnected;
    protected LinearLayout mEldPairing;
    private CoordinatesHelper mCoordinatesHelper;
    /**
     * Recenters the map on the driver's marker at street zoom 16, or on the default world view
     * when no position has arrived yet. It does nothing until onMapReady's location callback has
     * set mMap.
     */
    protected View.OnClickListener mOnMyPos = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mMap != null) {
                if (mMarker != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            mMarker.getPosition(), 16));
                } else {
                    moveToDefaultLocationOnMap();
                }
            }
        }
    };
    long stopDetectionTime;
    boolean detectedStop = false;
    Handler mHandler = new Handler();
    /**
     * Set while a go-on-duty check is scheduled or repeating, so that repeated ELD status updates
     * schedule mGoOnDutyRunnable only once. It is cleared when the ELD connects or when the
     * runnable finds its conditions no longer hold.
     */
    private boolean mEldStatusValue = false;

    // @formatter:off
    private BroadcastReceiver mStateUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each receiver returns early when the fragment is detached, because a broadcast can
            // arrive after the view is gone and the handlers touch views and getActivity().
            if (!isAdded()) {
                return;
            }

            RulesFullResult result = AlertsService.getResult(intent);
            Log.i("UPDATE", "Inside mStateUpdateReceiver");
            if (result != null && getActivity() != null) {
                Map<ViolationType, AlertSeverity> alerts = result.getAlerts();
                if (alerts != null && !alerts.isEmpty()) {
                    // The iBeacon validation alert is removed before the result reaches the
                    // subclass and the alerts tracker, so it never shows on this screen. The map
                    // from getAlerts is changed in place.
                    alerts.remove(ViolationType.IBEACON_VALIDATION_FAIL);
                }
                BaseDrivingFragment.this.setResult(result);
                // The tracker is reset first and then fed the same alerts and violations, so it
                // starts from this result instead of adding to an earlier one.
                RulesHolder.getInstance().resetAlertsTracker(result.getAlerts(), result.getViolations());
                RulesHolder.getInstance().trackAlertsAndViolations(result.getAlerts(), result.getViolations());
            }

        }
    };

    private BroadcastReceiver mPositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            if (mMap != null) {
                // Receives position broadcasts; updates are dropped until onMapReady has assigned
                // mMap.
                PositionTrackerHelper.Position position = PositionTrackerHelper.getPosition(intent);
                LatLng ltLng = new LatLng(position.getLatitude(), position.getLongitude());

                // The first position creates the pin marker and later ones only move it, so there
                // is never more than one driver marker on the map.
                if (mMarker == null) {
                    final BitmapDescriptor bitmapDescriptor =
                            BitmapDescriptorFactory.fromResource(R.drawable.marker_pin);
                    mMarker = mMap.addMarker(new MarkerOptions().icon(bitmapDescriptor).position
                            (ltLng));
                } else {
                    mMarker.setPosition(ltLng);
                }

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ltLng, 16));
            }
        }
    };

    private BroadcastReceiver mOnNewState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            // A new-status broadcast reloads the full driver state through GettingStateTask, which
            // feeds a fresh observer and so the subclass's updateState and setResult.
            addSubscription(GettingStateTask.createTask(), getDriverStateResourceObserver());
        }
    };
    private BroadcastReceiver mOnReceiveDataDiagnosticEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            // When the broadcast is not flagged as a diagnostic event, the alert toast is
            // refreshed with the malfunction alerts and an empty violation set.
            if (!intent.getBooleanExtra(MalfunctionsAnalyzer.EXTRA_IS_DIAGNOSTIC_EVENT, false)) {
                mAlertsToast.update(RulesHolder.getInstance().getAlertsForMalfunctions(), EnumSet.noneOf(ViolationType.class));
            }

            EldStatus status = null;
            if(getActivity() != null) {
                status = EldService.getLastStatus(getActivity());
            }
            Boolean connected = false;
            if (status != null) {
                if (status != EldStatus.TAMPERED) {
                    connected = true;
                }
            }
        }
    };

    /**
     * Notification channel id used by both background notifications below; the channel itself has
     * to exist for them to show on newer Android versions.
     */
    final String GENERAL_CHANNEL_ID = "Shift.General";
    private BroadcastReceiver mEldStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            // Applies the ELD status carried in the broadcast itself rather than the stored last
            // status.
            updateEldStatus(EldService.getStatus(intent));
        }
    };

    private BroadcastReceiver mOnVehicleStill = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            // A vehicle-still broadcast carries no status, so the last stored ELD status is
            // reapplied. That rechecks the conditions that schedule or cancel the go-on-duty
            // runnable.
            updateEldStatus(EldService.getLastStatus(context));
        }
    };

    /**
     * Builds a notification that opens DriverActivity when tapped, using request code 0 and no
     * PendingIntent flags, on GENERAL_CHANNEL_ID. It is identical to
     * getBlutoothBackgroundNotification.
     */
    public Notification getAlertsBackgroundNotification() {
        Intent notificationIntent = new Intent(getActivity(), DriverActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0,
                notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(getActivity(), GENERAL_CHANNEL_ID)
                .setContentTitle("Shift")
                .setContentText("This app is using Bluetooth in background.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(false).build();
        return notification;
    }


    @Override
    public void onAttach(Activity mAppComActivity) {
        super.onAttach(mAppComActivity);
        try {
            // Looks up the last successfully logged-in user by id and writes "first last" into the
            // activity's username field when both the user and the view exist. A database error is
            // printed and leaves the field unchanged.
            User user = DatabaseProvider.getInstance().getUserDao().queryForId(NetworkProvider
                    .getProvider().getLastSuccsessfulyLoginedUserId());
            if (user != null)
                if (getActivity().findViewById(R.id.txt_username) != null) {
                    ((TextView) getActivity().findViewById(R.id.txt_username)).setText(user.getFirstName() + " " + user.getLastName());
                }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Alert tracking starts before anything else so that state broadcasts can begin flowing to
        // mStateUpdateReceiver once it is registered in onStart.
        AlertsService.startAlertTracking(getActivity());

        // Workers are started only while the shared map is empty, so recreating this fragment in
        // the same process does not enqueue them again.
        if (sActiveWorkIdList.isEmpty()) {
            startWorkers();
        }

        final PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
        mCoordinatesHelper = CoordinatesHelper.getInstance();

        // Either the ELD preference or the AOBRD preference enables the ELD service and its
        // watchdog; with neither, the service is switched off explicitly. The flag test avoids
        // re-enabling a service that is already on.
        if (preferencesHelper.getUseEld() || preferencesHelper.getIsAOBRD()) {
            if (!EldService.sIsEldEnabled) {
                EldService.setEldEnabled(getActivity(), true);
            }

            EldWatchDog.start(getActivity().getApplication());

        } else {
            EldService.setEldEnabled(getActivity(), false);
        }

        // The data-diagnostic receiver is registered here, not in onStart, so it lives until
        // onDestroy. In AOBRD mode it is not registered at all and the stored malfunction and
        // diagnostic events are cleared instead.
        if (!preferencesHelper.getIsAOBRD()) {
            final IntentFilter diagnosticFilter = new IntentFilter();
            diagnosticFilter.addAction(MalfunctionsAnalyzer.ACTION_DATA_DIAGNOSTIC_EVENT);
            getActivity().registerReceiver(mOnReceiveDataDiagnosticEvent, diagnosticFilter);
        } else {
            RulesHolder.getInstance().clearMalfuctionAndDataDiagnosticEvents();
        }

        if (preferencesHelper.getUseEld() || preferencesHelper.getIsAOBRD()) {
            fetchUdLogFromServer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View content = super.onCreateView(inflater, container, savedInstanceState);

        return content;
    }

    /**
     * Runs the unidentified-driver fetch on a new thread and observes it on the main thread.
     * Emitted items and completion are ignored and errors are only logged. The subscription is not
     * kept, so leaving the screen does not stop it.
     */
    private void fetchUdLogFromServer() {
        UnIdentifiedDriverTask.createTask(getActivity(), UnIdentifiedDriverTask.UdTask.FETCH_UD_LOG_FROM_SERVER).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {

            }

            @Override
            public void onError(Throwable e) {
                ConnectionLog.d("UNIDENTIFIED", "error" + e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() != null) {


            // Registration here pairs with the unregister calls in onStop, so these receivers only
            // deliver while the fragment is started.
            AlertsService.registerReceiver(getActivity(), mStateUpdateReceiver);
            PositionTrackerHelper.registerPositionReceiver(getActivity(), mPositionReceiver);
            // Loads the current driver state on every start; showProgress below stays visible
            // until the observer's onNext or onError hides it.
            addSubscription(GettingStateTask.createTask(), getDriverStateResourceObserver());
            setMenuEnabled(true);
            showProgress();
            final PreferencesHelper helper = new PreferencesHelper(getActivity());

            // In the NORMAL dark-mode setting the toolbar is white with a black navigation icon.
            // Any other setting gives a dark toolbar, white title and white back image.
            if (getActivity().findViewById(R.id.lyt_toolbar) != null && DarkMode.NORMAL.equals(helper.getDarkMode())) {
                getActivity().findViewById(R.id.lyt_toolbar).setBackgroundColor(Color.parseColor("#FFFFFF"));
                ((Toolbar) getActivity().findViewById(R.id.lyt_toolbar)).getNavigationIcon().setColorFilter(ContextCompat.getColor(getContext(), R.color.main_black), PorterDuff.Mode.SRC_ATOP);
            } else {
                getActivity().findViewById(R.id.lyt_toolbar).setBackgroundColor(Color.parseColor("#212121"));
                ((Toolbar) getActivity().findViewById(R.id.lyt_toolbar)).setTitleTextColor(Color.parseColor("#FFFFFF"));
                Log.v("********************", "(ImageView) getActivity().findViewById(R.id.img_back)):  " + getActivity().findViewById(R.id.img_back));
                ((ImageView) getActivity().findViewById(R.id.img_back)).setColorFilter(ContextCompat.getColor(getContext(), R.color.main_white));
                ((Toolbar) getActivity().findViewById(R.id.lyt_toolbar)).getNavigationIcon().setColorFilter(ContextCompat.getColor(getContext(), R.color.main_black), PorterDuff.Mode.SRC_ATOP);
            }

            // The ELD receivers are registered only in ELD or AOBRD mode; onStop repeats the same
            // preference test so that it unregisters only what was registered.
            if (helper.getUseEld() || helper.getIsAOBRD()) {
                EldService.registerReceiverForEldStatus(getActivity(), mEldStatus);
                registerVehicleStillReceiver();

                // Applies the stored ELD status 50 ms after start, and only if the fragment is
                // still attached by then, so the banners and the go-on-duty timer reflect the
                // current connection without waiting for a broadcast.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (isAdded())
                            updateEldStatus(EldService.getLastStatus(getContext()));
                    }
                }, 50);

            }
            // The new-status receiver is registered in every mode and is unregistered
            // unconditionally in onStop.
            getActivity().registerReceiver(mOnNewState,
                    new IntentFilter("com.app.fleetlocate.services.rules.RulesHolder.ACTION_NEW_STATUS"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {

            getActivity().unregisterReceiver(mStateUpdateReceiver);
            getActivity().unregisterReceiver(mPositionReceiver);

            if (getActivity().findViewById(R.id.lyt_toolbar) != null) {
                // The toolbar color set in onStart is cleared to transparent so the next screen
                // does not inherit it.
                getActivity().findViewById(R.id.lyt_toolbar).setBackgroundColor(Color.TRANSPARENT);
            }

            final PreferencesHelper helper = new PreferencesHelper(getActivity());
            if (helper.getUseEld() || helper.getIsAOBRD()) {
                getActivity().unregisterReceiver(mEldStatus);
                getActivity().unregisterReceiver(mOnVehicleStill);
            }

            getActivity().unregisterReceiver(mOnNewState);
        }

    }

    /**
     * Runs the callback at once without asking; subclasses may override it to confirm first.
     */
    protected void askForConfirm(final DriverState state, final Runnable callback) {
        callback.run();
    }

    @Override
    public void onDestroy() {
        // The data-diagnostic receiver was registered in onCreate only outside AOBRD mode, and
        // unregisterReceiver throws for a receiver that was never registered, so the call is
        // wrapped in try/catch.
        mAlertsToast.clear();
        if (getActivity() != null) {
            try {
                getActivity().unregisterReceiver(mOnReceiveDataDiagnosticEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        if (getActivity() != null) {
            // mMap is set only once the last known location is delivered, so map-dependent
            // handlers stay inactive until then. A valid fix places the marker and zooms to 16. A
            // missing or invalid fix shows the default position at zoom 2 with no marker, which
            // mPositionReceiver adds later.
            PositionTrackerHelper.getLastKnownLocation(getContext(), new LocationCallBack() {
                @Override
                public void onLastLocation(Location lastLocation) {
                    mMap = googleMap;
                    LatLng startLocation = new LatLng(0, 0);
                    if (lastLocation != null && CoordinateValidator.isValid(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                        startLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                        mMarker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pin)).position(startLocation));
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLocation, 16));
                    } else {
                        moveToDefaultLocationOnMap();
                    }
                }
            });
        }
    }

    private void moveToDefaultLocationOnMap() {
        // Default view at zoom 2, a near-world view, centered on the validator's default
        // coordinate.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(CoordinateValidator.getDefaultLatLng(), 2));
    }

    /**
     * Shows one banner per ELD status and arms or cancels the automatic go-on-duty check. The
     * status argument drives only the banners; the timer logic reads the stored last status.
     */
    protected void updateEldStatus(EldStatus status) {

        if (!isAdded()) {
            return;
        }

        /**
         * Don't update ELD status during Local Radius.
         */
        if (RulesHolder.getInstance().getCycleType().isLocalRadius()) {
            return;
        }

        // NOT_STARTED and TAMPERED show the "off" banner, CONNECTED the connected one and
        // CONNECTING the pairing one; any other status hides all three.
        mEldOff.setVisibility(status == EldStatus.NOT_STARTED || status == EldStatus.TAMPERED ? View.VISIBLE : View.GONE);
        mEldConnected.setVisibility(status == EldStatus.CONNECTED ? View.VISIBLE : View.GONE);
        mEldPairing.setVisibility(status == EldStatus.CONNECTING ? View.VISIBLE : View.GONE);

        if (!isAdded()) {
            return;
        }
        // When the stored ELD status is not connected and the driver is Driving, the check is
        // scheduled 300,000 ms ahead. The flag keeps a second status update from scheduling it
        // again while one is pending.
        if (!(EldService.getLastStatus(getActivity()).equals(EldStatus.CONNECTED)) && RulesHolder.getInstance().getCurrentState().equals(DriverState.Driving)) {
            Log.d("eldstatusvalue dscnect1", String.valueOf(mEldStatusValue));
            if (!mEldStatusValue) {
                mEldStatusValue = true;
                Log.d("eldstatusvalue dscnect2", String.valueOf(true));
                mHandler.postDelayed(mGoOnDutyRunnable, NOT_MOVING_DELAY);
            }
        }

        // A connected ELD cancels any pending or repeating check and clears the flag, so a later
        // disconnect schedules a fresh five-minute wait.
        if (EldService.getLastStatus(getActivity()).equals(EldStatus.CONNECTED)) {
            Log.d("eldstatusvalue connect", String.valueOf(mEldStatusValue));
            mHandler.removeCallbacks(mGoOnDutyRunnable);
            mEldStatusValue = false;
        }
    }

    /**
     * Re-evaluates the conditions when it fires: ELD still not connected, driver still Driving and
     * the activity service not reporting the device in a vehicle. If they all hold it starts the
     * On Duty prompt and reschedules itself five minutes later. Otherwise it stops and clears the
     * flag so updateEldStatus can arm it again.
     */
    private Runnable mGoOnDutyRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }
            Log.d("eldstatusvalue runnable", String.valueOf(mEldStatusValue));
            if (!EldService.getLastStatus(getActivity()).equals(EldStatus.CONNECTED) && RulesHolder.getInstance().getCurrentState().equals(DriverState.Driving) && !ActivityRecognizedService.isDeviceInVehicle()) {
                goOnDuty();
                mHandler.postDelayed(this, NOT_MOVING_DELAY);
                mEldStatusValue = true;
            } else {
                mEldStatusValue = false;
            }
        }
    };

    /**
     * Starts the address lookup that leads to the On Duty prompt, except under a local-radius
     * cycle. The lookup runs on a new thread and its result arrives on the main thread. The
     * returned value is 20 minutes in milliseconds: 20 * 60 * 1000 = 1,200,000.
     */
    private long goOnDuty() {
        if (!RulesHolder.getInstance().getCycleType().isLocalRadius()) {
            GetGeoInfoTask.createTask(getActivity().getApplicationContext()).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getOnGetAddressForOnDutyAction(getActivity()));
        }

        return ON_DUTY_NEXT_TRY * 60 * 1000;
    }

    /**
     * Called from PositionSendOperation's background thread; coordinates are sent only while
     * attached and online, and the helper is fetched lazily in case onCreate has not set it.
     */
    private void sendPositions() {
        if (isAdded() && NetworkUtils.isOnline(getActivity())) {
            if (mCoordinatesHelper == null) {
                mCoordinatesHelper = CoordinatesHelper.getInstance();
            }
            mCoordinatesHelper.sendCoordinates(true);
        }
    }

    /**
     * EventBus handler; an UPDATE_ELD_STATUS action reapplies the stored ELD status, the same path
     * as the vehicle-still broadcast.
     */
    @Subscribe
    public void onEvent(EventMessage eventMessage) {

        if ("UPDATE_ELD_STATUS".equals(eventMessage.getAction())) {
            updateEldStatus(EldService.getLastStatus(getContext()));
        }

    }

    /**
     * With fine location already granted it goes straight to the device-settings check; otherwise
     * it requests the permission first.
     */
    protected void enableLocationPermission(DriverFullStateInfo state, RulesHolder rules) {
        if (TedPermission.isGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            createLocationRequest(state, rules);
        } else {
            checkLocationPermissions(state, rules);
        }
    }

    /**
     * Asks Play services whether device settings can serve high-accuracy updates every 10 s, or
     * every 5 s at the fastest. Success posts a sticky MessageEvent with code 10. A resolvable
     * failure opens the system dialog, whose result returns under REQUEST_CHECK_SETTINGS. Any
     * other failure is ignored.
     */
    protected void createLocationRequest(DriverFullStateInfo state, RulesHolder rules) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient settingsClient = LocationServices.getSettingsClient(getActivity());
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        task.addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                EventBus.getDefault().postSticky(new MessageEvent(10));
            }
        });

        task.addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ResolvableApiException) {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    try {
                        resolvable.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }

    private void checkLocationPermissions(DriverFullStateInfo state, RulesHolder rules) {
        // Granting the permission posts the same sticky code-10 event directly, without the
        // settings check. Denial does nothing here beyond the denied message TedPermission shows.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                EventBus.getDefault().postSticky(new MessageEvent(10));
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

    private void startPositionTracking(DriverFullStateInfo state, RulesHolder rules) {
        PositionTrackerHelper.startTracking(getActivity(), rules.getCurrentUser().getId(),
                rules.getCurrentUser().getVehicle().getId(), state.getDriverState());
    }

    /**
     * Static and given the activity explicitly, so the consumer does not depend on the fragment
     * still being attached when the address arrives. It rechecks that the driver is still Driving,
     * because the lookup is asynchronous.
     */
    private static Consumer<GetGeoInfoTask.GeoAddress> getOnGetAddressForOnDutyAction(final FragmentActivity activity) {
        return new Consumer<GetGeoInfoTask.GeoAddress>() {
            @Override
            public void accept(GetGeoInfoTask.GeoAddress geoAddress) throws Exception {
                if (RulesHolder.getInstance().getCurrentState() == DriverState.Driving) {
                    String location = RulesHolder.getLocationFromAddress(geoAddress.value);
                    try {
                        // If the dialog cannot be shown, for example once the activity's state is
                        // saved and show throws IllegalStateException, the switch to On Duty is
                        // done directly with the same location.
                        SwitchToOnDutyDialog.create(location)
                                .show(activity.getSupportFragmentManager(), SwitchToOnDutyDialog.class.getName());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        DrivingDialogHelper.goOnDuty(activity.getApplicationContext(), location);
                    }
                }
            }
        };
    }

    /**
     * All workers need a connected network; only the sync-logs worker is started from here.
     */
    private void startWorkers() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        startSynLogsWorker(constraints);
    }

    /**
     * Enqueues the log sync to run every 30 minutes. Its id goes into the shared map before
     * enqueueing, so a second call in the same process logs "ALREADY RUNNING" and returns.
     */
    private void startSynLogsWorker(Constraints constraints) {
        if (sActiveWorkIdList.containsKey(Workers.SYNC_LOGS_WORK)) {
            Log.d("WORK_MANAGER", Workers.SYNC_LOGS_WORK.name() + " ALREADY RUNNING");
            return;
        }

        PeriodicWorkRequest syncWorker = new PeriodicWorkRequest.Builder(SyncWorker.class, 30, TimeUnit.MINUTES).setConstraints(constraints).build();
        sActiveWorkIdList.put(Workers.SYNC_LOGS_WORK, syncWorker.getId());
        WorkManager.getInstance().enqueue(syncWorker);

        Log.d("WORK_MANAGER", Workers.SYNC_LOGS_WORK.name() + " STARTED");
    }

    private void startAlertsWorker(Constraints constraints) {
        if (sActiveWorkIdList.containsKey(Workers.SEND_ALERTS_WORK)) {
            Log.d("WORK_MANAGER", Workers.SEND_ALERTS_WORK.name() + " ALREADY RUNNING");
            WorkManager.getInstance().cancelWorkById(sActiveWorkIdList.get(Workers.SEND_ALERTS_WORK));
            return;
        }

        OneTimeWorkRequest alertsWorker = new OneTimeWorkRequest.Builder(AlertsWorker.class).setConstraints(constraints).build();
        sActiveWorkIdList.put(Workers.SEND_ALERTS_WORK, alertsWorker.getId());
        WorkManager.getInstance().enqueue(alertsWorker);

        Log.d("WORK_MANAGER", Workers.SEND_ALERTS_WORK.name() + " STARTED");
    }

    public Notification getBlutoothBackgroundNotification() {
        Intent notificationIntent = new Intent(getActivity(), DriverActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0,
                notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(getActivity(), GENERAL_CHANNEL_ID)
                .setContentTitle("Shift")
                .setContentText("This app is using Bluetooth in background.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(false).build();
        return notification;
    }

    /**
     * Registered in onStart in ELD or AOBRD mode and unregistered in onStop under the same test.
     */
    private void registerVehicleStillReceiver() {
        getActivity().registerReceiver(mOnVehicleStill,
                new IntentFilter("com.app.fleetlocate.ACTION_VEHICLE_STILL"));
    }

    public interface LastKnownLocationCallback {
    }

    /**
     * Runs sendPositions off the main thread, so the network send does not block the UI.
     */
    private class PositionSendOperation extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            sendPositions();
            return null;
        }
    }

    /**
     * Create action observer at state showing
     *
     * @return action observer
     */
    protected ResourceObserver<? super DriverFullStateInfo> getDriverStateResourceObserver() {
        // Each call returns a new observer with its own wasLoaded flag, so the first emission of
        // every subscription resets the alert toast and later emissions update it.
        return new ResourceObserver<DriverFullStateInfo>() {

            boolean wasLoaded = false;

            @Override
            public void onNext(DriverFullStateInfo state) {
                Log.i("State Task", "On GettingStateTask onNext");
                // Hides the progress shown in onStart, then hands the state and the full rules
                // result to the subclass before any events are posted.
                hideProgress();
                Log.v("CALAMP", "BaseDrivingFragment mOnState " + " State: " + state.getDriverState());

                updateState(state.getDriverState());
                RulesFullResult allResult = state.getAllRulesResult();
                final RulesHolder rules = RulesHolder.getInstance();
                setResult(allResult);
                new PositionSendOperation().execute();
                if (getActivity() != null) {
                    // Sticky MessageEvent codes: off duty or no state without personal use posts
                    // 11. Personal use, or any on-duty state, posts 10 when the device has GPS and
                    // shows the no-GPS dialog otherwise.
                    if (state.getDriverState() == DriverState.OffDuty || state.getDriverState() == null) {
                        if (state.isPersonalUse()) {
                            // If on PC
                            if (GorillaUtil.hasGPSDevice(getActivity()))
                                EventBus.getDefault().postSticky(new MessageEvent(10));
                            else
                                GorillaUtil.showNoGpsDialog(getActivity());
                        } else {
                            EventBus.getDefault().postSticky(new MessageEvent(11));
                        }
                    } else {
                        if (GorillaUtil.hasGPSDevice(getActivity()))
                            EventBus.getDefault().postSticky(new MessageEvent(10));
                        else
                            GorillaUtil.showNoGpsDialog(getActivity());
                    }
                }else{
                    if(getActivity() != null)
                    EventBus.getDefault().postSticky(new MessageEvent(11));
                }

                // On later emissions the toast is updated and the tracker is reset and refilled,
                // as mStateUpdateReceiver does. The first emission only resets the toast to the
                // loaded alerts and violations.
                if (wasLoaded) {
                    mAlertsToast.update(allResult.getAlerts(), allResult.getViolations());
                    rules.resetAlertsTracker(allResult.getAlerts(), allResult.getViolations());
                    rules.trackAlertsAndViolations(allResult.getAlerts(), allResult.getViolations());
                } else {
                    mAlertsToast.reset(allResult.getAlerts(), allResult.getViolations());
                }
                wasLoaded = true;
            }

            @Override
            public void onError(Throwable exception) {
                exception.printStackTrace();
                hideProgress();
                handleError(exception, new Runnable() {
                    @Override
                    public void run() {
                        back();
                    }
                });
            }

            @Override
            public void onComplete() {
            }
        };
    }

    @Override
    public int getMenuId() {
        return R.id.menu_driving;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_diving_title;
    }

    /**
     * Receives each rules result, from both mStateUpdateReceiver and the state observer, to
     * refresh the subclass's display.
     */
    protected abstract void setResult(RulesFullResult result);

    protected abstract void askForNotesAndLocation(DriverState state, boolean needNotes, boolean needLocation, boolean needConfirm);

    /**
     * Receives the driver's duty state, which may be null, each time the state observer emits.
     */
    protected abstract void updateState(DriverState state);
}
