/*
 * Adds a toolbar and server-driven background work to the progress and fragment-holder activity.
 * setup binds the toolbar, the setTitle overrides copy titles onto it, and updateNavigation hides
 * it when the current ContentFragment asks. setUpdateVersionListener fetches version details,
 * stores them through PreferencesHelper and may open a force-update or transition dialog whose
 * buttons call the subclass's updateApp or logoutForTransition. The activity registers with
 * EventBus in onStart and onResume and unregisters in onDestroy. While registered,
 * onEventTriggered turns MessageEvent types into subscription, pending-log, reassigned-log or
 * connectivity-log syncs.
 */
package com.syrabex.gorillatracks;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.DailyLog;
import com.syrabex.gorillatrack.model.network.DeviceInfo;
import com.syrabex.gorillatrack.model.network.Subscriptions;
import com.syrabex.gorillatrack.model.network.VersionDetails;
import com.syrabex.gorillatracks.driverscreens.syncprogress.tasks.SyncOnlyPendingLogs;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.firebase.MessagingService;
import com.syrabex.gorillatracks.helpers.LoginHelper;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.SyncDataUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseToolbarActivity extends BaseProgressContentFragmentHolderActivity {


    /**
     * Null until setup runs, and still null on layouts without lyt_toolbar, so every use below is
     * null-checked.
     */
    private Toolbar mToolbar;
    /**
     * Last version details returned by the server; checkVersion reads it after each successful
     * fetch, and a null reply leaves it null.
     */
    private VersionDetails mVersionData = null;
    protected abstract void updateApp();
    protected abstract void logoutForTransition();

    @Override
    protected void setup() {
        super.setup();
        mToolbar = (Toolbar) findViewById(R.id.lyt_toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            mToolbar.setBackgroundColor(Color.WHITE);
            mToolbar.setTitleTextColor(Color.parseColor("#101010"));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both setTitle overloads send the title to the toolbar as well as the framework; when
        // there is no toolbar, only the framework call happens.
        super.setTitle(title);
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    @Override
    public void setTitle(int resid) {
        super.setTitle(resid);
        if (mToolbar != null) {
            mToolbar.setTitle(resid);
        }
    }

    @Override
    public void updateNavigation() {
        ContentFragment currentFragment = getCurrentFragment();
        // The toolbar is visible when no fragment is current or the current fragment's showToolbar
        // returns true; otherwise it is GONE and takes no layout space.
        boolean show = currentFragment == null || currentFragment.showToolbar();
        if (mToolbar != null) {
            mToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    protected void setUpdateVersionListener(final boolean isTransition) {


        // Queries the version-check service with the platform and the name of a Domain constant.
        // On success the values are stored before checkVersion runs, and the transition check runs
        // only when isTransition is true. A failure is only logged, so neither dialog appears.
        NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider()
                .getVersionCheckService().getAppVersion("Android", Domain.spireon.name()), new ApiCallback<VersionDetails>() {
            @Override
            public void onSuccess(VersionDetails versionDetails) {
                mVersionData = versionDetails;
                if (mVersionData!=null) {
                    // The store link and transition message are saved only when non-null and
                    // non-empty, so a blank reply keeps the earlier saved text; the rate and
                    // transition flags are always overwritten.
                    if (mVersionData.getStoreUrl() != null && !mVersionData.getStoreUrl().equals(""))
                        new PreferencesHelper(getApplicationContext()).setNewPlaystoreLink(mVersionData.getStoreUrl());

                    new PreferencesHelper(getApplicationContext()).setShowRatePopup(mVersionData.getShowRatePrompt());
                    new PreferencesHelper(getApplicationContext()).setShowTransitionPopup(mVersionData.canShowTransitionPopup());

                    if (mVersionData.getTransitionMessage() != null && !mVersionData.getTransitionMessage().equals("")) {
                        new PreferencesHelper(getApplicationContext()).setTransitionMessage(mVersionData.getTransitionMessage());
                    }
                }
                // Runs even when the reply was null; checkVersion and checkForAppTransition both
                // return early in that case.
                checkVersion();
                if(isTransition){
                    checkForAppTransition(mVersionData);
                }

            }

            @Override
            public void onFailure(ApiError error) {
                Log.d("FORCE UPDATE","Update Check Failed");
            }
        });

    }

    private void checkForAppTransition(VersionDetails versionDetails) {
        if(versionDetails == null){
            return;
        }

        // The dialog opens only when the reply's transition flag allows it, and it shows that same
        // reply's message.
        if(versionDetails.canShowTransitionPopup()){
            showAppTransitionDialog(versionDetails.getTransitionMessage());
        }
    }

    private void checkVersion() {
        if (mVersionData == null) {
            return;
        }
        if (mVersionData != null) {
            // The trimmed version string is parsed as an int and compared with 48: " 49 " parses
            // to 49 and opens the force update dialog, while 48 does nothing. A non-numeric value
            // makes parseInt throw NumberFormatException inside the success callback.
            if(Integer.parseInt(mVersionData.getVersionNumber().trim()) > 48){
                showVersionUpdateDialog();
            }
        }
    }


    /**
     * Shows the force update dialog; its button calls updateApp().
     */
    private void showVersionUpdateDialog() {
        DialogHelper.showForceUpdateDialog(BaseToolbarActivity.this,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateApp();
            }
        }).show();
    }
    /**
     * Shows the app transition dialog; its button logs the user out.
     */
    private void showAppTransitionDialog(String message) {
        Log.d("APP-TRANSITION","Message: " + message);
        DialogHelper.showAppTransitionDialog(BaseToolbarActivity.this, message ,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutForTransition();
            }
        }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onAppUpgrade();

    }

    /**
     * Registers for EventBus events on every resume. Any exception, such as EventBus refusing a
     * second registration after onStart already registered, is caught and ignored, so onResume
     * carries on.
     */
    private void onAppUpgrade(){
        try
        {
            Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "Base toolbar activity onResume");

            EventBus.getDefault().register(this);
        }catch(Exception e){

        }
    }

    /**
     * setUpdateVersionListener sends the name() of one constant as a query value to the
     * version-check service.
     */
    public enum Domain {
        gorilla,
        thirdeye,
        vexxar,
        trackon,
        mapon,
        mapanything,
        spireon
    }
    /**
     * Gets the Firebase token first. It then sends a DeviceInfo with platform, OS release, token,
     * a fixed version string, event type and push id to the activity-log service. If the token
     * lookup fails, nothing is sent, and the sync result is only logged.
     */
    protected void syncActivityLog(final Context context , final String activtyEventType, final String pushNotificationId) {


        MessagingService.getFirebaseInstanceId(new MessagingService.FirebaseTokenIdCallback() {
            @Override
            public void onSuccess(String firebaseId, String appVersion) {

                DeviceInfo deviceInfo = new DeviceInfo(
                        "ANDROID",
                        Build.VERSION.RELEASE,
                        firebaseId,
                        "2.8.0",
                        activtyEventType,
                        pushNotificationId);

                NetworkProvider.getProvider().enqueueCall(
                        NetworkProvider.getProvider().getActivityLogService().syncActivityLog(deviceInfo),
                        new ApiCallback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d("LOGIN", "ACTIVITY LOG SYNC SUCCESS");

                            }

                            @Override
                            public void onFailure(ApiError error) {
                                Log.d("LOGIN", "ACTIVITY LOG SYNC FAILED");
                            }
                        });

            }

        @Override
        public void onFailure() {

        }

        });

    }


    /**
     * Every branch ends by removing the event from EventBus's sticky store, so a later sticky
     * subscriber does not receive it again. Type 3 refreshes subscriptions and type 6 syncs
     * pending logs. Type 4 syncs pending logs and fetches reassigned logs, and type 9 does both
     * plus a subscription refresh. Type 15 syncs connectivity logs, and any other type is only
     * removed.
     */
    @Subscribe
    public void onEventTriggered(MessageEvent event) {
        Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "Push Event: "+event.getType());

        switch (event.getType()) {
            case 3: {
                checkForSubscriptionUpdates(this);
                EventBus.getDefault().removeStickyEvent(event);
                break;
            }
            case 4: {
                checkForPendingLogs();
                fetchReassignedLogs();
                EventBus.getDefault().removeStickyEvent(event);
                break;
            }
            case 6: {
                checkForPendingLogs();
                EventBus.getDefault().removeStickyEvent(event);
                break;
            }
            case 9: {
                checkForPendingLogs();
                fetchReassignedLogs();
                checkForSubscriptionUpdates(this);
                EventBus.getDefault().removeStickyEvent(event);
                break;
            }
            case 15: {
                SyncHelper.syncConnectivityLogs(this, true);
                EventBus.getDefault().removeStickyEvent(event);
                break;
            }
            default: {
                EventBus.getDefault().removeStickyEvent(event);
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The isRegistered check avoids EventBus's exception for registering the same subscriber
        // twice, because onStart can run again without the activity being destroyed.
        if(!EventBus.getDefault().isRegistered(this)) {
            Log.i(MessagingService.PUSH_NOTIFICATION_TAG, " onstart toolbaractivity");
            EventBus.getDefault().register(this);
        }

    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * On success, hides progress, serializes the subscriptions with LoginHelper and stores that
     * string. It then reads it back from preferences into RulesHolder, so the in-memory rules
     * match what was stored. A failure is ignored and leaves the saved subscriptions unchanged.
     */
    protected void checkForSubscriptionUpdates(final Context context){
        NetworkProvider.getProvider().enqueueCall(
                NetworkProvider.getProvider().getSubscriptionService().getSubscriptions(),
                new ApiCallback<Subscriptions>() {
                    @Override
                    public void onSuccess(Subscriptions subscriptions) {
                        hideProgress();
                        PreferencesHelper preferencesHelper = new PreferencesHelper(context);

                        String serializedData = LoginHelper.saveSubscribtions(subscriptions);
                        preferencesHelper.setSubscriptions(serializedData);

                        RulesHolder.getInstance().setSubscriptions(preferencesHelper.getSubscriptions());
                    }

                    @Override
                    public void onFailure(ApiError error) {

                    }
                });
    }

    public void fetchReassignedLogs(){

        NetworkProvider.getProvider().getDailyLogService().getReassignedLogs(new ApiCallback<DailyLog[]>() {
            @Override
            public void onSuccess(DailyLog[] logs) {
                // Each non-null log has its id cleared before the array goes to SyncDataUtils with
                // the current user id; null entries are skipped. A SQLException from that sync is
                // only printed.
                for (DailyLog log : logs) {
                    if (log != null) {
                        log.setId(null);
                    }
                }
                try {
                    SyncDataUtils.syncReassignedLogs(RulesHolder.getInstance().getCurrentUserId(), logs, BaseToolbarActivity.this);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(ApiError error) {

            }
        });

    }

    /**
     * Shared observer for checkForPendingLogs where only completion matters. It then posts a
     * sticky MessageEvent of type 8, so subscribers that register later still get it. Items and
     * errors are ignored, so a failed sync posts nothing.
     */
    private Observer<BaseResponse> mOnDoneSyncPending = new Observer<BaseResponse>() {
        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(BaseResponse baseResponse) {
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {

            EventBus.getDefault().postSticky(new MessageEvent(8));
        }

    };

    /**
     * The pending-log task runs on a new thread and reports on the main thread, so the type 8
     * event is posted from the main thread.
     */
    public void checkForPendingLogs(){
        SyncOnlyPendingLogs.createTask(getApplicationContext()).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mOnDoneSyncPending);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "Push Event: UnRegistering push");
        // Pairs with the registrations in onStart and onResume; after this, events no longer reach
        // the destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
