/*
 * A terms screen with accept, decline and send buttons. Accept stores acceptance in
 * PreferencesHelper and moves to the login screen. If the host activity implements OnLogin and a
 * last successful login is known, it also passes that user's roles to the host. Decline asks for
 * confirmation with a message built from the ELD preferences, then logs out and returns to login.
 * Send shares the full terms text as plain text through any app that accepts it.
 */
package com.syrabex.gorillatracks.loginscreens.terms;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.BaseAuthContentFragment;
import com.syrabex.gorillatracks.loginscreens.login.LoginFragment;
import com.syrabex.gorillatracks.loginscreens.login.OnLogin;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;

public class TermsFragment extends BaseAuthContentFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_terms, container, false);
        v.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The activity and the last logged-in user are captured before startFragment
                // replaces this screen.
                final FragmentActivity activity = getActivity();
                final User user = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
                // The switch to the login screen happens even when the fragment is already
                // detached; only the steps below depend on the attachment check.
                startFragment(new LoginFragment());
                if (getActivity() != null) {
                    PreferencesHelper preferencesHelper = new PreferencesHelper(activity);
                    preferencesHelper.setAccepted();
                    // The callback is skipped when the host does not implement OnLogin or when no
                    // successful login is recorded (user is null).
                    if (activity instanceof OnLogin && user != null) {
                        ((OnLogin) activity).onLoginDone(user.getRoles());
                    }
                }
            }
        });

        v.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
                // The message has three cases. With ELD use off, only the logout text is shown.
                // With ELD use on and not exempt, the "required" text is prefixed. With ELD use on
                // and exempt, the "not required" text is prefixed. Each prefix is joined to the
                // logout text with ". ".
                String ell_message = preferencesHelper.getUseEld() ?
                        (!preferencesHelper.isExemptFromEld() ? getString(R.string.settings_required_use_eld) + ". " +
                                getString(R.string.activity_driving_confir_logout_dialog_message)
                                : getString(R.string.settings_not_required_use_eld) + ". " +
                                getString(R.string.activity_driving_confir_logout_dialog_message))
                        : getString(R.string.activity_driving_confir_logout_dialog_message);
                DialogHelper.askConfirm(getActivity(),
                        getString(R.string.activity_driving_confir_logout_dialog_title),
                        ell_message,
                        getString(R.string.activity_driving_confir_logout_dialog_ok_btn),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The logout and the return to the login screen run only if the
                                // user confirms the dialog.
                                NetworkProvider.getProvider().logout(getActivity());
                                startFragment(new LoginFragment());

                            }
                        });
            }
        });

        v.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND with type text/plain lets the user pick any app that accepts shared
                // text; the extra carries the full terms string.
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.fragment_terms_full));
                // resolveActivity returns null when no installed app can handle the intent; in
                // that case the tap does nothing.
                if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    getActivity().startActivity(sendIntent);
                }
            }
        });
        return v;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_terms_title;
    }
}
