/*
 * Lets a user request a password reset for a login name and then returns them to the login screen.
 * A click on the reset button checks the typed login, shows progress and sends it, wrapped in an
 * Email, to the recovery service through addSubscription with an RxJava observer built for that
 * request. The observer hides the progress. On success it shows a dialog whose runnable starts
 * LoginFragment; on failure it shows an error dialog chosen by HTTP status. Pressing back also
 * goes to LoginFragment.
 */
package com.syrabex.gorillatracks.loginscreens.forgotpassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.Email;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.loginscreens.login.LoginFragment;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;

import io.reactivex.observers.ResourceObserver;

import retrofit2.HttpException;

public class ForgotPasswordFragment extends ContentFragment {

    private EditText mLogin;

    /**
     * Clicks are ignored once the fragment has no activity, because every branch needs it for
     * dialogs or strings. Login text that fails checkLoginString never reaches the network and
     * only raises the bad-login alert.
     */
    private View.OnClickListener mOnResetPasswordLink = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }

            if (CredentialsHelper.checkLoginString(mLogin.getText().toString())) {
                showProgress(R.string.fragment_forgot_password_progress_reset_title);
                // A new observer is built for each request, because a ResourceObserver accepts
                // only one subscription.
                addSubscription(NetworkProvider.getProvider().getRecoveryService().restorePassword(new Email(mLogin.getText().toString())), getOnResetPasswordObserver());
            } else {
                DialogHelper.showAlert(getActivity(),
                                           getActivity().getString(R.string.fragment_forgot_password_fail_dialog_title),
                                           getActivity().getString(R.string.fragment_login_bad_login_dialog_message));
            }
        }
    };

    /**
     * Builds the observer for one reset request. onComplete does nothing, so all screen updates
     * happen in onNext or onError.
     */
    private ResourceObserver<? super BaseResponse> getOnResetPasswordObserver() {
        return new ResourceObserver<BaseResponse>() {
            @Override
            public void onNext(BaseResponse response) {
                // hideProgress is called before the activity check here, unlike in onError, where
                // the check comes first.
                hideProgress();
                if (getActivity() != null) {
                    DialogHelper.showAlert(getActivity(),
                            getActivity().getString(R.string.fragment_forgot_password_success_dialog_title),
                            getActivity().getString(R.string.fragment_forgot_password_success_dialog_message), new Runnable() {
                        @Override
                        public void run() {
                            // This is passed as the dialog's runnable, so the switch to the login
                            // screen is tied to that dialog rather than made at once.
                            startFragment(new LoginFragment());
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (getActivity() == null) {
                    return;
                }
                hideProgress();
                // Only Retrofit HTTP failures are inspected by status. A 401 gives the
                // reset-failed message and a code of 0 gives the no-server message, and each
                // returns early. Any other status, and any non-HTTP throwable, falls through to a
                // dialog showing throwable.toString().
                if (throwable instanceof HttpException) {
                    HttpException exception = (HttpException) throwable;

                    int errorCode = exception.code();
                    if (errorCode == 401) {
                        DialogHelper.showAlert(getActivity(),
                                getActivity().getString(R.string.fragment_forgot_password_fail_dialog_title),
                                getActivity().getString(R.string.fragment_forgot_password_fail_dialog_message));
                        return;
                    } else if (errorCode == 0) {
                        DialogHelper.showAlert(getActivity(),
                                getActivity().getString(R.string.fragment_forgot_password_fail_dialog_title),
                                getActivity().getString(R.string.fragment_login_fail_dialog_message_no_server));
                        return;
                    }
                }

                DialogHelper.showAlert(getActivity(),
                        getActivity().getString(R.string.fragment_forgot_password_fail_dialog_title),
                        throwable.toString());
            }

            @Override
            public void onComplete() {}
        };
    }


    @Override
    public int getTitle() {
        return R.string.fragment_forgot_password_title;
    }

    @Override
    public boolean showToolbar() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with an inflater taken from the activity instead of the one passed in.
        inflater = LayoutInflater.from(getActivity());
        View result = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        mLogin = (EditText) result.findViewById(R.id.edit_login);

        result.findViewById(R.id.btn_reset).setOnClickListener(mOnResetPasswordLink);

        return result;
    }

    @Override
    public boolean onBackPress(boolean tapBack) {
        // Back always leads to the login screen and returns true after starting it.
        startFragment(new LoginFragment());
        return true;
    }
}
