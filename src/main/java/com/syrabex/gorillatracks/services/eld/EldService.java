/*
 * Runs the vehicle-link connection as an Android service: it builds an EldApplication for the
 * stored Bluetooth address, switches it into the protocol that PreferencesHelper reports as
 * active, and turns the library's EldData callbacks into SharedPreferences entries and app-local
 * broadcasts. Static helpers let other components register for those broadcasts, read values back
 * from intents, and read the last persisted values. Connection state lives in mApplication and in
 * the static mEldApplicationInstance, which restartEld replaces and stopEld clears. onCreate must
 * build mHandler and the malfunction analyser before startEld runs, because the callbacks post
 * through the handler and startEld starts the analyser.
 */
package com.syrabex.gorillatracks.services.eld;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.pt.sdk.Sdk;
import com.pt.sdk.TrackerService;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldEvent;
import com.syrabex.gorillatrack.model.eld.EldEventType;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionTarget;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionType;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatracks.services.DoublesHelper;
import com.syrabex.gorillatracks.services.R;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.location.EldLocationUpdateManager;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionsAnalyzer;
import com.syrabex.gorillatracks.services.ibeacon.IBeaconMonitoringService;
import com.syrabex.gorillatracks.services.position.CoordinateValidator;
import com.syrabex.gorillatracks.services.rules.AlertsService;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.utils.NotificationUtil;
import com.syrabex.hodinv.eldlib.application.ConnectionState;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.application.EldBatchData;
import com.syrabex.hodinv.eldlib.application.EldData;
import com.syrabex.hodinv.eldlib.application.HMACAuthenticator;
import com.syrabex.hodinv.eldlib.application.LM3640Hardware.LmuGattHelper;
import com.syrabex.hodinv.eldlib.application.PT30Hardware.PT30Data;
import com.syrabex.hodinv.eldlib.application.ParamType;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;
import com.syrabex.hodinv.eldlib.channel.bluetooth.BSingleThreadExecutor;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements HMACAuthenticator through onAuthenticate, which sends the J1939 or OBD2 requests once
 * the device link is authenticated.
 */
public class EldService extends Service implements HMACAuthenticator {

    /**
     * Reconnect intervals in milliseconds, chosen by updateRate: 1,800,000 ms is 30 minutes,
     * 300,000 ms is 5 minutes and 60,000 ms is 1 minute.
     */
    private static final long LONG_RECONNECT_RATE = 1000 * 60 * 30;
    private static final long NORMAL_RECONNECT_RATE = 1000 * 60 * 5;
    private static final long SMALL_RECONNECT_RATE = 1000 * 60;
    /**
     * Upper bound in km/h for speed readings in onVelocity; a reading at or above it is logged and
     * dropped.
     */
    private static final double SPEED_UPPER_LIMIT_J1939 = 240;

    /**
     * Written only by setEldEnabled, so it reflects the last enable or disable request made
     * through that method.
     */
    public static boolean sIsEldEnabled = false;
    private static final String PREF_ELD = "com.app.fleetlocate.services.eld.PREF_ELD";

    /**
     * The KEY_SPEED, KEY_ODOMETER and KEY_ENGINE_HOURS names serve both as SharedPreferences keys
     * in PREF_ELD and as intent extra names on ACTION_NEW_DATA, so renaming one affects both
     * stores.
     */
    private static final String KEY_SPEED = "com.app.fleetlocate.services.eld.KEY_SPEED";

    private static final String KEY_ODOMETER = "com.app.fleetlocate.services.eld.KEY_ODOMETER";
    private static final String KEY_ENGINE_HOURS = "com.app.fleetlocate.services.eld.KEY_ENGINE_HOURS";
    private static final String KEY_ADDRESS = "com.app.fleetlocate.services.eld.KEY_ADDRESS";
    private static final String KEY_ESN = "com.app.fleetlocate.services.eld.KEY_ESN";
    private static final String KEY_VIN = "com.app.fleetlocate.services.eld.KEY_VIN";
    private static final String KEY_VIN_VALUE = "com.app.fleetlocate.services.eld.KEY_VIN_VALUE";
    /**
     * Holds the EldStatus as a string, both in PREF_ELD and as the extra on ACTION_NEW_STATUS
     * broadcasts.
     */
    private static final String KEY_STATUS = "com.app.fleetlocate.services.eld.EXTRA_STATUS";
    private static final String KEY_LAT = "com.app.fleetlocate.services.eld.KEY_LAT";
    private static final String KEY_LONG = "com.app.fleetlocate.services.eld.KEY_LONG";

    private static final String KEY_EVENT = "com.app.fleetlocate.services.eld.KEY_EVENT";
    private static final String KEY_EVENT_VALUE = "com.app.fleetlocate.services.eld.KEY_EVENT_VALUE";
    private static final String KEY_EVENT_MALFUNCTION_PARAM = "com.app.fleetlocate.services.eld.KEY_EVENT_MALFUNCTION_PARAM";
    private static final String KEY_EVENT_MALFUNCTION_VALUE = "com.app.fleetlocate.services.eld.KEY_EVENT_MALFUNCTION_VALUE";
    private static final String KEY_HARDWARE_VERSION = "com.app.fleetlocate.services.eld.KEY_HARDWARE_VERSION";
    private static final String KEY_SOFTWARE_VERSION = "com.app.fleetlocate.services.eld.KEY_SOFTWARE_VERSION";
    public static final String  ACTION_ELD_TAMPERED_DIALOG = "com.app.fleetlocate.services.eld.ACTION_ELD_TAMPERED_DIALOG";
    public static final String ACTION_CHECK_LOAD_REMINDER_POPUP = "com.app.fleetlocate.services.eld.ACTION_CHECK_LOAD_REMINDER_POPUP";

    /**
     * Private actions are only reachable through the static register helpers below, which keeps
     * every receiver for them behind registerAppReceiver.
     */
    private static final String ACTION_NEW_DATA = "com.app.fleetlocate.services.eld.ACTION_NEW_DATA";
    private static final String ACTION_VERSION = "com.app.fleetlocate.services.eld.ACTION_VERSION";
    private static final String ACTION_ESN_FOUND = "com.app.fleetlocate.services.eld.ACTION_ESN_FOUND";
    private static final String ACTION_VIN_FOUND = "com.app.fleetlocate.services.eld.ACTION_VIN_FOUND";
    private static final String ACTION_NEW_EVENT = "com.app.fleetlocate.services.eld.ACTION_NEW_EVENT";
    private static final String ACTION_NEW_STATUS = "com.app.fleetlocate.services.eld.ACTION_NEW_STATUS";
    private static final String ACTION_NEW_FOUND_STATUS = "com.app.fleetlocate.services.eld.ACTION_NEW_FOUND_STATUS";
    private static final String ACTION_NEW_LOCATION = "com.app.fleetlocate.services.eld.ACTION_NEW_LOCATION";
    private static final String ACTION_RESTART = "com.app.fleetlocate.services.eld.ACTION_RESTART";
    private static final String ACTION_NEW_ADDRESS = "com.app.fleetlocate.services.eld.ACTION_NEW_ADDRESS";
    /**
     * Boolean extra on ACTION_NEW_FOUND_STATUS, set by notifyFoundState and read by
     * getIfDeviceWasFound.
     */
    private static final String KEY_WAS_FOUND = "com.app.fleetlocate.services.eld.KEY_WAS_FOUND";
    /**
     * Minimum gap between ACTION_NEW_DATA broadcasts in sendData; persisting the values is not
     * throttled.
     */
    public static final int DATA_SEND_PERIOD_MS = 2_000;
    /**
     * Stays null until onPacificTrackOBD2Tag stores a tag; while it is null, onOdometer never
     * takes the PT30 path through processPT30Odometer.
     */
    public Integer mPacifcTrackOBD2tag = null;

    /**
     * Callback built by createOnPT30DataCallback and handed to enableAtlas; each start or restart
     * under PT30 builds a new one.
     */
    private PT30Data mOnPT30Data;

