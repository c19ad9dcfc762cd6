/*
 * Holds one process-wide provider that builds Retrofit adapters for a single endpoint, hands out
 * REST service proxies, and turns failed calls into NetworkErrorType events for weakly held
 * listeners. init must run first. After that, login, setLoginData or checkLoginToken build the
 * credentialed adapter, which most getters and the login-event, logout and ELD-date calls use
 * without a null check. Many getters wrap their proxy with one of two error listeners:
 * mOnFullError reports every failure, while mOnAccessError reports only 401 and 409. Both post
 * delivery to the Handler made in the constructor. The enqueueCall and executeCall helpers unwrap
 * responses the same way: they replace a BaseResponse body with null and parse error bodies as
 * RootError into ApiError.
 */
package com.syrabex.gorillatracks.services.network;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.network.AuthToken;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.EldUsedLastDate;
import com.syrabex.gorillatrack.model.network.TokenCheckBody;
import com.syrabex.gorillatrack.model.network.TotalVehicleEngineData;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.services.DoublesHelper;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.network.remote.AccidentPrivateService;
import com.syrabex.gorillatracks.services.network.remote.AccidentPublicService;
import com.syrabex.gorillatracks.services.network.remote.ActivityLogService;
import com.syrabex.gorillatracks.services.network.remote.AlertsService;
import com.syrabex.gorillatracks.services.network.remote.AppRatingService;
import com.syrabex.gorillatracks.services.network.remote.ChatService;
import com.syrabex.gorillatracks.services.network.remote.CheckLoadLastAlertInfoService;
import com.syrabex.gorillatracks.services.network.remote.CoDriverService;
import com.syrabex.gorillatracks.services.network.remote.ConnectionLogsPrivateService;
import com.syrabex.gorillatracks.services.network.remote.DailyLogPublicService;
import com.syrabex.gorillatracks.services.network.remote.DailyLogService;
import com.syrabex.gorillatracks.services.network.remote.EldDocumentPrivateService;
import com.syrabex.gorillatracks.services.network.remote.EldDocumentPublicService;
import com.syrabex.gorillatracks.services.network.remote.EldLastUsedService;
import com.syrabex.gorillatracks.services.network.remote.FuelPrivateService;
import com.syrabex.gorillatracks.services.network.remote.FuelPublicService;
import com.syrabex.gorillatracks.services.network.remote.InspectionPrivateService;
import com.syrabex.gorillatracks.services.network.remote.InspectionPublicService;
import com.syrabex.gorillatracks.services.network.remote.LastDocumentsService;
import com.syrabex.gorillatracks.services.network.remote.LoginService;
import com.syrabex.gorillatracks.services.network.remote.LogoutSyncData;
import com.syrabex.gorillatracks.services.network.remote.PoliciesPrivateService;
import com.syrabex.gorillatracks.services.network.remote.PoliciesPublicService;
import com.syrabex.gorillatracks.services.network.remote.PositionService;
import com.syrabex.gorillatracks.services.network.remote.RecoveryService;
import com.syrabex.gorillatracks.services.network.remote.ReportMalfunctionService;
import com.syrabex.gorillatracks.services.network.remote.SettingsSyncService;
import com.syrabex.gorillatracks.services.network.remote.SignaturePrivateService;
import com.syrabex.gorillatracks.services.network.remote.SignaturePublicService;
import com.syrabex.gorillatracks.services.network.remote.SimmaFirmwareVersionCheckService;
import com.syrabex.gorillatracks.services.network.remote.SubscriptionsService;
import com.syrabex.gorillatracks.services.network.remote.TrailerService;
import com.syrabex.gorillatracks.services.network.remote.UnIdentifiedDriverService;
import com.syrabex.gorillatracks.services.network.remote.UserService;
import com.syrabex.gorillatracks.services.network.remote.VehicleService;
import com.syrabex.gorillatracks.services.network.remote.VersionCheckService;
import com.syrabex.gorillatracks.services.network.remote.WorkOrderPrivateService;
import com.syrabex.gorillatracks.services.network.remote.WorkOrderPublicService;
import com.syrabex.gorillatracks.services.network.wrappers.AccidentWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.AlertsWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.ConnectionLogWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.DailyLogWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.EldDocumentWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.FuelWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.InspectionWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.LastDocumentsWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.PoliciesWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.PositionWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.SettingsSyncWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.SignatureWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.TrailerWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.UserServiceWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.VehicleWrapper;
import com.syrabex.gorillatracks.services.network.wrappers.WorkOrderWrapper;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class NetworkProvider {
    /**
     * Replaced on every init call, so listeners registered on an earlier instance stop receiving
     * errors; getProvider throws until the first init.
     */
    private static NetworkProvider mInstance;

    /**
     * Base URL passed to every adapter builder in this class; fixed for the life of the instance.
     */
    private final String mEndpoint;
    /**
     * Weak references let a registered listener be collected without unregistering; cleared
     * entries are pruned on each dispatch. Copy-on-write lets the dispatch loops iterate while
     * registration or removal happens, without ConcurrentModificationException.
     */
    private final List<WeakReference<NetworkErrorListener>> mErrorHandlers = new CopyOnWriteArrayList<>();
    //should be changed after successful login
    private Retrofit mAdapterWithCredentials;
    /**
     * Built by the simple-logging helper and used only by the inspection, accident, fuel and
     * ELD-document getters. Only login and setLoginData set it, so it stays null until one of them
     * runs.
     */
    private Retrofit mAdapterWithCredentialsAndCuttedLogs;

    /**
     * Passed to every adapter built here; getLastMessages reads it and addCustomMessage appends to
     * it.
     */
    private LogQueue mLogQueue = new LogQueue(50);

    /**
     * Set from the User emitted by login or from setLoginData; mVehicleId is null when that user
     * has no vehicle.
     */
    private Long mUserId;
    private Long mVehicleId;
    /**
     * Set only inside login's mapping and never by setLoginData, so after setLoginData alone it
     * can be null or belong to an earlier login.
     */
    private User mUser;
    /**
     * Only stored and read through the accessors here; logout clears it whether or not the server
     * call succeeds.
     */
    private String authToken;

    private final Handler mHandler;

    private NetworkProvider(String endpoint) {
        // new Handler() binds to the Looper of the thread that calls init, so init needs a thread
        // with a Looper, and every listener dispatch is posted back to that thread.
        mEndpoint = endpoint;
        mHandler = new Handler();
    }


    /**
     * Creates a fresh instance each time, dropping the adapters, ids, token and listeners of the
     * previous one.
     */
    public static void init(String endpoint) {
        mInstance = new NetworkProvider(endpoint);
    }

    public static NetworkProvider getProvider() {
        if (mInstance == null) {
            throw new RuntimeException("Provider should be initialized");
        }

        return mInstance;
    }

    /**
     * Reports every failure. getErrorType classifies the throwable, and each live listener gets
     * onError with that type, or onUnknownError with the raw throwable when the type is null.
     */
    private ErrorListener mOnFullError = new ErrorListener() {
        @Override
        public void onError(Throwable error) {
            // Posting moves both the pruning and the callbacks onto the Handler's thread, so
            // listener callbacks run on the thread that called init, whatever thread reported the
            // error.
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    NetworkErrorType errorType = getErrorType(error);
                    List<WeakReference<NetworkErrorListener>> referencesForRemove
                            = new LinkedList<WeakReference<NetworkErrorListener>>();
                    // Cleared references are collected first and removed with one removeAll,
                    // because a CopyOnWriteArrayList iterator does not support remove.
                    for (WeakReference<NetworkErrorListener> reference : mErrorHandlers) {
                        if (reference.get() == null) {
                            referencesForRemove.add(reference);
                        }
                    }
                    mErrorHandlers.removeAll(referencesForRemove);

                    // The iterator walks a snapshot, so a listener registered or unregistered
                    // inside a callback does not change this pass. get() is checked again because
                    // a referent can be collected after pruning.
                    for (Iterator<WeakReference<NetworkErrorListener>> iterator = mErrorHandlers.iterator();
                         iterator.hasNext(); ) {
                        WeakReference<NetworkErrorListener> reference = iterator.next();
                        NetworkErrorListener listener = reference.get();
                        if (listener != null) {
                            if (errorType != null) {
                                listener.onError(errorType);
                            } else {
                                listener.onUnknownError(error);
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Narrower listener used by the position and alerts wrappers. Only an ApiError with code 401
     * (NOT_AUTHORIZED) or 409 (CONFLICT) reaches listeners. Anything else, such as an ApiError 500
     * or a raw HttpException, is dropped after pruning.
     */
    private ErrorListener mOnAccessError = new ErrorListener() {
        @Override
        public void onError(final Throwable error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {


                    NetworkErrorType errorType = null;
                    if (error instanceof ApiError) {
                        if (((ApiError) error).responseCode == 401) {
                            errorType = NetworkErrorType.NOT_AUTHORIZED;
                        } else if (((ApiError) error).getResponseCode() == 409) {
                            errorType = NetworkErrorType.CONFLICT;
                        }
                    }

                    List<WeakReference<NetworkErrorListener>> referencesForRemove
                            = new LinkedList<WeakReference<NetworkErrorListener>>();
                    for (WeakReference<NetworkErrorListener> reference : mErrorHandlers) {
                        if (reference.get() == null) {
                            referencesForRemove.add(reference);
                        }
                    }
                    mErrorHandlers.removeAll(referencesForRemove);

                    for (Iterator<WeakReference<NetworkErrorListener>> iterator = mErrorHandlers.iterator();
                         iterator.hasNext(); ) {
                        WeakReference<NetworkErrorListener> reference = iterator.next();
                        NetworkErrorListener listener = reference.get();
                        if (listener != null && errorType != null) {
                            listener.onError(errorType);
                        }
                    }

                }
            });
        }
    };

    /**
     * Logs the error details to ConnectionLog and maps the error to a type. Null, and any
     * throwable without a mapped status code, give CONNECTION_ERROR. A Retrofit HttpException is
     * first rewrapped as an ApiError with its HTTP code so both share one mapping. Example:
     * HttpException 502 becomes ApiError 502 and returns BAD_GATEWAY, while an ApiError 404 or a
     * timeout exception returns CONNECTION_ERROR.
     */
    public static NetworkErrorType getErrorType(Throwable error) {
        if (error == null) {
            return NetworkErrorType.CONNECTION_ERROR;
        }
        // The try covers only these first logging lines; if they throw, the trace is printed and
        // classification still continues.
        try {
            if (error instanceof ApiError) {
                ConnectionLog.d("CONNECTION_ISSUE", "URL : " + ((ApiError) error).getResponseCode());
            }
            ConnectionLog.d("CONNECTION_ISSUE", "Response : " + error.getLocalizedMessage());
            ConnectionLog.d("CONNECTION_ISSUE", "Response : " + error.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ConnectionLog.d("CONNECTION_ISSUE", "ERROR : " + error.getCause());
        ConnectionLog.d("CONNECTION_ISSUE", "Message : " + error.getMessage());
        // The full stack trace is rendered into a string so it goes through ConnectionLog like the
        // other lines.
        StringWriter errors = new StringWriter();
        error.printStackTrace(new PrintWriter(errors));
        ConnectionLog.d("CONNECTION_ISSUE", "StackTrace : " + errors.toString());
        NetworkErrorType errorType = NetworkErrorType.CONNECTION_ERROR;
        if (error instanceof HttpException) {
            error = new ApiError(error.getMessage(), ((HttpException) error).code());
        }
        if (error instanceof ApiError) {
            if (((ApiError) error).responseCode == 401) {
                errorType = NetworkErrorType.NOT_AUTHORIZED;
            } else if (((ApiError) error).responseCode == 500) {
                errorType = NetworkErrorType.SERVER_ERROR;
            } else if (((ApiError) error).responseCode == 400) {
                errorType = NetworkErrorType.BAD_REQUEST_ERROR;
            } else if (((ApiError) error).responseCode == 409) {
                errorType = NetworkErrorType.CONFLICT;
            } else if (((ApiError) error).responseCode == 502) {
                errorType = NetworkErrorType.BAD_GATEWAY;
            } else if (((ApiError) error).responseCode == 301) {
                errorType = NetworkErrorType.MOVED_PERMANENTLY;
            }
        }
        ConnectionLog.d("CONNECTION_ISSUE", "NetworkErrorType : " + errorType.name());
        return errorType;
    }

    /**
     * Both adapters are rebuilt with null username and password as soon as login is called, even
     * if the Observable is never subscribed. The user fields change only when the returned
     * Observable emits.
     */
    public Observable<String[]> login() {
        mAdapterWithCredentials = RestAdapterHelper.generateAdapterWithCredentials(mEndpoint, null, null, mLogQueue);
        mAdapterWithCredentialsAndCuttedLogs = RestAdapterHelper.generateAdapterWithCredentialsAndSimpleLoggin(mEndpoint, null, null, mLogQueue);
        LoginService loginService = mAdapterWithCredentials.create(LoginService.class);
        return loginService.login().map(new Function<User, String[]>() {
            @Override
            public String[] apply(User user) throws Exception {
                // User, id and vehicle id are stored before the roles are returned, so a
                // subscriber's onNext already sees getLastSuccsessfulyLoginedUserOrNull updated.
                mUser = user;
                mUserId = user.getId();
                if (user.getVehicle() != null) {
                    mVehicleId = user.getVehicle().getId();
                } else {
                    mVehicleId = null;
                }
                return user.getRoles();
            }
        });
    }

    /**
     * Builds the miles, engine-hours and MAC triple that loginEvent and logout send. Only the
     * odometer goes through getFormattedOdometer; engine hours and MAC pass unchanged.
     */
    private TotalVehicleEngineData getVehicleEngineData(Context context) {
        final EldData eldData = EldService.getLastData(context);
        final String vnaMac = EldService.getDeviceAddress(context);

        return new TotalVehicleEngineData(getFormattedOdometer(eldData.getOdometer()), eldData.getEngineHours(), vnaMac);
    }

    /**
     * Formats with the seven-integer, five-fraction pattern and parses the text back.
     * Double.valueOf accepts only a dot as decimal separator, so output such as "12,5" would throw
     * NumberFormatException.
     */
    private Double getFormattedOdometer(Double originalOdometar) {
        return Double.valueOf(DoublesHelper.getDecimalFormatter("#######.#####").format(originalOdometar));
    }

    /**
     * Sends the pending login event once valid engine data exists. Missing miles or engine hours
     * return early and leave the pending flag as it was, so a later call can retry. A flag already
     * cleared also returns without sending.
     */
    public void loginEvent(Context context) {
        final PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        Log.d("SYNC", "LOGIN EVENT");
        TotalVehicleEngineData data = getVehicleEngineData(context);
        if (isVehicleEngineDataInvalid(data)) {
            return;
        }
        if (!preferencesHelper.isLoginEventPending()) {
            return;
        }
        // Uses mAdapterWithCredentials directly, so login or setLoginData must have run first. The
        // pending flag is cleared only by a successful response and set again on failure.
        enqueueCall(mAdapterWithCredentials.create(LoginService.class).loginEvent(data), new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                preferencesHelper.setLoginEventPending(false);
            }

            @Override
            public void onFailure(ApiError error) {
                preferencesHelper.setLoginEventPending(true);
            }
        });
    }

    private boolean isVehicleEngineDataInvalid(TotalVehicleEngineData data) {
        return data.getTotalVehicleMiles() == null || data.getTotalEngineHours() == null;
    }

    /**
     * Both callbacks clear the token and delete app data, so local state is wiped even when the
     * server rejects the request or never receives it. This happens asynchronously when the call
     * completes, not when logout returns.
     */
    public void logout(final Context context) {
        Log.d("SYNC", "LOGOUT STARTED");

        // The name for the log comes from RulesHolder's current user first, then from the last
        // user stored by login.
        if (RulesHolder.getInstance().getCurrentUser() != null) {
            ConnectionLog.d("CONNECTION", "Logout " + RulesHolder.getInstance().getCurrentUser().getFirstName() + " " + RulesHolder.getInstance().getCurrentUser().getLastName());
        } else if (NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull() != null) {
            ConnectionLog.d("CONNECTION", "Logout " + NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull().getFirstName() + " " +
                    NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull().getLastName());
        } else {
            ConnectionLog.d("CONNECTION", "Logout, Unable to print user name");
        }

        String deviceId;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        TotalVehicleEngineData data = getVehicleEngineData(context);

        // On Android 10 (Q) and later, a new random UUID is sent on every logout, so the server
        // gets a different id each time. Android 8 and 9 send the IMEI and older releases send
        // getDeviceId; both telephony calls need the phone-state permission and throw
        // SecurityException without it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            deviceId = UUID.randomUUID().toString();
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deviceId = telephonyManager.getImei();
        } else {
            deviceId = telephonyManager.getDeviceId();
        }
        // Miles and hours may be null here, since unlike loginEvent this path sends without
        // checking them.
        final LogoutSyncData logoutSyncData = new LogoutSyncData(
                data.getTotalVehicleMiles(),
                data.getTotalEngineHours(),
                data.getVnaMacAddress(),
                "ANDROID",
                Build.VERSION.RELEASE,
                deviceId,
                "LOGOUT");

        enqueueCall(mAdapterWithCredentials.create(LoginService.class).logout(logoutSyncData), new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                setAuthToken(null);
                FilesHelper.deleteAppData(context);
            }

            @Override
            public void onFailure(ApiError error) {
                setAuthToken(null);
                FilesHelper.deleteAppData(context);
            }
        });
    }

    /**
     * Replaces the credentialed adapter with one carrying this username and password before
     * checking token state. The cut-logs adapter and the stored user fields stay as they were, and
     * later getters use the new adapter.
     */
    public void checkLoginToken(ApiResponseCallback<AuthToken> callback, boolean currentEnabledMode, String userName, String password) {
        //Current user and password here
        mAdapterWithCredentials = initAdapter(userName, password);
        getProvider().enqueueCall(mAdapterWithCredentials.create(LoginService.class).checkTokenState(new TokenCheckBody(currentEnabledMode)), callback);
    }

    private Retrofit initAdapter(String username, String password) {
        return RestAdapterHelper.generateAdapterWithCredentials(mEndpoint, username, password, mLogQueue);
    }

    public Long getLastSuccsessfulyLoginedUserId() {
        return mUserId;
    }

    public Long getLastSuccsessfulyLoginedUsersVehicleId() {
        return mVehicleId;
    }

    /**
     * Builds a new anonymous adapter on each call, so it works before any login.
     */
    public RecoveryService getRecoveryService() {
        Retrofit adapter = RestAdapterHelper.generateAdapterForAnonymousAccess(mEndpoint, mLogQueue);
        return adapter.create(RecoveryService.class);
    }

    /**
     * Unwrapped proxies such as this one report failures only to their caller, never to registered
     * listeners.
     */
    public UnIdentifiedDriverService getUnIdentifiedDriverService() {
        return mAdapterWithCredentials.create(UnIdentifiedDriverService.class);
    }

    public UserService getUserService() {
        // Wrapped with mOnFullError so each failure also reaches registered listeners; every call
        // creates a new proxy and a new wrapper.
        return new UserServiceWrapper(mAdapterWithCredentials.create(UserService.class), mOnFullError);
    }

    public DailyLogPublicService getDailyLogService() {
        return new DailyLogWrapper(mAdapterWithCredentials.create(DailyLogService.class), mOnFullError);
    }

    public VehicleService getVehicleService() {
        return new VehicleWrapper(mAdapterWithCredentials.create(VehicleService.class), mOnFullError);
    }

    public CoDriverService getCoDriverService() {
        return mAdapterWithCredentials.create(CoDriverService.class);
    }

    public TrailerService getTrailerService() {
        return new TrailerWrapper(mAdapterWithCredentials.create(TrailerService.class), mOnFullError);
    }

    public PositionService getPositionService() {
        // Position calls use mOnAccessError, so listeners hear only 401 and 409 from this service.
        return new PositionWrapper(mAdapterWithCredentials.create(PositionService.class), mOnAccessError);
    }

    public InspectionPublicService getInspectionService() {
        // Built on the cut-logs adapter, like the accident, fuel and ELD-document services, so it
        // throws if login or setLoginData has not run.
        return new InspectionWrapper(mAdapterWithCredentialsAndCuttedLogs.create(InspectionPrivateService.class), mOnFullError);
    }

    public AccidentPublicService getAccidentService() {
        return new AccidentWrapper(mAdapterWithCredentialsAndCuttedLogs.create(AccidentPrivateService.class), mOnFullError);
    }

    public WorkOrderPublicService getWorkOrderService() {
        return new WorkOrderWrapper(mAdapterWithCredentials.create(WorkOrderPrivateService.class), mOnFullError);
    }

    public PoliciesPublicService getPoliciesService() {
        return new PoliciesWrapper(mOnFullError, mAdapterWithCredentials.create(PoliciesPrivateService.class));
    }

    /**
     * Duplicates are found by identity against live referents, so the same listener is registered
     * once. It is held weakly, so the caller must keep its own strong reference or it quietly
     * stops receiving errors.
     */
    public void registerOnErrorListener(NetworkErrorListener listener) {
        for (WeakReference<NetworkErrorListener> reference : mErrorHandlers) {
            if (listener == reference.get()) {
                return;
            }
        }
        mErrorHandlers.add(new WeakReference<NetworkErrorListener>(listener));
    }

    /**
     * Removes every entry whose referent is this exact instance; an unknown listener changes
     * nothing. Passing null also removes entries the collector has already cleared.
     */
    public void unregisterOnErrorListener(NetworkErrorListener listener) {
        List<WeakReference<NetworkErrorListener>> entriesForRemove = new LinkedList<WeakReference<NetworkErrorListener>>();
        for (WeakReference<NetworkErrorListener> reference : mErrorHandlers) {
            if (listener == reference.get()) {
                entriesForRemove.add(reference);
            }
        }
        mErrorHandlers.removeAll(entriesForRemove);
    }

    public User getLastSuccsessfulyLoginedUserOrNull() {
        return mUser;
    }

    /**
     * Restores a session without calling the server. It rebuilds both adapters the same way login
     * does and sets the ids, but leaves mUser and the token untouched.
     */
    public void setLoginData(Long userId, Long vehicleId) {
        mAdapterWithCredentials = RestAdapterHelper.generateAdapterWithCredentials(mEndpoint, null, null, mLogQueue);
        mAdapterWithCredentialsAndCuttedLogs = RestAdapterHelper.generateAdapterWithCredentialsAndSimpleLoggin(mEndpoint, null, null, mLogQueue);
        mUserId = userId;
        mVehicleId = vehicleId;
    }

    public AlertsService getAlertsService() {
        // Alerts share the narrower mOnAccessError listener with positions.
        return new AlertsWrapper(mOnAccessError, mAdapterWithCredentials.create(AlertsService.class));
    }

    public SignaturePublicService getSignatureService() {
        return new SignatureWrapper(mOnFullError, mAdapterWithCredentials.create(SignaturePrivateService.class));
    }

    public LastDocumentsService getLastDocumentsService() {
        return new LastDocumentsWrapper(mOnFullError, mAdapterWithCredentials.create(LastDocumentsService.class));
    }

    public FuelPublicService getFuelService() {
        return new FuelWrapper(mOnFullError, mAdapterWithCredentialsAndCuttedLogs.create(FuelPrivateService.class));
    }

    public EldDocumentPublicService getEldDocumentService() {
        return new EldDocumentWrapper(mOnFullError, mAdapterWithCredentialsAndCuttedLogs.create(EldDocumentPrivateService.class));
    }

    public ConnectionLogWrapper getConnectionLogService() {
        return new ConnectionLogWrapper(mOnFullError, mAdapterWithCredentials.create(ConnectionLogsPrivateService.class));
    }

    public List<String> getLastMessages() {
        // Returns whatever LogQueue.items gives for the messages the adapters and addCustomMessage
        // have added.
        return mLogQueue.items();
    }

    public void addCustomMessage(String message) {
        mLogQueue.add(message);
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public SettingsSyncService getSettingsSyncService() {
        return new SettingsSyncWrapper(mOnFullError, mAdapterWithCredentials.create(SettingsSyncService.class));
    }

    /**
     * Sends the last ELD-used date and returns nothing. Only a successful response stores the date
     * through setLastDayEldConnected; a failure leaves the stored date unchanged.
     */
    public void getEldLastUsedService(final Context context, final EldUsedLastDate eldUsedLastDate) {
        enqueueCall(mAdapterWithCredentials.create(EldLastUsedService.class).updateEldUsedDate(eldUsedLastDate), new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                PreferencesHelper preferencesHelper = new PreferencesHelper(context);
                preferencesHelper.setLastDayEldConnected(eldUsedLastDate.getLastEldUsedDate());
            }

            @Override
            public void onFailure(ApiError error) {

            }
        });
    }

    public SubscriptionsService getSubscriptionService() {
        return mAdapterWithCredentials.create(SubscriptionsService.class);
    }

    public ActivityLogService getActivityLogService() {
        // Returns null when no credentialed adapter exists yet, so callers must check; the other
        // credentialed getters throw instead.
        return mAdapterWithCredentials != null ? mAdapterWithCredentials.create(ActivityLogService.class) : null;
    }

    public ReportMalfunctionService getReportMalfunctionService() {
        return mAdapterWithCredentials.create(ReportMalfunctionService.class);
    }

    public VersionCheckService getVersionCheckService() {
        // Falls back to a fresh anonymous adapter before any login, so version checks can run at
        // start-up; after login the credentialed adapter is used.
        if (mAdapterWithCredentials == null) {
            Retrofit adapter = RestAdapterHelper.generateAdapterForAnonymousAccess(mEndpoint, mLogQueue);
            return adapter.create(VersionCheckService.class);
        } else {
            return mAdapterWithCredentials.create(VersionCheckService.class);
        }
    }

    public LoginService getLoginService() {
        return mAdapterWithCredentials.create(LoginService.class);
    }

    public SimmaFirmwareVersionCheckService getSimmaFirmwareVersionCheckService() {
        // Always uses a new anonymous adapter, unlike
        // getSimmaFirmwareVersionCheckServiceWithToken, which needs the credentialed one.
        Retrofit adapter = RestAdapterHelper.generateAdapterForAnonymousAccess(mEndpoint, mLogQueue);
        return adapter.create(SimmaFirmwareVersionCheckService.class);
    }

    public ChatService getChatService() {
        return mAdapterWithCredentials.create(ChatService.class);
    }

    public CheckLoadLastAlertInfoService getCheckLoadLastAlertInfoService() {
        return mAdapterWithCredentials.create(CheckLoadLastAlertInfoService.class);
    }

    public SimmaFirmwareVersionCheckService getSimmaFirmwareVersionCheckServiceWithToken() {
        return mAdapterWithCredentials.create(SimmaFirmwareVersionCheckService.class);
    }

    public AppRatingService getAppRatingService() {
        return mAdapterWithCredentials.create(AppRatingService.class);
    }

    /**
     * Asynchronous helper for ApiCallback. A 2xx whose body is a BaseResponse is reported as
     * onSuccess(null); any other body is passed through. A non-2xx body becomes ApiError(message,
     * code), or ApiError(exception message) with no status code if parsing throws. Transport
     * failures give an ApiError with the throwable's message. A null callback makes the call
     * fire-and-forget.
     */
    public <T> void enqueueCall(final Call<T> call, final ApiCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call1, Response<T> response) {
                if (response.isSuccessful()) {
                    if (callback != null) {
                        if (response.body() instanceof BaseResponse) {
                            callback.onSuccess(null);
                        } else {
                            callback.onSuccess(response.body());
                        }
                    }
                } else {
                    if (callback != null) {
                        Gson gson = new Gson();
                        try {
                            // Gson returns null for an empty error body, so the status text
                            // becomes the message. Example: a 409 with no body yields
                            // ApiError("409", 409).
                            RootError rootError = gson.fromJson(response.errorBody().charStream(), RootError.class);
                            if (rootError != null) {
                                callback.onFailure(new ApiError(rootError == null ? "" + response.code() : rootError.getError(), response.code()));
                            } else {
                                callback.onFailure(new ApiError(rootError == null ? "" + response.code() : rootError.getError(), response.code()));
                            }
                        } catch (Exception e) {
                            callback.onFailure(new ApiError(e.getLocalizedMessage()));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(new ApiError(t.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * Same unwrapping as the ApiCallback variant, but success hands over the whole Response so the
     * code and headers stay available. A BaseResponse body is swapped for Response.success(code,
     * null).
     */
    public <T> void enqueueCall(final Call<T> call, final ApiResponseCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    if (callback != null) {
                        if (response.body() instanceof BaseResponse) {
                            callback.onSuccess(Response.success(response.code(), null));
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                } else {
                    if (callback != null) {
                        Gson gson = new Gson();
                        try {
                            RootError rootError = gson.fromJson(response.errorBody().charStream(), RootError.class);
                            if (rootError != null) {
                                callback.onFailure(new ApiError(rootError == null ? "" + response.code() : rootError.getError(), response.code()));
                            } else {
                                callback.onFailure(new ApiError(rootError == null ? "" + response.code() : rootError.getError(), response.code()));
                            }
                        } catch (Exception e) {
                            callback.onFailure(new ApiError(e.getLocalizedMessage()));
                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(new ApiError(t.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * Synchronous, so it blocks the calling thread and must run off Android's main thread. Returns
     * the body, or null for a BaseResponse body. Errors throw ApiError with RootError's message
     * and the status code. When parsing fails or yields null, the message is empty but the code is
     * kept, unlike enqueueCall, which loses the code on a parse exception. An IOException from
     * execute propagates unchanged.
     */
    public <T> T executeCall(final Call<T> call) throws Exception {
        Response<T> response = call.execute();
        if (response.isSuccessful()) {
            if (response.body() instanceof BaseResponse) {
                return null;
            } else {
                return response.body();
            }
        } else {
            Gson gson = new Gson();
            RootError rootError = null;
            try {
                rootError = gson.fromJson(response.errorBody().charStream(), RootError.class);
            } catch (Exception e) {
                Log.e("Error_ExecuteCall", "" + response.code() + " " + e.getLocalizedMessage());
            }
            if (rootError != null) {
                Log.e("Error_ExecuteCall", "" + response.code() + " " + rootError.getError());
                throw new ApiError(rootError == null ? "" + response.code() : rootError.getError(), response.code());
            } else {
                Log.e("Error_ExecuteCall", "" + response.code());
                throw new ApiError("", response.code());
            }
        }
    }

    /**
     * Like executeCall but returns the Response itself. A BaseResponse body becomes
     * Response.success(code, null), and errors throw the same ApiError as executeCall.
     */
    public <T> Response<T> executeCallAndReturnResponse(final Call<T> call) throws Exception {
        Response<T> response = call.execute();
        if (response.isSuccessful()) {
            if (response.body() instanceof BaseResponse) {
                return Response.success(response.code(), null);
            } else {
                return response;
            }
        } else {
            Gson gson = new Gson();
            RootError rootError = null;
            try {
                rootError = gson.fromJson(response.errorBody().charStream(), RootError.class);
            } catch (Exception e) {
                Log.e("Error_ExecuteCall", "" + response.code() + " " + e.getLocalizedMessage());
            }
            if (rootError != null) {
                Log.e("Error_ExecuteCall", "" + response.code() + " " + rootError.getError());
                throw new ApiError(rootError == null ? "" + response.code() : rootError.getError(), response.code());
            } else {
                Log.e("Error_ExecuteCall", "" + response.code());
                throw new ApiError("", response.code());
            }
        }
    }
}
