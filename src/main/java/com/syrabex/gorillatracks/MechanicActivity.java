/*
 * Main screen for the mechanic role: a side menu switches between work order, vehicle,
 * maintenance, history, policy, signature, document and company fragments, and start-up always
 * opens the sync progress fragment. While started, it listens for connectivity, Wi-Fi and
 * force-send broadcasts. On each one it uploads the work orders marked for resend and the unsent
 * documents that belong to the current user. mIsSending stops a second upload from starting while
 * one runs. When an upload completes, the activity broadcasts the force-send action, which its own
 * receiver also listens for, so the next pending batch can start. Logout needs the phone state
 * permission.
 */
package com.syrabex.gorillatracks;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.app.fleetlocate.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.commonscreens.companyinfo.CompanyInfoFragment;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesListFragment;
import com.syrabex.gorillatracks.commonscreens.signature.SignatureFragment;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ConfirmCarFragment;
import com.syrabex.gorillatracks.driverscreens.documents.DocumentsCategoryFragment;
import com.syrabex.gorillatracks.driverscreens.documents.tasks.SendDocumentsTask;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.mechanicscreens.history.HistoryFragment;
import com.syrabex.gorillatracks.mechanicscreens.maintaince.MaintainceFragment;
import com.syrabex.gorillatracks.mechanicscreens.syncprogress.SyncMechanicProgressFragment;
import com.syrabex.gorillatracks.mechanicscreens.vehicles.VehiclesFragment;
import com.syrabex.gorillatracks.mechanicscreens.workorders.WorkOrderNewFragment;
import com.syrabex.gorillatracks.mechanicscreens.workorders.WorkOrderScheduledFragment;
import com.syrabex.gorillatracks.mechanicscreens.workorders.tasks.SyncAllOfflineWorkOrdersTask;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.List;

public class MechanicActivity extends BaseAuthActivity
{

