/*
 * Entry screen that either sends a returning user straight to the driver or mechanic screen or
 * shows the login form. On creation it restores login data from stored credentials. It picks a
 * role screen from the driving-mode flag and the mechanic subscription. On every path past the
 * brought-to-front check it then asks for five runtime permissions and shows LoginFragment,
 * whatever the user answers. After a successful login, onLoginDone sends a login activity record
 * with the Firebase token, refreshes subscriptions, fetches a chat token and routes by the number
 * of roles the server returned.
 */
package com.syrabex.gorillatracks;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.app.fleetlocate.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jalviren.chat.Utilities.ChatManager;
import com.jalviren.chat.model.ChatToken;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.network.ChatTokenRequest;
import com.syrabex.gorillatrack.model.utils.RolesHelper;
import com.syrabex.gorillatracks.firebase.MessagingService;
import com.syrabex.gorillatracks.loginscreens.login.LoginFragment;
import com.syrabex.gorillatracks.loginscreens.login.OnLogin;
import com.syrabex.gorillatracks.loginscreens.selectrole.SelectRoleFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.SubscriptionStatus;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.GorillaUtil;
import com.syrabex.gorillatracks.utils.NetworkHelper;
import com.syrabex.gorillatracks.utils.RoleActivityHelper;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;

public class LoginActivity extends BaseToolbarActivity implements OnLogin, ILogoutFeature
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //
        // If the activity is only being brought to front, close it again.
        //
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        setup();

        CredentialsHelper credentialsHelper = new CredentialsHelper(this);
        // Only a stored login goes further; without one the flow falls straight through to the
        // permission check.
        if (credentialsHelper.isWasLogin())
        {

            try {
                User currentUser = DatabaseProvider.getInstance().getUserDao().queryForId(credentialsHelper.getUserId());
                // Login data needs a vehicle id, so a user without a vehicle gets no login data
                // and is never sent to the driver screen from here.
                if (null != currentUser && null != currentUser.getVehicle())
                {
                    NetworkProvider.getProvider().setLoginData( credentialsHelper.getUserId(), currentUser.getVehicle().getId());
                    if(credentialsHelper.isDrivingMode())
                    {
                        RoleActivityHelper.startActivityForRole(LoginActivity.this, Role.Driver);
                    }
                }

                // A stored user outside driving mode is handled as a mechanic, which needs the
                // MECHANIC entry in the subscription list; the check looks for that constant's
                // ordinal. Without it the user only sees an upgrade alert and stays on this
                // screen.
                if (null!=currentUser && !credentialsHelper.isDrivingMode())
                {

                    if(RulesHolder.getInstance().getSubscriptions().contains(SubscriptionStatus.MECHANIC.ordinal()))
                    {
                        RoleActivityHelper.startActivityForRole(LoginActivity.this, Role.Mechanic);
                    } else {
                        DialogHelper.showAlert(this,
                                getString(R.string.dialog_upgrade_required_title),
                                getString(R.string.dialog_upgrade_required_message));
                    }



                }
            } catch (SQLException e1) {
                // A database error skips all role forwarding but still reaches the permission
                // check below.
                e1.printStackTrace();
            }
        }

        // Runs on every path that gets past the brought-to-front check, including after a role
        // activity was started above.
        checkPermissions();

    }

    private void checkPermissions()
    {
        // Both outcomes do the same thing, so denying a permission only shows the denied message
        // and never blocks the login form.
        TedPermission.with(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        startFragment(new LoginFragment());
                        resetLoginEventPreference();
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        startFragment(new LoginFragment());
                        resetLoginEventPreference();
                    }
                })
                .setDeniedMessage(getString(R.string.permission_denied_alert))
                .setPermissions(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * Marks the login event as pending each time the login form is shown.
     */
    private void resetLoginEventPreference() {
        new PreferencesHelper(this).setLoginEventPending(true);
    }

    /**
     * Does nothing on this screen, like the menu, transition and toggle hooks below.
     */
    @Override
    public void logoutForcefullyWithMessage(String message)
    {

    }

    @Override
    public void setMenuEnabled(boolean enabled)
    {

    }

    /**
     * The showMessage flag is ignored; logout here always goes through the confirmation dialog in
     * logoutPartial.
     */
    @Override
    public void logout(boolean showMessage)
    {
        logoutPartial();
    }

    @Override
    protected void logoutForTransition()
    {

    }

    @Override
    public void toggleMenu()
    {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A role picker is replaced by a fresh instance so that it is rebuilt for the new
        // configuration; any other fragment is kept as it is.
        if(getCurrentFragment() instanceof SelectRoleFragment)
        {
            startFragment(new SelectRoleFragment());
        }

    }

    @Override
    public void onLoginDone(String[] rolesFromServer)
    {
        Log.i(MessagingService.PUSH_NOTIFICATION_TAG, "on Login done");
        // Fetches the Firebase token asynchronously. The login activity record is sent only when a
        // token arrives, and a failure is only logged. The steps below do not wait for it.
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        String token = task.getResult().getToken();
                        syncActivityLog(GorillaApplication.getmInstance().getApplicationContext(), ActivityType.TYPE_LOGIN.getValue(), token);
                        return;
                    }
                    Log.w("FirebaseInstanceId", "getInstanceId failed", task.getException());
                }
            });

        checkForSubscriptionUpdates(this);
        fetchChatToken();

        // Example: two parsed roles show the role picker, exactly one role opens that role's
        // screen directly, and none leaves the user on the current screen.
        EnumSet<Role> rolesArray = RolesHelper.rolesFromStringArray(rolesFromServer);
        if (rolesArray.size()>1)
            startFragment(new SelectRoleFragment());
        else if (rolesArray.size()>0)
            RoleActivityHelper.startActivityForRole(this, rolesArray.iterator().next());
    }

    /**
     *  Asks for confirmation and logs out when the network is available
     */
    public void logoutPartial()
    {
        final LoginActivity activity = this;
        DialogHelper.showAlert(this,
                getString(R.string.fragment_content_log_out_dialog_title),
                getString(R.string.fragment_content_alert_session_log_out_title),
                getString(R.string.fragment_content_alert_session_ok_button),
                getString(R.string.fragment_content_alert_session_cancel_button),
                new Runnable() {
                    @Override
                    public void run()
                    {
                        // When offline, the session is kept and the user is told that logout needs
                        // a network; that alert's callback does nothing.
                        if(NetworkHelper.isNetworkAvailable(getApplicationContext())) {
                            NetworkProvider.getProvider().logout(getApplicationContext());
                            startFragment(new LoginFragment());
                        } else {
                            DialogHelper.showAlert(activity,
                                    getString(R.string.dialog_title_network_is_unavailable),
                                    getString(R.string.dialog_message_offline_logout),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                        }
                    }
                });
    }

    @Override
    protected void updateApp() {
        GorillaUtil.redirectToPlayStore(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Uses the unauthenticated variant; the override below skips it entirely when a login is
        // stored.
        setUpdateVersionListener(false);
    }

    @Override
    protected void setUpdateVersionListener(boolean isAuthenticated)
    {
        CredentialsHelper credentialsHelper = new CredentialsHelper(this);
        // With a stored login the version listener is not set up here, whatever the value of
        // isAuthenticated.
        if (!credentialsHelper.isWasLogin()) {
            super.setUpdateVersionListener(isAuthenticated);
        }
    }

    private void fetchChatToken()
    {
        // Requests a chat access token for the "Android" platform. On success ChatManager keeps
        // it; on failure the request is only logged and not retried.
        ChatTokenRequest request = new ChatTokenRequest("Android");
        NetworkProvider.getProvider().enqueueCall(
                NetworkProvider.getProvider().getChatService().getAccessToken(request),
                new ApiCallback<ChatToken>() {
                    @Override
                    public void onSuccess(ChatToken response) {
                        Log.i("Chat", "Access Token received");
                        ChatManager.getInstance().setChatToken(response);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        Log.i("Chat", "Failed to retrieve access token");
                    }
                });
    }
}