    private static final String ACTION_UNIDENTIFIED_DRIVER = "com.app.fleetlocate.services.eld.ACTION_UNIDENTIFIED_DRIVER";
    private static final String ACTION_UN_IDENTIFIED_SYNC_STARTED = "com.app.fleetlocate.services.eld.ACTION_UN_IDENTIFIED_SYNC_STARTED";
    public static final String PARTIAL_SYNC = "partial_sync";
    private static final String ACTION_UN_IDENTIFIED_SYNC_PROGRESS = "com.app.fleetlocate.services.eld.ACTION_UN_IDENTIFIED_SYNC_PROGRESS";

    /**
     * Static, so the device set through setBTDevice is shared across service instances.
     */
    private static BluetoothDevice mBluetoothDevice;
    public static Notification mNotification;

    public static final String EXTRA_OBD2_ODOMETER = "com.app.fleetlocate.services.eld.EXTRA_OBD2_ODOMETER";
    public static final String EXTRA_FIRST_RETRY = "com.app.fleetlocate.services.eld.EXTRA_FIRST_RETRY";
    public static final String EXTRA_LAST_RETRY = "com.app.fleetlocate.services.eld.EXTRA_LAST_RETRY";

    public static final String EXTRA_PROGRESS = "progress";

    /**
     * Resets speed, engine hours and odometer to -1.0, the same default that getLastData returns
     * for a missing key, so readers see "no value" afterwards.
     */
    private static void clearLastELDData(Context context) {
        context.getSharedPreferences(PREF_ELD, MODE_PRIVATE).edit()
                .putFloat(KEY_SPEED, -1.0f)
                .putFloat(KEY_ENGINE_HOURS, -1.0f)
                .putFloat(KEY_ODOMETER, -1.0f)
                .apply();
    }

    public static final String IOSIX_FIRMWARE_UPDATE = "com.app.fleetlocate.services.eld.IOSIX_FIRMWARE_UPDATE";
    public static final String VERSION_EXTRA = "latest_version";

    /**
     * Current connection; null before startEld, after stopEld, and whenever the service started
     * without a stored address.
     */
    private EldApplication mApplication;
    /**
     * Unidentified-driver id and vehicle details loaded once in initDataForUnIdentified;
     * newBatchFound stamps them on every stored batch.
     */
    private Long mUnIdentifiedUserId;
    private Long mVehicleId;
    private String mVehicleName;
    private BroadcastReceiver mOnLastOdometerFound;

