/*
 * A login-flow screen with two role buttons, driver and mechanic. Both click handlers do nothing
 * if the fragment is detached, and show a network error alert when the device is offline. When
 * online, a driver tap hands the role to RoleActivityHelper and then replaces this screen with the
 * login screen. A mechanic tap does the same only if the subscriptions held by RulesHolder include
 * the mechanic entry; otherwise it opens an upgrade dialog instead.
 */
package com.syrabex.gorillatracks.loginscreens.selectrole;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatracks.BaseAuthContentFragment;
import com.syrabex.gorillatracks.commonscreens.UpgradeRequiredDialog;
import com.syrabex.gorillatracks.loginscreens.login.LoginFragment;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.SubscriptionStatus;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.FirebaseUtils;
import com.syrabex.gorillatracks.utils.RoleActivityHelper;

public class SelectRoleFragment extends BaseAuthContentFragment {
    /**
     * Driver handler: unlike the mechanic handler below, it needs no subscription, only an
     * attached activity and a network connection.
     */
    private View.OnClickListener mOnDriverRole = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // getActivity() is null once the fragment is detached, so a late click is silently
            // ignored.
            if (getActivity() != null) {
                if (NetworkUtils.isOnline(getActivity())) {
                    // The role goes to RoleActivityHelper first; startFragment then swaps this
                    // screen for the login screen.
                    RoleActivityHelper.startActivityForRole(getActivity(), Role.Driver);
                    startFragment(new LoginFragment());
                } else {
                    DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.network_unavailabel_message));
                }
            }

        }
    };
    private View.OnClickListener mOnMechanicRole = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (getActivity() != null) {
                if (NetworkUtils.isOnline(getActivity())) {
                    // The check matches the enum ordinal, an int, so the subscription collection
                    // holds ordinals; reordering the SubscriptionStatus constants would change
                    // which value grants access.
                    if (RulesHolder.getInstance().getSubscriptions()
                            .contains(SubscriptionStatus.MECHANIC.ordinal())) {
                        RoleActivityHelper.startActivityForRole(getActivity(), Role.Mechanic);
                        startFragment(new LoginFragment());
                        // The analytics event is logged only on the subscribed path, after
                        // navigation has started.
                        FirebaseUtils.logEvent("SelectRoleFragment", "Mechanic Role Selected", "selected_mechanic_role");
                    } else {
                        // not subscribed to the mechanic feature, offer an upgrade
                        final UpgradeRequiredDialog upgradeRequiredDialog = new UpgradeRequiredDialog();
                        // Shown through the child fragment manager, so the dialog belongs to this
                        // fragment.
                        upgradeRequiredDialog.show(getChildFragmentManager(), "SelectRoleFragment");
                    }

                } else {
                    DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.network_unavailabel_message));
                }
            }
        }
    };


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the framework adds the returned view to the
        // container itself.
        View v = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_select_role, container, false);
        v.findViewById(R.id.btn_role_driver).setOnClickListener(mOnDriverRole);
        v.findViewById(R.id.btn_role_mechanic).setOnClickListener(mOnMechanicRole);
        return v;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_select_role_title;
    }

    @Override
    public boolean showToolbar() {
        // This screen is shown without the toolbar.
        return false;
    }
}
