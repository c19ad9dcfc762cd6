/*
 * Shows a login form and checks the entered credentials against the server before telling the
 * caller whether an edit may go ahead. The login button either reports false at once for an empty
 * field, or sends the email and an MD5 hex digest of the password through NetworkProvider and
 * waits for the reply. A reply with status 1 closes the dialog and reports true. Any other status
 * shows an error alert and keeps the dialog open for another try. The result reaches the caller
 * only through the OnLogin callback, which must be set with setOnLogin before the buttons are
 * used.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.FMUser;
import com.syrabex.gorillatrack.model.network.FMUserResponse;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.DialogHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AOBRDEditPopUpDialog extends DialogFragment {

    private OnLogin mCallback;

    /**
     * Returns the lowercase hex MD5 digest of the string's bytes in the platform default charset,
     * always 32 characters when the algorithm exists. It returns an empty string if the MD5
     * algorithm is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte into 0 to 255, so byte -1 becomes "ff"
                // rather than a sign-extended value.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Single-digit values are padded so each byte takes two characters, for example
                // 0x0A gives "a" and becomes "0a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_aobrd_edit_popup, null, false);
        final EditText userName = view.findViewById(R.id.edit_login);
        final EditText password = view.findViewById(R.id.edit_password);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        final View progress = view.findViewById(R.id.lyt_progress);
        view.findViewById(R.id.btn_login).setOnClickListener((final View v) -> {
            // An empty email or password is not sent to the server; the dialog closes and the
            // caller is told the login failed.
            if (TextUtils.isEmpty(userName.getText()) || TextUtils.isEmpty(password.getText())) {
                dialog.dismiss();
                if (mCallback != null) {
                    mCallback.confirm(false);
                }
                return;
            }
            progress.setVisibility(View.VISIBLE);

            // The request is made only when a callback is set, because its result has nowhere else
            // to go.
            if (mCallback != null) {
                FMUser fmUser = new FMUser();
                fmUser.setEmail(userName.getText().toString());
                fmUser.setPassword(md5(password.getText().toString()));
                NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getLoginService().fmLogin(fmUser), new ApiCallback<FMUserResponse>() {
                    @Override
                    public void onSuccess(FMUserResponse model) {
                        Log.d("Success", "success: " + model);
                        progress.setVisibility(View.GONE);
                        // Only status 1 counts as success; any other value leaves the dialog open
                        // so the user can retry.
                        if (model.getStatus() == 1) {
                            dialog.dismiss();
                            if (mCallback != null) {
                                mCallback.confirm(true);
                            }
                        } else DialogHelper.showAlert(getActivity(), getString(R.string.eld_info_state_error), getString(R.string.fragment_login_fail_dialog_message_wron_login));

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        Log.d("Failure", "failure: ");
                        progress.setVisibility(View.GONE);

                    }
                });
            }
        });
        // Cancel reports false, so the caller can tell a cancel apart from a success.
        view.findViewById(R.id.btn_cancel).setOnClickListener((final View v) -> {
            dialog.dismiss();
            if (mCallback != null) {
                mCallback.confirm(false);
            }
        });
        return dialog;
    }

    public void setOnLogin(OnLogin callback) {
        mCallback = callback;
    }

    public interface OnLogin {
        void confirm(boolean success);
    }
}