    /**
     * Every receiver registration in this class goes through here.
     */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver,
                                            IntentFilter filter) {
        // From Android 13 on, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from the app
        // itself; older releases use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Each register helper builds a one-action filter for one broadcast type; callers must later
     * pass the same receiver to unregisterReceiver.
     */
    public static void registerReceiverForEldStatus(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_NEW_STATUS);
        registerAppReceiver(context, receiver, filter);
    }

    public static void registerReceiverForEldFoundDeviceStatus(Context context,
                                                               BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_NEW_FOUND_STATUS);
        registerAppReceiver(context, receiver, filter);
    }

    public static void registerReceiverForEldData(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_NEW_DATA);
        registerAppReceiver(context, receiver, filter);
    }

    public static void registerReceiverForEldEvent(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_NEW_EVENT);
        registerAppReceiver(context, receiver, filter);
    }

    public static void registerReceiverForUnIdentifiedDriver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_UNIDENTIFIED_DRIVER);
        registerAppReceiver(context, receiver, filter);
    }

    public static void registerRecieverForUnIdentifiedSyncStart(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_UN_IDENTIFIED_SYNC_STARTED);
        registerAppReceiver(context, receiver, filter);
    }

    public static void registerProgressReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_UN_IDENTIFIED_SYNC_PROGRESS);
        registerAppReceiver(context, receiver, filter);
    }

    public static void registerReceiverForEldLocation(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_NEW_LOCATION);
        registerAppReceiver(context, receiver, filter);
    }

    /**
     * Defaults to false when the extra is absent, such as on an intent that did not come from
     * notifyFoundState.
     */
    public static boolean getIfDeviceWasFound(Intent intent) {
        return intent.getBooleanExtra(KEY_WAS_FOUND, false);
    }

    /**
     * Reads the last persisted values; a field that was never written or was cleared comes back as
     * -1.0, so callers see -1.0 as "unknown".
     */
    public static com.syrabex.gorillatrack.model.eld.EldData getLastData(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_ELD, MODE_PRIVATE);

        return new com.syrabex.gorillatrack.model.eld.EldData(p.getFloat(KEY_SPEED, -1.0f),
                p.getFloat(KEY_ODOMETER, -1.0f),
                p.getFloat(KEY_ENGINE_HOURS, -1.0f));
    }

    /**
     * A null context returns NOT_STARTED; otherwise the stored name is mapped back to the enum,
     * again defaulting to NOT_STARTED when nothing was stored.
     */
    public static EldStatus getLastStatus(Context context) {
        if (context == null) {
            return EldStatus.NOT_STARTED;
        }
        SharedPreferences p = context.getSharedPreferences(PREF_ELD, MODE_PRIVATE);
        return EldStatus.valueOf(p.getString(KEY_STATUS, EldStatus.NOT_STARTED.name()));
    }

    public static void setLastStatus(Context context, EldStatus status) {
        context.getSharedPreferences(PREF_ELD, MODE_PRIVATE);
        context.getSharedPreferences(PREF_ELD, MODE_PRIVATE).edit().
                putString(KEY_STATUS, status.toString()).apply();
    }

    /**
     * Reads the extras written by sendData; any missing extra comes back as -1.0.
     */
    public static com.syrabex.gorillatrack.model.eld.EldData getData(Intent intent) {
        return new com.syrabex.gorillatrack.model.eld.EldData(intent.getDoubleExtra(KEY_SPEED, -1.0),
                intent.getDoubleExtra(KEY_ODOMETER, -1.0),
                intent.getDoubleExtra(KEY_ENGINE_HOURS, -1.0));
    }

    /**
     * -1 marks a missing extra; the coordinate helpers get no other validation here.
     */
    public static double getLatitude(Intent intent) {
        return intent.getDoubleExtra(KEY_LAT, -1);
    }

    public static double getLongitude(Intent intent) {
        return intent.getDoubleExtra(KEY_LONG, -1);
    }

    public static EldStatus getStatus(Intent intent) {
        return EldStatus.valueOf(intent.getStringExtra(KEY_STATUS));
    }

    /**
     * Enum.valueOf throws NullPointerException when the KEY_EVENT extra is absent, so that case
     * falls to the catch below.
     */
    public static EldEvent getEvent(Intent intent) {
        try {
            return new EldEvent(EldEventType.valueOf(intent.getStringExtra(KEY_EVENT)),
                    intent.getStringExtra(KEY_EVENT_VALUE),
                    intent.getStringExtra(KEY_EVENT_MALFUNCTION_PARAM),
                    intent.getStringExtra(KEY_EVENT_MALFUNCTION_VALUE));
        } catch (NullPointerException e) {
            // An intent without an event type yields an EldEvent of type NOTHING with all values
            // null.
            return new EldEvent(EldEventType.NOTHING, null, null, null);
        }
    }

    /**
     * The stored address is what onCreate and the ACTION_RESTART path connect to.
     */
    public static void setDeviceAddress(Context context, String address) {
        context.getSharedPreferences(PREF_ELD, MODE_PRIVATE).edit()
                .putString(KEY_ADDRESS, address)
                .apply();
    }

    public static String getDeviceAddress(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences p = context.getSharedPreferences(PREF_ELD, MODE_PRIVATE);
        return p.getString(KEY_ADDRESS, null);
    }

    public static void setBTDevice(BluetoothDevice acceptedBTDevice) {
        mBluetoothDevice = acceptedBTDevice;
    }

    /**
     * Null-tolerant variant: a null context or receiver only logs and returns.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            Log.d(EldService.class.getSimpleName(), "context or receiver is null");
            return;
        }
        context.unregisterReceiver(receiver);
    }

    /**
     * Delivers ACTION_RESTART through startService. If the service is not running, onCreate first
     * connects to the stored address, and onStartCommand then replaces that connection through
     * restartEld.
     */
    public static void restartEld(Context context) {
        Intent intent = new Intent(context, EldService.class);
        intent.setAction(ACTION_RESTART);
        context.startService(intent);
    }

    /**
     * Handles only ACTION_RESTART; a null intent or any other action is logged or ignored and
     * falls through to the default return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ConnectionLog.v("CONNECTION","EldService onStart called");
        if (intent == null) {
            Log.d(EldService.class.getSimpleName(), "intent is null");
        } else if (ACTION_RESTART.equals(intent.getAction())) {
            // The address is read back from preferences rather than from the intent, so a restart
            // always targets the last address saved by setDeviceAddress; with none saved the link
            // is stopped.
            String address = EldService.getDeviceAddress(this);
            if (address != null) {
                restartEld(address);
            }else{
                stopEld();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Picks the reconnect interval from the current driver state. OffDuty or SleepingBerth give 30
     * minutes; OnDuty gives 1 minute when the cabin beacon reports OK and 5 minutes otherwise; any
     * other value, null included, gives 1 minute. Nothing happens while mApplication is null.
     */
    private void updateRate() {
        if (mApplication != null) {
            DriverState state = RulesHolder.getInstance().getCurrentState();
            if (state == DriverState.OffDuty || state == DriverState.SleepingBerth) {
                mApplication.setReconnectRate(LONG_RECONNECT_RATE);
            } else if (state == DriverState.OnDuty) {
                // The beacon check needs API level 18 or newer; on older releases OnDuty always
                // gets the 5-minute rate.
                if (Build.VERSION.SDK_INT >= 18 && IBeaconMonitoringService.isDriverCabinBeaconOK()) {
                    mApplication.setReconnectRate(SMALL_RECONNECT_RATE);
                } else {
                    mApplication.setReconnectRate(NORMAL_RECONNECT_RATE);
                }
            } else {
                mApplication.setReconnectRate(SMALL_RECONNECT_RATE);
            }
        }
    }

    /**
     * Both receivers only recompute the reconnect rate; they are registered in onCreate and
     * removed in onDestroy through the application context.
     */
    private BroadcastReceiver mBeaconStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRate();
        }
    };

    private BroadcastReceiver mCurrentDriverStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRate();
        }
    };

    /**
     * Read once in onCreate. When true, no malfunction analyser is created and the
     * unidentified-driver data is not loaded, and every start or stop path skips the analyser.
     */
    private boolean mIsAOBRD = false;
    /**
     * Set by startEld and restartEld; onDestroy and onAuthenticate read it, and restartEld uses
     * its null state to tell whether startEld has ever run.
     */
    private PreferencesHelper helper;
    /**
     * Separate from helper; the EldData callbacks read the active protocol through this instance.
     */
    private PreferencesHelper preferencesHelper = new PreferencesHelper(this);

    /**
     * Builds a notification whose tap target is this service's intent; on Android 8 and newer it
     * first creates the high-importance channel it is meant to post on.
     */
    public Notification getBlutoothBackgroundNotification(Context context) {
        Intent intent = new Intent(context, EldService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 (API 26) on, so older releases skip the
        // channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Shift.General", "Shift",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Channel for general notification.");
            notificationManager.createNotificationChannel(channel);
        }
        Notification notification = new Notification.Builder(context)
                .setContentTitle("Shift")
                .setContentText("This app is using Bluetooth in background.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(false).build();
        return notification;
    }

    /**
     * Setup order matters here: the handler and malfunction analyser must exist before startEld or
     * notifyNewState run, because both use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // On Android 8 and newer a service started with startForegroundService must call
        // startForeground promptly, so it is done before any other work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(112, NotificationUtil.getNotificationForForegroundService(this,
                    EldService.class));
        }
        ConnectionLog.v("CONNECTION", "EldService oncreate called");

        // initDataForUnIdentified runs before startEld so that batches arriving from the new
        // connection already carry the driver and vehicle ids.
        mIsAOBRD = new PreferencesHelper(this).getIsAOBRD();
        if (!mIsAOBRD) {
            initDataForUnIdentified();
            mMalfunctionAnalyser = new MalfunctionsAnalyzer(getApplication());
        }
        // Bound to the main looper, so the status and data broadcasts posted from library
        // callbacks run on the main thread whatever thread the callback used.
        mHandler = new Handler(Looper.getMainLooper());
        registerAppReceiver(this, mOnAddress, new IntentFilter(ACTION_NEW_ADDRESS));

        // Without a stored address no connection is made and listeners are told the state is
        // Disconnected, which is persisted as NOT_STARTED.
        String address = getDeviceAddress(this);
        if (address != null) {
            startEld(address);
        } else {
            mOnNewData.notifyNewState(ConnectionState.Disconnected);
        }

        if (Build.VERSION.SDK_INT >= 18) {
            IBeaconMonitoringService.registerReceiverForIBeaconStateUpdate(getApplication(),
                    mBeaconStateChangedReceiver);
        }
        AlertsService.registerReceiver(getApplication(), mCurrentDriverStateReceiver);

        registerAppReceiver(this, mOnVINFound, new IntentFilter(ACTION_VIN_FOUND));

        // The receiver object is created first because registerAppReceiver needs a non-null
        // instance.
        initLastOdometerReceiver();
        registerAppReceiver(this, mOnLastOdometerFound, new IntentFilter(LAST_ODOMETER_FOUND));
    }

    public static final String LAST_ODOMETER_FOUND = "com.app.fleetlocate.services.eld.LAST_ODOMETER_FOUND";

    /**
     * On LAST_ODOMETER_FOUND, sends the odometer saved in PreferencesHelper to the device; it does
     * nothing while there is no active connection.
     */
    private void initLastOdometerReceiver() {
        mOnLastOdometerFound = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                double lastOdometer = new PreferencesHelper(EldService.this).getLastOdometer();
                if (mApplication != null) {
                    mApplication.sendDigitalOdometerRequest(lastOdometer);
                }
            }
        };
    }

    /**
     * Loads the current user's unidentified-driver id and, when a vehicle is assigned, its id and
     * name. A null or -1 user id skips loading; an SQLException leaves whichever fields were not
     * yet set as null.
     */
    private void initDataForUnIdentified() {
        Long currentUserId = RulesHolder.getInstance().getCurrentUserId();
        if (currentUserId != null && currentUserId != -1) {
            User user = null;
            try {
                user = DatabaseProvider.getInstance().getUserDao().queryForId(currentUserId);
                // queryForId returns null when no row matches, so this line assumes the current
                // user id exists in the user table.
                mUnIdentifiedUserId = user.getmUnIdentifiedDriverId();
                if (user.getVehicle() != null) {
                    mVehicleId = user.getVehicle().getId();
                    Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao().queryForId(mVehicleId);
                    mVehicleName = vehicle.getName();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private MalfunctionsAnalyzer mMalfunctionAnalyser;
    private Handler mHandler;

    /**
     * Every teardown step shares one try block, so an exception in any unregister call skips the
     * steps after it, but stopForeground and super.onDestroy still run.
     */
    @Override
    public void onDestroy() {
        try {
            // Captured before stopEld sets mApplication to null, so the PT30 tracker observer can
            // still be removed below.
            EldApplication application = mApplication;
            stopEld();
            unregisterReceiver(mOnAddress);
            unregisterReceiver(mOnVINFound);
            // The IOSIX receivers are registered only by the IOSIX branches, so they are
            // unregistered only under that protocol.
            if (new PreferencesHelper(this.getApplicationContext()).getActiveProtocol().equals(InterfaceProtocol.IOSIX)) {
                unregisterReceiver(mReconnectBroadCastReceiver);
                unregisterReceiver(mUpdateFirmwareBroadcastReceiver);
            }
            // helper is null when startEld never ran, and then there is no tracker observer to
            // remove.
            if(helper != null && application != null && helper.getActiveProtocol().equals(InterfaceProtocol.PT30)) {
                application.unregisterTrackerObserver(this);

            }
            getApplication().unregisterReceiver(mCurrentDriverStateReceiver);
            getApplication().unregisterReceiver(mBeaconStateChangedReceiver);
            unregisterReceiver(mOnLastOdometerFound);
            // The flag mirrors registerEsnReceiver, so the ESN receiver is only removed if it was
            // registered, and only once.
            if (mEsnReceiverRegistered) {
                getApplicationContext().unregisterReceiver(mOnESN);
                mEsnReceiverRegistered = false;
            }
            // Stops the shared single-thread executor from the channel library as part of
            // teardown.
            BSingleThreadExecutor.getInstance().stopExecutor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        super.onDestroy();
        ConnectionLog.d("CONNECTION","Killing EldService");
    }

    /**
     * Opens the first connection for this service instance. It builds an EldApplication for the
     * address and the current user's vehicle id, stores it in mApplication and the static
     * instance, then enables the mode for the active protocol. Protocols with no branch get the
     * object built but not enabled.
     */
    private void startEld(String address) {
        Long vehicleId = null;
        if (RulesHolder.getInstance().getCurrentUser() != null) {
            if (RulesHolder.getInstance().getCurrentUser().getVehicle() != null) {
                vehicleId = RulesHolder.getInstance().getCurrentUser().getVehicle().getId();
            }
        }

        // Created here rather than in onCreate; onAuthenticate and onDestroy rely on it, and
        // restartEld treats it being null as "startEld never ran".
        helper = new PreferencesHelper(this.getApplicationContext());
        // mOnNewData receives every device callback, and this service is passed as the
        // context-bound last argument.
        mApplication = new EldApplication(getApplication(), address, mOnNewData, EldChannelType.Bluetooth, mIsAOBRD, vehicleId,this);
        mEldApplicationInstance = mApplication;

        // Each branch reads the active protocol again, so a protocol change between calls is only
        // picked up at the next start or restart.
        if (helper.getActiveProtocol().equals(InterfaceProtocol.J1939)) {
            mApplication.enable();
            mEldApplicatonInstace = mApplication;
        } else if (helper.getActiveProtocol().equals(InterfaceProtocol.OBD2)) {
            mApplication.enableOBD2(helper.getLastOdometer(),helper.getLastEngineHours());
        } else if (helper.getActiveProtocol().equals(InterfaceProtocol.CalAmpLMU3640)) {
            mApplication.enableLM3640(getApplication(), address, helper.getActiveProtocol().name(),
                    RulesHolder.getInstance().getCurrentUserId());
            mEldApplicationInstance = mApplication;
            // Guarded by mEsnReceiverRegistered, so repeated LMU3640 starts register the ESN
            // receiver only once.
            registerEsnReceiver();
        } else if (helper.getActiveProtocol().equals(InterfaceProtocol.Geometris)) {
            mEldApplicationInstance = mApplication;
            mApplication.enableGeoMetrics(address);
        } else if (helper.getActiveProtocol().equals(InterfaceProtocol.IOSIX)) {
            registerIosixReceivers();
            mApplication.enableIosix(getApplication(),helper.getActiveProtocol().name());
        } else if (helper.getActiveProtocol().equals(InterfaceProtocol.PT30)) {
            // The SDK is initialized and keyed before TrackerService is touched, and any device
            // still held by TrackerService is disconnected and closed so that enableAtlas starts
            // from a fresh link.
            Sdk.getInstance().initialize(this);
            Sdk.getInstance().setApiKey("YOUR_PT_SDK_API_KEY");
            if (TrackerService.getInstance().getDevice() != null) {
                TrackerService.getInstance().disconnect();
                TrackerService.getInstance().close();
            }
            mOnPT30Data = createOnPT30DataCallback();
            mApplication.enableAtlas(this, this, mOnPT30Data);
        }else if(helper.getActiveProtocol().equals(InterfaceProtocol.Xirgo)){
            mApplication.enableXirgo(getApplication(), address, helper.getActiveProtocol().name(),
                    RulesHolder.getInstance().getCurrentUserId());
        }
        // The analyser was created in onCreate only when not AOBRD, which is why every start and
        // stop call is guarded by the same flag.
        if (!mIsAOBRD) {
            mMalfunctionAnalyser.start();
        }
    }
    /**
     * Restarts with the address carried in the intent; unlike ACTION_RESTART, this address is not
     * read from or written to preferences.
     */
    BroadcastReceiver mOnAddress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(KEY_ADDRESS);
            restartEld(address);
        }
    };

    /**
     * Registered only for the IOSIX protocol; it reconnects the current EldApplication using the
     * active protocol name, so mApplication must be set when this fires.
     */
    BroadcastReceiver mReconnectBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final PreferencesHelper helper = new PreferencesHelper(getApplicationContext());
            mApplication.reConnectIosix(getApplication(),helper.getActiveProtocol().name());
        }
    };

    /**
     * Starts a firmware update only when the intent carries a non-null VERSION_EXTRA string; other
     * intents are ignored.
     */
    BroadcastReceiver mUpdateFirmwareBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getExtras()!=null) {
                String version = intent.getExtras().getString(VERSION_EXTRA, null);
                if (version != null) {
                    mApplication.updateIosixFirmware(version);
                }
            }
        }
    };



    /**
     * Handles the override-odometer read from the PT30 device. If the device has no override
     * support, or has a positive override value, the suggestion is marked as shown and the offset
     * as updated. If it supports one but reports zero or less, a one-time suggestion with 0.0 is
     * broadcast until the suggestion flag is set.
     */
    private PT30Data createOnPT30DataCallback(){

        return new PT30Data() {
            @Override
            public void onReadOverrideOdo(double odometer,boolean isOOAvailable) {
                ConnectionLog.d("ATLAS","Override Odometer from hardware: " + odometer + " | isOOAvailable: " + isOOAvailable);
                if(isOOAvailable) {
                    // A positive hardware value means the offset is already set, which also lets
                    // processPT30Odometer start writing odometer values.
                    if (odometer > 0) {
                        RulesHolder.getInstance().setOBD2OdometerSuggestionShown(true);
                        RulesHolder.getInstance().setOBD2OffsetUpdated(true);
                    } else if (!RulesHolder.getInstance().isOBD2OdometerSuggestionShown())
                        suggestOBD2OdometerForPacificTrack(0.0);
                }else{
                    // Without override support there is nothing to suggest, so both flags are set
                    // so that no suggestion is ever broadcast.
                    RulesHolder.getInstance().setOBD2OdometerSuggestionShown(true);
                    RulesHolder.getInstance().setOBD2OffsetUpdated(true);
                }
            }
        };
    }

    /**
     * Tracks whether mOnESN is registered, so that registration is idempotent and onDestroy
     * unregisters it at most once.
     */
    private boolean mEsnReceiverRegistered;

    private void registerEsnReceiver() {
        if (!mEsnReceiverRegistered) {
            LmuGattHelper.registerReceiverForESN(this.getApplicationContext(), mOnESN);
            mEsnReceiverRegistered = true;
        }
    }

    /**
     * Registers the reconnect and firmware-update receivers; registering them a second time would
     * give each broadcast two deliveries, which is why restartEld checks startedEld first.
     */
    private void registerIosixReceivers() {
        registerAppReceiver(this, mReconnectBroadCastReceiver, new IntentFilter("com.app.fleetlocate.services.eld.IOSIX_RECONNECT"));
        registerAppReceiver(this, mUpdateFirmwareBroadcastReceiver, new IntentFilter(IOSIX_FIRMWARE_UPDATE));
    }

    /**
     * Replaces the connection. Any old EldApplication first syncs pending unidentified logs and is
     * disabled, then a new one is built and enabled for the active protocol as in startEld.
     */
    private void restartEld(String address) {
        ConnectionLog.d("CONNECTION", "Restarting the EldService");

        // Sync is requested before disable, since disabling first would end the link the pending
        // unidentified logs would travel over.
        if (mApplication != null) {
            //sync un identified logs if any
            mApplication.syncUnIdentifiedDataIfAny();
            mApplication.disable();
        }

        Long vehicleId = null;
        if (RulesHolder.getInstance().getCurrentUser() != null) {
            if (RulesHolder.getInstance().getCurrentUser().getVehicle() != null) {
                vehicleId = RulesHolder.getInstance().getCurrentUser().getVehicle().getId();
            }
        }

        mApplication = new EldApplication(getApplication(), address, mOnNewData, EldChannelType.Bluetooth, mIsAOBRD, vehicleId,this);
        mEldApplicationInstance = mApplication;
        // null when the service started without a device, so startEld never ran
        boolean startedEld = helper != null;
        // Rebuilt after startedEld is read, so that check still sees whether startEld had assigned
        // it.
        helper = new PreferencesHelper(this.getApplicationContext());

        if (helper.getActiveProtocol().equals(InterfaceProtocol.J1939)) {
            mApplication.enable();
            mEldApplicatonInstace = mApplication;
        } else if (helper.getActiveProtocol().equals(InterfaceProtocol.OBD2)) {
            mApplication.enableOBD2(helper.getLastOdometer(),helper.getLastEngineHours());
        } else if (helper.getActiveProtocol().equals(InterfaceProtocol.CalAmpLMU3640)) {
            mApplication.enableLM3640(getApplication(), address, helper.getActiveProtocol().name(),
                    RulesHolder.getInstance().getCurrentUserId());
            mEldApplicationInstance = mApplication;
            registerEsnReceiver();
        } else if (helper.getActiveProtocol().equals(InterfaceProtocol.Geometris)) {
            mEldApplicatonInstace = mApplication;
            mApplication.enableGeoMetrics(address);
        } else if (helper.getActiveProtocol().equals(InterfaceProtocol.IOSIX)) {
            // When startEld ran, any IOSIX receivers it registered are still registered, so only a
            // service that started without an address registers them here.
            if (!startedEld) {
                registerIosixReceivers();
            }
            mApplication.enableIosix(getApplication(),helper.getActiveProtocol().name());
        } else if (helper.getActiveProtocol().equals(InterfaceProtocol.PT30)) {
            Sdk.getInstance().initialize(this);
            Sdk.getInstance().setApiKey("YOUR_PT_SDK_API_KEY");
            if (TrackerService.getInstance().getDevice() != null) {
                TrackerService.getInstance().disconnect();
                TrackerService.getInstance().close();
            }
            mOnPT30Data = createOnPT30DataCallback();
            mApplication.enableAtlas(this, this, mOnPT30Data);
        }else if(helper.getActiveProtocol().equals(InterfaceProtocol.Xirgo)){
            mApplication.enableXirgo(getApplication(), address, helper.getActiveProtocol().name(),
                    RulesHolder.getInstance().getCurrentUserId());
        }
        if (!mIsAOBRD) {
            mMalfunctionAnalyser.start();
        }
    }

    /**
     * Stops the analyser, disconnects Bluetooth and disables the library object, then drops the
     * reference. The static instance keeps pointing at the old object.
     */
    public void stopEld() {
        Log.v("LOGOUT", "stopEld");
        if (!mIsAOBRD) {
            mMalfunctionAnalyser.stop();
        }
        if (mApplication != null) {
            Log.v("LOGOUT", "mApplication != null");
            mApplication.disconnectBluetooth();
            mApplication.disable();
        }
        // With mApplication null, updateRate, the odometer request receiver and the engine-time
        // update do nothing until the next start or restart.
        mApplication = null;

        // Removes the foreground state and its notification; the service itself keeps running
        // until stopService or stopSelf.
        stopForeground(true);
    }

    /**
     * -1 means nothing has been sent yet; sendData replaces it with the first call's time.
     */
    private long mLastSendTimestamp = -1;

    /**
     * Persists every reading, then broadcasts only when more than DATA_SEND_PERIOD_MS has passed
     * since the last broadcast. The first call only records its time, so it is not broadcast; for
     * example, readings at 0, 1500 and 2001 ms broadcast only at 2001, and the next broadcast
     * needs a reading after 4001 ms.
     */
    private void sendData(com.syrabex.gorillatrack.model.eld.EldData data) {
        // Values are narrowed to float to match getLastData, so the persisted odometer loses
        // double precision.
        getSharedPreferences(PREF_ELD, MODE_PRIVATE).edit()
                .putFloat(KEY_ODOMETER, (float) data.getOdometer())
                .putFloat(KEY_SPEED, (float) data.getSpeed())
                .putFloat(KEY_ENGINE_HOURS, (float) data.getEngineHours())
                .apply();

        final Intent intent = new Intent(ACTION_NEW_DATA);
        long now = System.currentTimeMillis();
        if (mLastSendTimestamp < 0) {
            mLastSendTimestamp = now;
        }
        // broadcast the data at most once per DATA_SEND_PERIOD_MS
        if (now - mLastSendTimestamp > DATA_SEND_PERIOD_MS) {
            intent.putExtra(KEY_ODOMETER, data.getOdometer());
            intent.putExtra(KEY_SPEED, data.getSpeed());
            intent.putExtra(KEY_ENGINE_HOURS, data.getEngineHours());
            // Posted to the main-thread handler, so the broadcast goes out after this callback
            // returns.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(intent);
                }
            });
            mLastSendTimestamp = now;
            Log.v("CALAMP", "Recived CallBack in ELDService ::: Speed : " + data.getSpeed());
        }
    }

    /**
     * Receives every callback from the EldApplication and maps each one to persisted state,
     * RulesHolder flags or a broadcast.
     */
    private EldData mOnNewData = new EldData() {


        // Last malfunction level broadcast for each target, used by onGood, onWarning and onError
        // to broadcast only when a target's level changes.
        Map<EldMalfunctionTarget, EldMalfunctionType> mLastMalfunction =
                new HashMap<EldMalfunctionTarget, EldMalfunctionType>(3);

        // Null until the first engine report passes validation; that first report only seeds it
        // and sends no event.
        Boolean mEngineOn;

        // Builds the string from the raw VIN bytes with the platform's default charset.
        @Override
        public void onVIN(byte VINtype, byte[] VIN) {
            String vin = new String(VIN);
            updateVIN(getApplicationContext(), vin);
        }

        @Override
        public void onVIN(String vin) {
            updateVIN(getApplicationContext(), vin);
        }

        @Override
        public void onSerialKey(String serialKey) {
            RulesHolder.getInstance().setSerialKey(serialKey);
        }

        // Broadcasts ACTION_ELD_TAMPERED_DIALOG only while the stored status is not CONNECTED. The
        // retry extras mark the first invocation (1) and the last (10); any other count sends both
        // flags as false.
        @Override
        public void triggerTamperedDialog(int invocationCount){

            if(getLastStatus(EldService.this) != EldStatus.CONNECTED){
                Intent intent = new Intent(ACTION_ELD_TAMPERED_DIALOG);
                Log.i("CONNECTION","triggerTamperedDialog" +invocationCount);
                if(invocationCount == 1)
                {intent.putExtra(EXTRA_FIRST_RETRY,true);
                    intent.putExtra(EXTRA_LAST_RETRY,false);
                }
                else if(invocationCount == 10) {
                    intent.putExtra(EXTRA_FIRST_RETRY,false);
                    intent.putExtra(EXTRA_LAST_RETRY,true);
                }
                else{
                    intent.putExtra(EXTRA_FIRST_RETRY,false);
                    intent.putExtra(EXTRA_LAST_RETRY,false);
                }
                sendBroadcast(intent); }}

        // Maps the library state to EldStatus on the main thread, persists it, then broadcasts it.
        @Override
        public void notifyNewState(ConnectionState state) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    EldStatus status;
                    // Connecting, Connected and Tampered map one-to-one; Disconnected and any
                    // other state become NOT_STARTED.
                    switch (state) {
                        case Connecting:
                            status = EldStatus.CONNECTING;
                            break;
                        case Connected:
                            status = EldStatus.CONNECTED;
                            break;
                        case Tampered:
                            status = EldStatus.TAMPERED;
                            break;
                        case Disconnected:
                        default:
                            status = EldStatus.NOT_STARTED;

                    }
                    // Writes the same key that getLastStatus reads, so the stored status and the
                    // broadcast always match.
                    getSharedPreferences(PREF_ELD, MODE_PRIVATE).edit()
                            .putString(KEY_STATUS, status.toString())
                            .apply();

                    Intent intent = new Intent(ACTION_NEW_STATUS);
                    intent.putExtra(KEY_STATUS, status.toString());
                    sendBroadcast(intent);
                }
            });
        }

        // Sent directly rather than through the handler, so it arrives on whatever thread the
        // library used.
        @Override
        public void notifyFoundState(boolean wasFound) {
            final Intent intent = new Intent(ACTION_NEW_FOUND_STATUS);
            intent.putExtra(KEY_WAS_FOUND, wasFound);
            sendBroadcast(intent);
        }


        // Starts from the persisted values and replaces only the odometer. OBD2 and CalAmpLMU3640
        // values are used as-is; PT30 with a known tag goes through processPT30Odometer; anything
        // else is treated as kilometres, multiplied by 1000 and converted to miles, so 150 km is
        // passed in as 150,000.
        @Override
        public void onOdometer(double odomerter) {

            com.syrabex.gorillatrack.model.eld.EldData lastData = getLastData(EldService.this);

            if(preferencesHelper.getActiveProtocol().name().equals(InterfaceProtocol.OBD2.name()) ||
                    preferencesHelper.getActiveProtocol().name().equals(InterfaceProtocol.CalAmpLMU3640.name())) {
                lastData.setOdometer(odomerter);
            } else if (preferencesHelper.getActiveProtocol().name().equals(InterfaceProtocol.PT30.name()) && mPacifcTrackOBD2tag != null) {
            processPT30Odometer(odomerter,lastData);
            }
            else{
                lastData.setOdometer(DoublesHelper.fromMetersToMiles(odomerter * 1000));
            }

            // Only OBD2 saves the raw value, which startEld and restartEld later pass to
            // enableOBD2 as the starting odometer.
            if (preferencesHelper.getActiveProtocol().name().equals(InterfaceProtocol.OBD2.name()))
                preferencesHelper.setLastOdometer(odomerter);
            sendData(lastData);
        }

        @Override
        public void onOdometerRaw(double odomerter, double riAngle, boolean reset) {

        }


        // Speeds from every protocol except CalAmpLMU3640 are treated as km/h, capped below
        // SPEED_UPPER_LIMIT_J1939, and converted through the metre-to-mile helper; 100 km/h is
        // passed in as 100,000. CalAmpLMU3640 speeds are stored unchanged and uncapped.
        @Override
        public void onVelocity(double velocity) {
            if(!preferencesHelper.getActiveProtocol().name().equals(InterfaceProtocol.CalAmpLMU3640.name())) {
                if (velocity < SPEED_UPPER_LIMIT_J1939) {
                    ConnectionLog.d("SPEED", velocity + " km/hr");
                    com.syrabex.gorillatrack.model.eld.EldData lastData = getLastData(EldService.this);
                    lastData.setSpeed(DoublesHelper.fromMetersToMiles(velocity * 1000));
                    sendData(lastData);
                } else {
                    ConnectionLog.d("SPEED", velocity + " km/hr > " + SPEED_UPPER_LIMIT_J1939 + " is ignored");
                }
            }else {
                com.syrabex.gorillatrack.model.eld.EldData lastData = getLastData(EldService.this);
                lastData.setSpeed(velocity);
                sendData(lastData);
            }
        }

        // Handles an engine report in two checks. The first records the engine time when the
        // engine is on or the stored speed is not above zero. The second, isValidEngineOnOffEvent,
        // drops an engine-off report before it is saved or broadcast.
        @Override
        public void onEngine(boolean engineOn) {
            com.syrabex.gorillatrack.model.eld.EldData lastData = getLastData(EldService.this);
            double speed = lastData.getSpeed();
            // For example, engine off at a stored speed of 35 fails this check and is only logged,
            // while engine off at speed 0 or -1.0 passes it.
            if (isValidEngineOn(engineOn, speed)){
                if (mApplication != null)
                    mApplication.setmLastEngineTime(System.currentTimeMillis());
            }
            else
                ConnectionLog.d("EngineOn", "EngineOn not valid as EngineOn: "+engineOn +" and Speed: "+speed);

            // An engine off reported while the vehicle is moving is not logged
            if(!isValidEngineOnOffEvent(engineOn)){
                return;
            }
            new PreferencesHelper(EldService.this).setLastEngineStatus(engineOn);

            // An ENGINE_ON event carrying the new value goes out only on a real change after the
            // first accepted report, so repeated identical reports send nothing.
            if (mEngineOn != null && mEngineOn != engineOn) {
                final Intent intent = new Intent(ACTION_NEW_EVENT);
                intent.putExtra(KEY_EVENT, EldEventType.ENGINE_ON.name());
                intent.putExtra(KEY_EVENT_VALUE, String.valueOf(engineOn));
                sendBroadcast(intent);
            }
            mEngineOn = engineOn;

        }

        // Engine hours are stored as reported, with no unit conversion.
        @Override
        public void onEngineHours(double hours) {
            com.syrabex.gorillatrack.model.eld.EldData lastData = getLastData(EldService.this);
            lastData.setEngineHours(hours);
            sendData(lastData);
        }

        // Broadcasts NO_MALFUNCTION for the target only when its last broadcast level differed. An
        // unseen target has null in the map, so its first GOOD is always broadcast. Types with no
        // target return before the RulesHolder failure flag is cleared.
        @Override
        public void onGood(ParamType type) {
            Log.d("ELDSTATE", type + " - GOOD");
            final Intent intent = new Intent(ACTION_NEW_EVENT);
            intent.putExtra(KEY_EVENT, EldEventType.MALFUNCTION.name());

            EldMalfunctionTarget target = getEldMalfunctionTarget(type);
            if (target == null) return;

            intent.putExtra(KEY_EVENT_MALFUNCTION_PARAM, target.name());
            intent.putExtra(KEY_EVENT_MALFUNCTION_VALUE, EldMalfunctionType.NO_MALFUNCTION.name());

            EldMalfunctionType last = mLastMalfunction.get(target);
            if (last != EldMalfunctionType.NO_MALFUNCTION) {
                mLastMalfunction.put(target, EldMalfunctionType.NO_MALFUNCTION);
                sendBroadcast(intent);
            }

            // Runs on every GOOD for a mapped type, even when the broadcast was skipped as a
            // repeat.
            RulesHolder.getInstance().setFailure(type, false);
        }

        // Same change-only rule as onGood, for the DELAY_IN_DATA level; it does not touch the
        // RulesHolder failure flag.
        @Override
        public void onWarning(ParamType type) {
            Log.d("ELDSTATE", type + " - WARNING");
            final Intent intent = new Intent(ACTION_NEW_EVENT);
            intent.putExtra(KEY_EVENT, EldEventType.MALFUNCTION.name());

            EldMalfunctionTarget target = getEldMalfunctionTarget(type);
            if (target == null) return;

            intent.putExtra(KEY_EVENT_MALFUNCTION_PARAM, target.name());
            intent.putExtra(KEY_EVENT_MALFUNCTION_VALUE, EldMalfunctionType.DELAY_IN_DATA.name());

            EldMalfunctionType last = mLastMalfunction.get(target);
            if (last != EldMalfunctionType.DELAY_IN_DATA) {
                mLastMalfunction.put(target, EldMalfunctionType.DELAY_IN_DATA);
                sendBroadcast(intent);
            }
        }

        // Same change-only rule, for the NO_DATA level; failure flags are set only through
        // onFailure.
        @Override
        public void onError(ParamType type) {
            Log.d("ELDSTATE", type + " - ERROR");
            final Intent intent = new Intent(ACTION_NEW_EVENT);
            intent.putExtra(KEY_EVENT, EldEventType.MALFUNCTION.name());

            EldMalfunctionTarget target = getEldMalfunctionTarget(type);
            if (target == null) return;

            intent.putExtra(KEY_EVENT_MALFUNCTION_PARAM, target.name());
            intent.putExtra(KEY_EVENT_MALFUNCTION_VALUE, EldMalfunctionType.NO_DATA.name());

            EldMalfunctionType last = mLastMalfunction.get(target);
            if (last != EldMalfunctionType.NO_DATA) {
                mLastMalfunction.put(target, EldMalfunctionType.NO_DATA);
                sendBroadcast(intent);
            }
        }

        // Sets the failure flag for any ParamType, including types getEldMalfunctionTarget does
        // not map.
        @Override
        public void onFailure(ParamType type) {
            RulesHolder.getInstance().setFailure(type, true);
        }

        // Hands the finished batches to EldBatchDataManager before broadcasting, so a receiver can
        // read them as soon as ACTION_UNIDENTIFIED_DRIVER arrives.
        @Override
        public void onUnIdentifiedLogCompleted(ArrayList<EldBatchData> batches, int size, boolean partialSync) {
            EldBatchDataManager.getInstance().setBatchToProcess(batches);
            Intent intent = new Intent(ACTION_UNIDENTIFIED_DRIVER);
            intent.putExtra(PARTIAL_SYNC, partialSync);
            sendBroadcast(intent);
        }

        // Clears every stored unidentified-driver batch before announcing the sync; an
        // SQLException is only printed, and the broadcast still goes out.
        @Override
        public void onUnIdentifiedSyncStarted() {
            try {
                DatabaseProvider.getInstance().getEldBatchDataDao().deleteBuilder().delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(ACTION_UN_IDENTIFIED_SYNC_STARTED);
            sendBroadcast(intent);
        }

        // Copies one batch into a database row tagged with the unidentified driver and vehicle
        // loaded in initDataForUnIdentified. Synchronized so concurrent callbacks write one row at
        // a time.
        @Override
        synchronized public void newBatchFound(EldBatchData batch) {
            Dao<com.syrabex.gorillatrack.model.database.EldBatchData, Long> batchDAO = DatabaseProvider.getInstance().getEldBatchDataDao();
            com.syrabex.gorillatrack.model.database.EldBatchData batchData = new com.syrabex.gorillatrack.model.database.EldBatchData();
            batchData.setDate(batch.getDate());
            batchData.setTime(batch.getTime());
            batchData.setLatMin(batch.getLatMin());
            batchData.setLonMin(batch.getLonMin());
            batchData.setEngineHours((double) batch.getEngineHours());
            batchData.setOdometer((double) batch.getOdometer());
            batchData.setEnginSpeed((double) batch.getEnginSpeed());
            batchData.setRoadSpeed((double) batch.getRoadSpeed());
            batchData.setmVehicleId(mVehicleId);
            batchData.setmVehicleName(mVehicleName);
            batchData.setDriverId(mUnIdentifiedUserId);

            // The auth value is the stored ESN for CalAmpLMU3640 and the device's Bluetooth
            // address for every other protocol.
            if(preferencesHelper.getActiveProtocol().equals(InterfaceProtocol.CalAmpLMU3640)){
                batchData.setmEldAuthValue(preferencesHelper.getESN());
            }else {
                batchData.setmEldAuthValue(getDeviceAddress(EldService.this));
            }
            batchData.setmTimeZone(new PreferencesHelper(EldService.this).getLastTimeZone());

            batchData.setmEventId((long)batch.getEventId());
            try {
                // createIfNotExists skips a row whose id already exists; a write failure is logged
                // and the batch is not stored.
                batchDAO.createIfNotExists(batchData);

            } catch (SQLException e) {
                ConnectionLog.d("CONNECTION", "Exception in writing UD logs to DB");
                e.printStackTrace();
            }
        }

        // Relays the sync progress value unchanged in EXTRA_PROGRESS.
        @Override
        public void onProgress(int progress) {
            Intent intent = new Intent(ACTION_UN_IDENTIFIED_SYNC_PROGRESS);
            Log.v("CONNECTION", "progerss - Eld Service: " + progress);
            intent.putExtra(EXTRA_PROGRESS, progress);
            sendBroadcast(intent);
        }

        // Only coordinates that pass CoordinateValidator are saved and forwarded to
        // EldLocationUpdateManager, with an empty fix time. The broadcast is sent for every pair,
        // including invalid ones.
        @Override
        public void onLocation(double latitude, double longitude) {
            if (CoordinateValidator.isValid(latitude, longitude)) {
                PreferencesHelper mPreferencesHelper = new PreferencesHelper(getApplicationContext());
                mPreferencesHelper.setEldLatLng(latitude, longitude);
                EldLocationUpdateManager.getInstance().onLocation(latitude, longitude,"");
            }

            final Intent intent = new Intent(ACTION_NEW_LOCATION);
            // Restricting the intent to this package keeps the location broadcast inside the app.
            intent.setPackage(getPackageName());
            intent.putExtra(KEY_LAT, latitude);
            intent.putExtra(KEY_LONG, longitude);
            sendBroadcast(intent);
        }

        // Same as the overload above, but passes the device's fix time on to
        // EldLocationUpdateManager.
        @Override
        public void onLocation(double latitude, double longitude, String fixTime) {
            if (CoordinateValidator.isValid(latitude, longitude)) {
                PreferencesHelper mPreferencesHelper = new PreferencesHelper(getApplicationContext());
                mPreferencesHelper.setEldLatLng(latitude, longitude);
                EldLocationUpdateManager.getInstance().onLocation(latitude, longitude, fixTime);
            }

            final Intent intent = new Intent(ACTION_NEW_LOCATION);
            intent.setPackage(getPackageName());
            intent.putExtra(KEY_LAT, latitude);
            intent.putExtra(KEY_LONG, longitude);
            sendBroadcast(intent);
        }

        // Maps ENGINE, SPEED, ODOMETER and ENGINE_HOURS to malfunction targets; any other
        // ParamType gives null, which makes the three level callbacks return without broadcasting.
        private EldMalfunctionTarget getEldMalfunctionTarget(ParamType type) {
            EldMalfunctionTarget target = null;
            switch (type) {
                case ENGINE:
                    target = EldMalfunctionTarget.ENGINE;
                    break;
                case SPEED:
                    target = EldMalfunctionTarget.SPEED;
                    break;
                case ODOMETER:
                    target = EldMalfunctionTarget.ODOMETER;
                    break;
                case ENGINE_HOURS:
                    target = EldMalfunctionTarget.ENGINE_HOURS;
                    break;
            }
            return target;
        }

        // Saves both versions in preferences, then broadcasts them as int extras that
        // getSimmaHardwareVersion and getSimmaSoftwareVersion read back.
        @Override
        public void onSimmaVersion(int hardwareVersion, int softwareVersion) {
            Log.d("SIMMA_OTA_TAG", "onSimmaVersion");
            Log.d("SIMMA_OTA_TAG", "HardwareVersion --> " + hardwareVersion);
            Log.d("SIMMA_OTA_TAG", "SoftwareVersion --> " + softwareVersion);

            PreferencesHelper helper = new PreferencesHelper(EldService.this);
            helper.setSimmaHardwareVersion(hardwareVersion);
            helper.setSimmaSoftwareVersion(softwareVersion);

            Intent intent = new Intent(ACTION_VERSION);
            intent.putExtra(KEY_HARDWARE_VERSION, hardwareVersion);
            intent.putExtra(KEY_SOFTWARE_VERSION, softwareVersion);
            sendBroadcast(intent);
        }

        // Stores the tag on the service, where onOdometer checks it to enable the PT30 path.
        @Override
        public void onPacificTrackOBD2Tag(Integer obd2Tag) {
            mPacifcTrackOBD2tag = obd2Tag;
        }
    };

    /**
     * Converts the kilometre reading to miles and, once RulesHolder reports the offset updated,
     * stores it rounded by getFormattedOdometer. Before that the reading is ignored. It needs
     * mPacifcTrackOBD2tag to be non-null, which onOdometer checks before calling.
     */
    private void processPT30Odometer(double odomerter,com.syrabex.gorillatrack.model.eld.EldData lastData){
            Log.d("ATLAS","OBD2: "+(int)mPacifcTrackOBD2tag.byteValue());
            Double odometerInMile = DoublesHelper.fromMetersToMiles(odomerter * 1000);
            if(RulesHolder.getInstance().isOBD2OffsetUpdated()) {
                ConnectionLog.d("ATLAS","OBD-ODOMETER: " +getFormattedOdometer(odometerInMile)+ " miles");
                lastData.setOdometer(getFormattedOdometer(odometerInMile));
            }
    }

    /**
     * Rounds through a "#######.##" pattern, which keeps at most two decimals, and parses the text
     * back; for example 12345.678 is formatted as 12345.68.
     */
    private Double getFormattedOdometer(Double odometer){
        DecimalFormat df = DoublesHelper.getDecimalFormatter("#######.##");
        String odometerValue = df.format(odometer);
        return Double.valueOf(odometerValue);
    }

    /**
     * Saves the ESN carried under KEY_ESN; newBatchFound later uses it as the auth value for
     * CalAmpLMU3640 batches.
     */
    BroadcastReceiver mOnESN = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(KEY_ESN);
            preferencesHelper.setESN(address);
        }
    };

    /**
     * Receives the broadcast sent by updateVIN and records the VIN in the current daily log.
     */
    BroadcastReceiver mOnVINFound = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String vin =  intent.getStringExtra(KEY_VIN);
            RulesHolder.getInstance().updateDailyLogWithVIN(vin);
        }
    };

    /**
     * Any engine-on report is valid. An engine-off report is valid only while the stored speed is
     * exactly 0, so 35 mph or the -1.0 left by clearLastELDData both reject it.
     */
    private boolean isValidEngineOnOffEvent(boolean engineOn) {
        boolean bResult=true;

        if(engineOn) //If engineOn = true, then its valid engineOn event.
            return true;

        if(getLastData(EldService.this).getSpeed() != 0){
            bResult=false;
        }
        return bResult;
    }

    private static EldApplication mEldApplicatonInstace;

    /**
     * Returns the connection stored by the last startEld or restartEld; null until one has run in
     * this process.
     */
    public static EldApplication getEldApplicationInstance(){
        if(mEldApplicationInstance != null){
            return mEldApplicationInstance;
        }
        return null;
    }

    /**
     * Writes each byte as two lowercase hex digits; masking with 0xFF keeps negative bytes
     * unsigned, so the byte -1 becomes "ff" and {0x0A, -1} becomes "0aff".
     */
    public String bytesToHexString(byte[] in) {
        StringBuilder builder = new StringBuilder();
        for (byte b : in)
            builder.append(String.format("%02x", b & 0xFF));
        return builder.toString();
    }

    private static EldApplication mEldApplicationInstance;

    /**
     * Clears the persisted readings when enabling or disabling, so stale values never outlive the
     * switch.
     */
    public static void setEldEnabled(Context context, boolean enabled) {
        sIsEldEnabled = enabled;
        final Intent intent = new Intent(context, EldService.class);
        if (enabled) {
            clearLastELDData(context);
            // On Android 8 and newer the service must be started as a foreground service, matching
            // the startForeground call in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            context.stopService(intent);
            clearLastELDData(context);
        }
    }

    /**
     * Queues the logout command, then after 5000 ms stops the service and resets the persisted
     * readings to -1.0, giving the queued command time to be sent.
     */
    public static void logoutSimma(final Context context) {
        // Uses the instance stored by the last start or restart, so it needs one to have happened
        // first.
        mEldApplicationInstance.addLogoutCommandToQueue();

        // The no-argument Handler binds to the calling thread's looper, so this must be called
        // from a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, EldService.class);
                context.stopService(intent);

                context.getSharedPreferences(EldService.PREF_ELD, MODE_PRIVATE).edit()
                        .putFloat(EldService.KEY_SPEED, -1.0f)
                        .putFloat(EldService.KEY_ENGINE_HOURS, -1.0f)
                        .putFloat(EldService.KEY_ODOMETER, -1.0f)
                        .apply();
            }
        }, 5000);
    }

    /**
     * Persists the VIN, then broadcasts it so mOnVINFound can update the daily log.
     */
    public static void updateVIN(Context context, String vin) {
        context.getSharedPreferences(PREF_ELD, MODE_PRIVATE).edit()
                .putString(KEY_VIN_VALUE, vin)
                .apply();
        Intent intent = new Intent(ACTION_VIN_FOUND);
        intent.putExtra(KEY_VIN, vin);
        context.sendBroadcast(intent);
    }

    /**
     * Returns null until a VIN has been stored by updateVIN.
     */
    public static String getVIN(Context context) {
        SharedPreferences mPref = context.getSharedPreferences(PREF_ELD, MODE_PRIVATE);
        return mPref.getString(KEY_VIN_VALUE, null);
    }

    public static void registerReceiverForSimmaVersion(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_VERSION);
        registerAppReceiver(context, receiver, filter);
    }

    /**
     * Both version readers default to 0 when the extra is absent.
     */
    public static int getSimmaSoftwareVersion(Intent intent) {
        return intent.getIntExtra(KEY_SOFTWARE_VERSION, 0);
    }

    public static int getSimmaHardwareVersion(Intent intent) {
        return intent.getIntExtra(KEY_HARDWARE_VERSION, 0);
    }

    /**
     * Builds a filter for the digital-odometer request action and registers the caller's receiver
     * through registerAppReceiver.
     */
    public static void registerOdometerRequestReceiver(Context context,
                                                       BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter("com.app.fleetlocate.services.eld.DIGITAL_ODOMETER_REQUEST");
        registerAppReceiver(context, receiver, intentFilter);
    }


    /**
     * Runs the request setup for J1939 and OBD2 only; other protocols do nothing here. Relies on
     * helper and mApplication having been set by startEld or restartEld.
     */
    @Override
    public void onAuthenticate() {
        if (helper.getActiveProtocol().equals(InterfaceProtocol.J1939)) {
            mApplication.initJ1939Requests();
        } else if (helper.getActiveProtocol().equals(InterfaceProtocol.OBD2)) {
            mApplication.initOBD2Requests();
        }
    }

    /**
     * Process-wide flag with no other logic; only setSimmaOTAStarted changes it.
     */
    private static boolean mIsSimmaOTAStarted;
    public static void setSimmaOTAStarted(boolean ifStarted) {
        mIsSimmaOTAStarted = ifStarted;
    }

    public static boolean isSimmaOTAStarted() {
        return mIsSimmaOTAStarted;
    }

    /**
     * Listens for the suggestion that suggestOBD2OdometerForPacificTrack sends, which carries its
     * value in EXTRA_OBD2_ODOMETER.
     */
    public static void registerOdometerOffsetSuggestionReceiver(Context context,
                                                       BroadcastReceiver receiver){
        IntentFilter intentFilter = new IntentFilter(
                "com.app.fleetlocate.services.eld.ODOMETER_OFFSET_SUGGESTION");
        registerAppReceiver(context, receiver, intentFilter);
    }

    /**
     * Sent through the application context with the suggested odometer as a double extra.
     */
    private void suggestOBD2OdometerForPacificTrack(double odometer){
        Intent intent = new Intent(
                "com.app.fleetlocate.services.eld.ODOMETER_OFFSET_SUGGESTION");
        intent.putExtra(EXTRA_OBD2_ODOMETER,odometer);
        getApplicationContext().sendBroadcast(intent);
    }
    /**
     * True when the engine is on or the speed is not positive; engine off at 0 or a negative
     * stored speed counts as valid, engine off above 0 does not.
     */
    public boolean isValidEngineOn(boolean engineOn, double speed){
        return engineOn || !(speed > 0);
    }

    /**
     * Start-only service; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
