/*
 * Runs the sign-in screen and the chain of calls that follows a successful sign-in. The login
 * button first asks for phone-state and fine-location permissions. Once they are granted,
 * checkLoginToken reports to mAuthTokenCallback: status 208 asks whether to go on with a login
 * already in use, and 201 stores the token and subscribes createLoginAction's observer to login().
 * That observer checks the returned roles, fetches cycle rules and then subscriptions, and finally
 * hands the roles to the hosting activity through OnLogin or opens TermsFragment. The last alert
 * time is fetched alongside. A text watcher keeps the login button disabled while either field is
 * blank.
 */
package com.syrabex.gorillatracks.loginscreens.login;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.app.fleetlocate.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.syrabex.gorillatrack.model.network.AuthToken;
import com.syrabex.gorillatrack.model.network.CheckLoadLastAlertInfo;
import com.syrabex.gorillatrack.model.network.CycleRuleResponse;
import com.syrabex.gorillatrack.model.network.Subscriptions;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.helpers.ApplicationHelper;
import com.syrabex.gorillatracks.helpers.LoginHelper;
import com.syrabex.gorillatracks.loginscreens.forgotpassword.ForgotPasswordFragment;
import com.syrabex.gorillatracks.loginscreens.terms.TermsFragment;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.ApiResponseCallback;
import com.syrabex.gorillatracks.services.network.NetworkErrorType;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.KeyboardHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.observers.ResourceObserver;

import java.net.HttpURLConnection;
import java.util.List;

import retrofit2.Response;

public class LoginFragment extends ContentFragment {

    /**
     * Status 208, which the token callback treats as the login already being in use and answers
     * with a confirmation dialog.
     */
    public static final int HTTP_STATUS_ALREADY_REPORTED = 208;
    private EditText mLogin;
    private EditText mPassword;
    private TextView mBtnLogin;
    /**
     * Observer for the login() call; it is assigned only in processSuccessfulLogin.
     */
    private ResourceObserver<? super String[]> mOnLoginAction;

    /**
     * Handles the token check started from checkPermissions or from the confirmation in
     * processLoginIsUsed. Only 208 and 201 lead anywhere; any other success code falls through the
     * switch with no action.
     */
    public ApiResponseCallback<AuthToken> mAuthTokenCallback = new ApiResponseCallback<AuthToken>() {
        @Override
        public void onSuccess(Response<AuthToken> response) {
            if (getActivity() == null || response == null) {
                return;
            }
            switch (response.code()) {
                case HTTP_STATUS_ALREADY_REPORTED:
                    processLoginIsUsed();
                    break;
                case HttpURLConnection.HTTP_CREATED:
                    // A suspended company gets a dialog whose runnable logs out, sets the
                    // provider's token to null and restarts LoginFragment. The token from this
                    // response is never stored on this path.
                    if (response.body().mIsSuspended) {
                        DialogHelper.showAlert(getActivity(), "", getString(R.string.fragment_login_fail_dialog_company_suspended), getString(R.string.btn_ok), new Runnable() {
                            @Override
                            public void run() {
                                NetworkProvider.getProvider().logout(getContext());
                                NetworkProvider.getProvider().setAuthToken(null);
                                startFragment(new LoginFragment());
                            }
                        });
                    } else {
                        processSuccessfulLogin(response.body());
                    }
                    break;
            }
        }

        @Override
        public void onFailure(ApiError e) {
            if (getActivity() == null) {
                return;
            }
            hideProgress();

            if (e.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                DialogHelper.showAlert(getActivity(),
                                       getActivity().getString(R.string.fragment_login_fail_dialog_title),
                                       getActivity().getString(R.string.fragment_login_fail_dialog_message_wron_login));
            } else if (e.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                DialogHelper.showAppMovedAlert(getActivity());
            } else if (e.getResponseCode() == HttpURLConnection.HTTP_GONE) {
                DialogHelper.showAlert(getActivity(),
                        getActivity().getString(R.string.fragment_login_fail_dialog_title),
                        getActivity().getString(R.string.fragment_login_fail_dialog_account_deactivated));
            } else if (e.getResponseCode() == 0) {
                // A response code of 0 is split by connectivity. When online, a toast is shown
                // plus a dialog that appends "0 : " and the error's localized message to the
                // server-error text. When offline, the no-connectivity message is shown.
                if (NetworkUtils.isOnline(getActivity())) {
                    String message = e.getResponseCode() + " : " + e.getLocalizedMessage ();
                    Toast.makeText(getActivity(), getString(R.string.activity_driving_error_dialog_no_server_message),
                            Toast.LENGTH_LONG).show();
                    DialogHelper.showAlert(getActivity(),
                            getActivity().getString(R.string.fragment_login_fail_dialog_title),
                            "\n" + getActivity().getString(R.string.activity_driving_error_dialog_server_error) + message);
                } else {
                    DialogHelper.showAlert(getActivity(),
                            getActivity().getString(R.string.fragment_login_fail_dialog_title),
                            getActivity().getString(R.string.fragment_login_fail_dialog_message_no_connectivity));
                }
            } else {
                handleError (e);
            }
        }
    };

