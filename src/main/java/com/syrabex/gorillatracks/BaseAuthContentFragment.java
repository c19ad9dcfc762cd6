/*
 * Back-press and forced-logout handling for content fragments shown to signed-in users. Both paths
 * first log the name of the user being logged out. That name comes from the rules holder or, if it
 * has no current user, from the last user the network provider logged in. Each path then asks a
 * host activity that implements ILogoutFeature to log out.
 */
package com.syrabex.gorillatracks;

import androidx.fragment.app.FragmentActivity;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

public abstract class BaseAuthContentFragment extends ContentFragment {

  /**
   * Returns true, consuming the back press, only when a logout was started; the superclass result
   * is ignored.
   */
  @Override
  public boolean onBackPress(boolean isUserCatch) {
    super.onBackPress(isUserCatch);
    return logMeOut();
  }

  private boolean logMeOut() {
    if(RulesHolder.getInstance().getCurrentUser() != null) {
      ConnectionLog.d("CONNECTION","Logout " + RulesHolder.getInstance().getCurrentUser().getFirstName() + " " + RulesHolder.getInstance().getCurrentUser().getLastName());
    }
    else if (NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull() != null) {
      ConnectionLog.d("CONNECTION",
          "Logout " + NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull()
              .getFirstName() + " " + NetworkProvider.getProvider()
              .getLastSuccsessfulyLoginedUserOrNull().getLastName());
    }
    FragmentActivity activity = getActivity();
    // Logout is requested only when the host implements ILogoutFeature and the credentials report
    // isWasLogin as false. In every other case this returns false and nothing is logged out.
    if (activity != null && activity instanceof ILogoutFeature && !new CredentialsHelper(
            getContext()).isWasLogin()) {
      ((ILogoutFeature) activity).logout(true);
      return true;
    }
    return false;
  }

  /**
   * Same checks as logMeOut, but the host is asked for a forced logout carrying the network user
   * error message.
   */
  protected boolean logOutForcefullyWithMessage() {
    if(RulesHolder.getInstance().getCurrentUser() != null) {
      ConnectionLog.d("CONNECTION","Logout " + RulesHolder.getInstance().getCurrentUser().getFirstName() + " " + RulesHolder.getInstance().getCurrentUser().getLastName());
    }
    else {
      User mLoginedOrSessionUser = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
      if(mLoginedOrSessionUser != null) {
        ConnectionLog.d("CONNECTION",
                "Logout " + mLoginedOrSessionUser
                        .getFirstName() + " " + NetworkProvider.getProvider()
                        .getLastSuccsessfulyLoginedUserOrNull().getLastName());
      }
    }

    FragmentActivity activity = getActivity();
    if (activity != null && activity instanceof ILogoutFeature && !new CredentialsHelper(
            getContext()).isWasLogin()) {
      ((ILogoutFeature) activity).logoutForcefullyWithMessage( getString(R.string.login_network_user_error));
      return true;
    }
    return false;
  }
}
