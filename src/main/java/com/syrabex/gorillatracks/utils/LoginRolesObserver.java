/*
 * RxJava observer for a login request that steers a BaseAuthActivity afterwards. Any emitted value
 * logs the user out. An error hides progress and reports the error type to the activity.
 * Completion records the login, sets the time zone from the logged-in user, starts the activity
 * for the desired role and finishes the current one. An IllegalArgumentException during completion
 * instead shows an alert whose button logs out. cleanUpState clears all four references once an
 * outcome is handled, so one instance serves one login.
 */
package com.syrabex.gorillatracks.utils;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatracks.BaseAuthActivity;
import com.syrabex.gorillatracks.services.network.NetworkErrorType;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class LoginRolesObserver implements Observer<String[]> {

    private BaseAuthActivity mActivity;

    private CredentialsHelper mCredentials;
    private User mUser;

    private Role mDesiredRole;

    public LoginRolesObserver(CredentialsHelper credentials, User user, BaseAuthActivity baseActivity, Role desiredRole) {
        mCredentials = credentials;
        mUser = user;
        mActivity = baseActivity;
        mDesiredRole = desiredRole;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(String[] value) {
        // Every emitted array, whatever it holds, calls processLogout(false).
        mActivity.processLogout(false);
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        mActivity.hideProgress();
        NetworkErrorType errorType = NetworkProvider.getErrorType(e);
        // Login data is recorded even on failure, with a null vehicle id when the user has no
        // vehicle.
        NetworkProvider.getProvider().setLoginData(mCredentials.getUserId(),
                mUser.getVehicle() == null ? null : mUser.getVehicle().getId());

        // A null type means NetworkProvider did not recognise the error.
        if (errorType == null) {
            mActivity.onUnknownError(e);
        } else {
            mActivity.onError(errorType);
        }

        // Runs after the activity has been notified, since the calls above need mActivity.
        cleanUpState();
    }

    @Override
    public void onComplete() {
        try {
            NetworkProvider.getProvider().loginEvent(mActivity.getApplicationContext());

            mActivity.hideProgress();
            (new PreferencesHelper(mActivity)).setupTimeZoneFromUser(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull());

            if (mDesiredRole == Role.Mechanic) {
                FirebaseUtils.logEvent("LoginRolesObserver", "Mechanic Role Selected", "selected_mechanic_role");
            }

            RoleActivityHelper.startActivityForRole(mActivity, mDesiredRole);
            // Closes the login screen only after the role activity has been started.
            mActivity.immediateFinish();
            cleanUpState();
        } catch (IllegalArgumentException e) {
            DialogHelper.showAlert(mActivity,
                    mActivity.getString(R.string.fragment_login_fail_dialog_title),
                    mActivity.getString(R.string.fragment_login_alert_session_no_time_zone),
                    mActivity.getString(R.string.fragment_login_alert_session_logout),
                    new Runnable() {
                        @Override
                        public void run() {
                            // Cleanup waits for the button tap because mActivity is still used
                            // here.
                            mActivity.processLogout(true);
                            cleanUpState();
                        }
                    });
        }
    }

    private void cleanUpState() {
        mCredentials = null;
        mUser = null;
        mActivity = null;
        mDesiredRole = null;
    }
}