    /**
     * Builds the observer for login(), which delivers the user's roles as a string array.
     */
    private ResourceObserver <? super String[]> createLoginAction() {
        return new ResourceObserver<String[]>() {
            @Override
            public void onError(Throwable throwable) {
                if (getActivity() == null) {
                    return;
                }
                hideProgress();
                // Clearing the password fires mCredetialsTextWatcher, which disables the login
                // button until a new password is typed.
                mPassword.setText ("");
                // The checks run in order, so an ApiError whose type is SERVER_ERROR shows the
                // not-responding message before its code is compared with 301. Remaining ApiErrors
                // whose type is BAD_REQUEST_ERROR or BAD_GATEWAY get the bad-request message.
                // Everything else, including every throwable that is not an ApiError, shows
                // throwable.toString().
                if (throwable instanceof ApiError) {
                    ApiError error = (ApiError)throwable;
                    if (error.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        DialogHelper.showAlert(getActivity(),
                                getActivity().getString(R.string.fragment_login_fail_dialog_title),
                                getActivity().getString(R.string.fragment_login_fail_dialog_message_wron_login));
                   } else if (NetworkProvider.getErrorType(throwable) == NetworkErrorType.SERVER_ERROR) {
                        DialogHelper.showAlert(getActivity(),
                                getActivity().getString(R.string.fragment_login_fail_dialog_title),
                                getActivity().getString(R.string.fragment_login_fail_server_is_not_responding));
                    } else if (error.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                        DialogHelper.showAppMovedAlert(getActivity());
                    } else if (NetworkProvider.getErrorType(throwable) == NetworkErrorType.BAD_REQUEST_ERROR ||
                               NetworkProvider.getErrorType(throwable) == NetworkErrorType.BAD_GATEWAY) {
                        DialogHelper.showAlert (getActivity(), getActivity().getString(R.string.fragment_login_fail_dialog_title),
                                getActivity().getString (R.string.fragment_login_fail_bad_request));
                    } else {
                        DialogHelper.showAlert(getActivity(),
                                getActivity().getString(R.string.fragment_login_fail_dialog_title),
                                throwable.toString());
                    }
                } else {
                    DialogHelper.showAlert(getActivity(),
                            getActivity().getString(R.string.fragment_login_fail_dialog_title),
                            throwable.toString());
                }
            }

            @Override
            public void onNext(String[] roles) {
                if (getActivity() == null) {
                    return;
                }

                // As in onError, clearing this field disables the login button through the text
                // watcher.
                mPassword.setText ("");
                // Counts roles equal to DRIVER or MECHANIC, ignoring case. For example, ["admin",
                // "driver"] gives 1 and proceeds, while ["admin"] gives 0 and leads to the logout
                // dialog.
                int validRolesCount = 0;

                for (String role : roles) {
                    if (role.equalsIgnoreCase("DRIVER") || role.equalsIgnoreCase("MECHANIC")) {
                        validRolesCount++;
                    }
                }

                if(validRolesCount > 0) {
                    FragmentActivity fragmentActivity = getActivity();
                    // If the activity does not implement OnLogin, nothing further is called,
                    // hideProgress included.
                    if (fragmentActivity instanceof OnLogin) {
                        CredentialsHelper helper = new CredentialsHelper (fragmentActivity);
                        helper.saveNewCredentials(mLogin.getText().toString(),
                                mPassword.getText().toString());

                        final Context context = getActivity();

                        // Cycle rules and the last alert time are requested side by side. The
                        // subscriptions call is chained from the cycle-rules callbacks, so it is
                        // made only after those rules have been stored or replaced by the
                        // fallback.
                        callCycleRulesApi(context, roles);
                        syncCheckLoadLastAlertTime(context);
                    }
                } else {
                    hideProgress();
                    // A user with neither role gets a dialog whose runnable logs out, clears the
                    // token and reopens LoginFragment.
                    DialogHelper.showAlert(getActivity(), "", getString(R.string.fragment_login_fail_dialog_driver_mechanic), getString(R.string.btn_ok), new Runnable() {
                        @Override
                        public void run() {
                            NetworkProvider.getProvider().logout(getContext());
                            NetworkProvider.getProvider().setAuthToken(null);
                            startFragment(new LoginFragment());
                        }
                    });
                }
            }

            // If the login() source completes, onComplete runs after onNext under the observer
            // contract, including after the no-valid-role branch. An IllegalArgumentException from
            // the user lookup, the log line or doAfterLogin is turned into the dialog from
            // showExitToLogoutDialog.
            @Override
            public void onComplete() {
                try {
                    User user = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
                    if (user != null) {
                        ConnectionLog.d("CONNECTION", "Login " + user.getFirstName() + " " + user.getLastName());
                    }
                    LoginHelper.doAfterLogin(getActivity());
                } catch (IllegalArgumentException e) {
                    showExitToLogoutDialog();
                }
            }
        };
    }