    /**
     * True while a work order or document upload is running. It is set just before subscribing and
     * cleared by the observer on completion or error, or when the device is found offline.
     */
    private boolean mIsSending = false;
    /**
     * Each connectivity change, Wi-Fi state change or force-send broadcast retries the upload.
     * Nothing is sent while the activity is stopped, because the receiver is registered only
     * between onStart and onStop.
     */
    private BroadcastReceiver mNetworkState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendDataInBack(context);
        }
    };
    /**
     * A fresh observer for each upload; emitted items are ignored and only the end of the stream
     * matters.
     */
    private ResourceObserver<Object> getOnSendObserver()
    {
        return new ResourceObserver<Object>() {
            @Override
            public void onNext(@NonNull Object objects)
            {

            }

            @Override
            public void onError(@NonNull Throwable e) {
                // On error the flag is cleared without a broadcast, so the batch is retried only
                // on the next connectivity or force-send event.
                mIsSending = false;
            }

            @Override
            public void onComplete() {
                mIsSending = false;
                // This activity's receiver also listens for this action, so a finished work order
                // batch leads straight into the document batch. The chain stops once a pass finds
                // nothing to send.
                sendBroadcast(new Intent(DriverActivity.ACTION_FORCE_SEND_DATA));
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mechanic);
        setup();

        CredentialsHelper credentialsHelper = new CredentialsHelper(this);
        // The driver menu entry appears only for users who hold both roles.
        findViewById(R.id.menu_driver).setVisibility(credentialsHelper.isDualRoles() ? View.VISIBLE : View.GONE);

        if (credentialsHelper.isWasLogin())
        {
            try {
                User currentUser = DatabaseProvider.getInstance().getUserDao().queryForId(credentialsHelper.getUserId());
                if (null != currentUser)
                {
                    // The vehicle id is passed as null for this role. Both this path and the
                    // fallback below open the same fragment; they differ only in whether login
                    // data is set.
                    NetworkProvider.getProvider().setLoginData( credentialsHelper.getUserId(), null);
                    startFragment(new SyncMechanicProgressFragment());
                    return;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        startFragment(new SyncMechanicProgressFragment());
    }

    @Override
    public void logout(boolean showMessage)
    {
        logoutRole(showMessage);
    }

    @Override
    public void logoutForcefullyWithMessage(String message)
    {
        showErrorAndLogout(message);
    }

    @Override
    public void doBeforeNetworkLogout(boolean showMessage)
    {
        onPreProcessCompleted(showMessage);
    }

    @Override
    public void doAfterNetworkLogout()
    {
        // reset credentials
        CredentialsHelper credentialsHelper = new CredentialsHelper(this.getApplicationContext());
        credentialsHelper.resetApply();
    }

    @Override
    protected void onLeftMenuSelected(int itemId)
    {
        switch (itemId)
        {
            case R.id.menu_my_vehicles:
                startFragment(new VehiclesFragment());
                break;
            case R.id.menu_workorders_new:
                startFragment(new WorkOrderNewFragment());
                break;
            case R.id.menu_workorders_scheduled:
                startFragment(new WorkOrderScheduledFragment());
                break;
            case R.id.menu_maintance:
                startFragment(new MaintainceFragment());
                break;
            case R.id.menu_history:
                startFragment(new HistoryFragment());
                break;
            case R.id.menu_policy:
                startFragment(new PoliciesListFragment());
                break;
            case R.id.menu_signature:
                startFragment(new SignatureFragment());
                break;
            case R.id.menu_documents:
                startFragment(new DocumentsCategoryFragment());
                break;
            case R.id.menu_share:
                shareApp();
                break;
            case R.id.menu_feedback:
                sendFeedback();
                break;
            case R.id.menu_rate:
                rateApp();
                break;
            case R.id.menu_driver:
                processRoleSwitch(Role.Driver);
                break;
            case R.id.menu_log_out:

                // Logout needs the phone state permission; without it the user is asked first, and
                // logout follows only if it is granted.
                if (TedPermission.isGranted(this, Manifest.permission.READ_PHONE_STATE))
                {
                    logout(true);
                }
                else
                {
                    checkPhonePermission();
                }
                break;
            case R.id.menu_company_info:
                startFragment(new CompanyInfoFragment());
                break;

        }
    }

    @Override
    public boolean isUIEnabled()
    {
        return true;
    }

    @Override
    protected boolean canExitImmediate()
    {
        // With no current fragment, exit is not immediate.
        ContentFragment fragment = getCurrentFragment();
        return fragment != null && fragment.canExitImmediate();
    }

    @Override
    protected void confirmExit(Runnable callback)
    {
        ContentFragment fragment = getCurrentFragment();
        // Back is ignored on the driving, sync progress and car confirmation screens; anywhere
        // else it returns to the new work orders list. The callback is never run here.
        if ((fragment instanceof DrivingFragment) || (fragment instanceof SyncProgressFragment) || (fragment instanceof ConfirmCarFragment))
            return;

        startFragment(new WorkOrderNewFragment());
    }

    private void sendDataInBack(Context context) {
        // When offline, the flag is cleared so that the next online broadcast can start a batch,
        // even if an earlier upload never reported back.
        if (NetworkUtils.isOnline(context)) {
            try {
                // Work orders marked for resend that belong to the current mechanic, whose id is
                // held in RulesHolder.
                List<WorkOrder> workOrderList = DatabaseProvider.getInstance().getWorkOrderDao().queryBuilder()
                        .where()
                            .eq("resend", true)
                            .and()
                            .eq("idMechanic", RulesHolder.getInstance().getCurrentUserId())
                        .query();
                if (!mIsSending && (workOrderList != null) && workOrderList.size() > 0) {
                    mIsSending = true;
                    SyncAllOfflineWorkOrdersTask.createTask(workOrderList, getApplicationContext())
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(getOnSendObserver());
                }

                // Unsent documents owned by the current user. If work orders were just started
                // above, mIsSending is already true, so the documents wait for the force-send
                // broadcast that follows the work order upload.
                List<EldDocument> eldDocumentList = DatabaseProvider.getInstance().getEldDocumentDao().queryBuilder()
                        .where()
                            .eq("send", false)
                            .and()
                            .eq("idOwner", RulesHolder.getInstance().getCurrentUserId())
                        .query();
                if (!mIsSending && (eldDocumentList != null) && eldDocumentList.size() > 0){
                    mIsSending = true;
                    SendDocumentsTask
                            .create(eldDocumentList, getApplicationContext())
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(getOnSendObserver());

                }


            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            mIsSending = false;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registered here and removed in onStop, so uploads and network error handling are active
        // only while the activity is started.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(DriverActivity.ACTION_FORCE_SEND_DATA);
        registerReceiver(mNetworkState, filter);
        NetworkProvider.getProvider().registerOnErrorListener(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        NetworkProvider.getProvider().unregisterOnErrorListener(this);
        unregisterReceiver(mNetworkState);
    }

    private void checkPhonePermission()
    {
        TedPermission.with(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // Logout starts only after the permission is granted; a denial leaves the
                        // user signed in.
                        logout(true);
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                    }
                })
                .setDeniedMessage(getString(R.string.permission_denied_alert))
                .setPermissions(Manifest.permission.READ_PHONE_STATE)
                .check();
    }

    @Override
    protected void onResume() {
        Log.d("APP_STATUS", "           +-----------------------+");
        Log.d("APP_STATUS", "<<---------| onResume / Foreground |------------------------------------------------------");
        Log.d("APP_STATUS", "           +-----------------------+");
        ConnectionLog.d("CONNECTION", "onResume called. App brought to foreground");
        super.onResume();
        // Each return to the foreground also checks whether connectivity logs need syncing.
        SyncHelper.checkAndSyncConnectivityLogs(this);
    }

}