    /**
     * Fetches the cycle rules assigned to the user and stores them through saveCycleRules. Either
     * outcome goes on to callSubscriptionsApi while the fragment is attached. A failure first
     * falls back to setAllCycleRulesForUser, the same fallback saveCycleRules uses for an empty
     * list. Once getContext() returns null, the chain stops here.
     */
    private void callCycleRulesApi(final Context context, final String[] roles) {
        NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getUserService().getCycleRulesForUser(), new ApiCallback<CycleRuleResponse>() {
            @Override
            public void onSuccess(CycleRuleResponse cycleRuleResponse) {
                if (getContext() != null) {
                    saveCycleRules(cycleRuleResponse);
                    callSubscriptionsApi (context, roles);
                } else {
                    //the fragment is already detached so we don't need to proceed
                }
            }

            @Override
            public void onFailure(ApiError apiError) {
                Log.e("Error_GetCycleRule", "Error when getting cycle rules from server.");
                Log.e("Error_GetCycleRule", apiError.getLocalizedMessage());
                if (getContext() != null) {
                    PreferencesHelper preferencesHelper = new PreferencesHelper(getContext());
                    preferencesHelper.setAllCycleRulesForUser();
                    callSubscriptionsApi (context, roles);
                } else {
                    //the fragment is already detached so we don't need to proceed
                }
            }
        });
    }

    /**
     * Fetches subscriptions, the last step before leaving the login screen. Unlike the cycle-rules
     * callbacks, onSuccess has no detachment check; it works with the context captured in onNext.
     */
    private void callSubscriptionsApi(final Context context, final String[] roles) {
        NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getSubscriptionService().getSubscriptions(), new ApiCallback<Subscriptions>() {
            @Override
            public void onSuccess(Subscriptions subscriptions) {
                hideProgress();
                PreferencesHelper preferencesHelper = new PreferencesHelper(context);
                preferencesHelper.setSubscriptions(LoginHelper.saveSubscribtions(subscriptions));
                // The holder is filled from what was just stored in preferences, so both hold the
                // form produced by LoginHelper.saveSubscribtions.
                RulesHolder.getInstance().setSubscriptions(preferencesHelper.getSubscriptions());

                // A second PreferencesHelper over the same context is used to read whether the
                // terms were accepted.
                PreferencesHelper propertiesHelper = new PreferencesHelper(context);

                if (propertiesHelper.isAccepted()) {
                    // The cast relies on the instanceof OnLogin check in onNext, because this
                    // context is that same activity.
                    OnLogin loginCallback = (OnLogin) context;
                    loginCallback.onLoginDone(roles);
                } else {
                    // Users who have not accepted the terms see TermsFragment, and onLoginDone is
                    // not called on this path.
                    startFragment(new TermsFragment());
                }
            }

            @Override
            public void onFailure(ApiError apiError) {
                // A detached fragment skips the error handling; otherwise the progress is hidden
                // and the error goes to handleError.
                if (getActivity() == null) {
                    return;
                }
                hideProgress();
                handleError(apiError);
            }
        });
    }

    /**
     * Copies each part of the response into preferences: assigned rules, exceptions, vehicle
     * types, and the default rule and vehicle type.
     */
    private void saveCycleRules(CycleRuleResponse cycleRuleResponse) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(getContext());
        preferencesHelper.setAvailableCycleRules(cycleRuleResponse.getAssignedCycleRules());
        preferencesHelper.setAvailableExceptions(cycleRuleResponse.getAssignedCycleExceptions());
        preferencesHelper.setAvailableVehicleTypes(cycleRuleResponse.getAssignedVehicleTypes());
        preferencesHelper.setDefaultCycleRule(cycleRuleResponse.getDefaultCyclceRule());
        preferencesHelper.setDefaultVehicleType(cycleRuleResponse.getDefaultVehicleType());
        // A null or empty list of assigned rules falls back to setAllCycleRulesForUser, after that
        // null or empty value has already been written above.
        if (cycleRuleResponse.getAssignedCycleRules() == null || cycleRuleResponse.getAssignedCycleRules().isEmpty()) {
            preferencesHelper.setAllCycleRulesForUser();
        }
    }

    /**
     * Runs alongside the cycle-rules chain and stores the server's last alert time. On failure
     * this method writes nothing.
     */
    private void syncCheckLoadLastAlertTime(final Context context) {
        NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getCheckLoadLastAlertInfoService().getCheckLoadLastAlertTime(), new ApiCallback<CheckLoadLastAlertInfo>() {
            @Override
            public void onSuccess(CheckLoadLastAlertInfo checkLoadLastAlertInfo) {
                // hideProgress may be called from both this callback and the subscriptions
                // callback, in whichever order they finish.
                hideProgress();
                new PreferencesHelper(context).setLastCheckLoadTime(checkLoadLastAlertInfo.getLastAlertTime());
            }

            @Override
            public void onFailure(ApiError apiError) {
            }
        });
    }

    /**
     * Revalidates the fields after every edit; the other two callbacks are empty.
     */
    private TextWatcher mCredetialsTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            validateCredentials();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity's inflater rather than the one passed in.
        inflater = LayoutInflater.from(getActivity());
        View result = inflater.inflate(R.layout.fragment_login, container, false);

        mLogin = (EditText) result.findViewById(R.id.edit_login);
        mPassword = (EditText) result.findViewById(R.id.edit_password);

        CredentialsHelper helper = new CredentialsHelper(getActivity());
        // The login field is prefilled from the stored credentials; the password field is not set
        // here.
        String login  = helper.getLogin();

        mLogin.setText(login);

        mBtnLogin = (TextView) result.findViewById(R.id.btn_login);

        result.findViewById(R.id.btn_login).setOnClickListener(mOnLoginClick);
        result.findViewById(R.id.btn_forgot_password).setOnClickListener(mOnForgotPasswordClick);

        ((TextView) result.findViewById(R.id.txt_application_version)).setText("v_" + ApplicationHelper.getApplicationVersion(getActivity()));

        // Adding the watchers ends with an immediate validation, so the button state matches the
        // prefilled login from the start.
        setValidationInEditTexts ();

        return result;
    }

    /**
     * Both fields must hold something other than whitespace for the button to be enabled. For
     * example, login "driver1" with password "   " keeps it disabled and drawn in the
     * half-transparent color.
     */
    private void validateCredentials () {
        if (isEmpty(mLogin) || isEmpty(mPassword)) {
            mBtnLogin.setEnabled(false);
            mBtnLogin.setClickable (false);
            mBtnLogin.setFocusable (false);
            mBtnLogin.setTextColor(getResources().getColor(R.color.main_white_halftrans));
        } else {
            mBtnLogin.setEnabled(true);
            mBtnLogin.setClickable (true);
            mBtnLogin.setFocusable (true);
            mBtnLogin.setTextColor(getResources().getColor(R.color.main_white));
        }
    }

    private boolean isEmpty(EditText etText) {
        // The check is true for empty text and for text made only of whitespace.
        return etText.getText().toString().trim().length() <= 0;
    }

    private void setValidationInEditTexts () {
        mLogin.addTextChangedListener(mCredetialsTextWatcher);
        mPassword.addTextChangedListener(mCredetialsTextWatcher);

        validateCredentials ();
    }

    /**
     * Shown when onComplete catches an IllegalArgumentException. Its runnable logs out, clears the
     * token and reopens LoginFragment.
     */
    private void showExitToLogoutDialog() {
        DialogHelper.showAlert(getActivity(), getString(R.string.fragment_login_fail_dialog_title),
                getString(R.string.fragment_login_alert_session_no_time_zone),
                getString(R.string.fragment_login_alert_session_logout), new Runnable() {
                    @Override
                    public void run() {
                        NetworkProvider.getProvider().logout(getContext());
                        NetworkProvider.getProvider().setAuthToken(null);
                        startFragment(new LoginFragment());
                    }
                });
    }

    /**
     * Handles status 208. The dialog's runnable repeats the token check with the fields' current
     * contents and the flag set to true, and the reply comes back to mAuthTokenCallback.
     */
    private void processLoginIsUsed() {
        if (getActivity() == null) {
            return;
        }
        hideProgress();

        DialogHelper.showAlert(getActivity(), getString(R.string.fragment_login_fail_dialog_title), getString(R.string.fragment_login_alert_session_reuse_title),
                getString(R.string.fragment_login_alert_session_ok_button),
                getString(R.string.fragment_login_alert_session_cancel_button),
                new Runnable() {
                    @Override
                    public void run() {
                        NetworkProvider.getProvider().checkLoginToken(mAuthTokenCallback, true, mLogin.getText().toString(),
                                             mPassword.getText().toString());
                    }
                });
    }

    /**
     * The token is stored through CredentialsHelper and set on the network provider before login()
     * is called. A new observer from createLoginAction is then subscribed.
     */
    private void processSuccessfulLogin(AuthToken authToken) {
        new CredentialsHelper(getActivity()).setAuthToken(authToken);

        NetworkProvider.getProvider().setAuthToken(authToken.mToken);

        mOnLoginAction = createLoginAction();

        addSubscription(NetworkProvider.getProvider().login(), mOnLoginAction);
    }

    /**
     * Requests READ_PHONE_STATE and ACCESS_FINE_LOCATION through TedPermission. Only
     * onPermissionGranted starts the sign-in; onPermissionDenied does nothing beyond the denied
     * message passed to the library.
     */
    private void checkPermissions() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                if (getActivity() == null) {
                    return;
                }
                showProgress(R.string.fragment_login_progress_login_title);
                // Sends the current field contents with the flag false; a repeat from
                // processLoginIsUsed sends true.
                NetworkProvider.getProvider().checkLoginToken(mAuthTokenCallback, false, mLogin.getText().toString(),
                                     mPassword.getText().toString());
                KeyboardHelper.hideKeyboard(getActivity());
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
            }
        };

        TedPermission.with(getContext())
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getString(R.string.permission_denied_alert))
                .setPermissions(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .check();

    }

    private View.OnClickListener mOnLoginClick = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            // A login click only starts the permission check; the token request is made in its
            // grant callback.
            checkPermissions();
        }
    };

    private View.OnClickListener mOnForgotPasswordClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden right after the reset screen is started.
            startFragment(new ForgotPasswordFragment());
            KeyboardHelper.hideKeyboard(getActivity());
        }
    };

    @Override
    public int getTitle() {
        return R.string.fragment_login_title;
    }

    @Override
    public boolean showToolbar() {
        return false;
    }
}
