/*
 * Drives the sign-in screens end to end under Robolectric against the in-process backend that
 * AppTest holds. The tests cover role screens, session takeover, password recovery, declined
 * terms, logout and restart. Each test starts LoginActivity, either directly or through signIn,
 * and acts on its views. It then polls with waitUntil until the asynchronous work has landed. Only
 * then does it read the request bodies the backend recorded, the stored credentials and
 * preferences, or the next activity the application started. The helpers at the end return null or
 * -1 instead of throwing, so they can sit inside waitUntil conditions that are checked repeatedly.
 */
package com.syrabex.gorillatracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.loginscreens.forgotpassword.ForgotPasswordFragment;
import com.syrabex.gorillatracks.loginscreens.login.LoginFragment;
import com.syrabex.gorillatracks.loginscreens.selectrole.SelectRoleFragment;
import com.syrabex.gorillatracks.mechanicscreens.workorders.WorkOrderNewFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.SubscriptionStatus;
import com.syrabex.gorillatracks.testing.AppTest;
import com.syrabex.gorillatracks.utils.CredentialsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.sql.SQLException;
import java.util.List;

/** Issue: sign-in jobs from the program's start. */
public class SignInTest extends AppTest {

    @Test
    public void driverSignsInAndDriverActivityOpens() {
        // signIn hands back the intent the app started after login, so the component's class name
        // tells which role screen opens.
        Intent intent = signIn("driver", "driver1");
        assertEquals(DriverActivity.class.getName(), intent.getComponent().getClassName());
        // Exactly one login POST shows that a first sign-in needs no second, token-renewing login
        // request.
        assertEquals(1, backend.received("POST", "login").size());
        CredentialsHelper credentials = new CredentialsHelper(app());
        assertEquals("driver", credentials.getLogin());
        assertFalse(credentials.getAuthToken().isEmpty());
        PreferencesHelper prefs = new PreferencesHelper(app());
        assertTrue(prefs.isAccepted());
        // The rules are compared through the list's string form, so order counts: the stored list
        // must be USA_70_8, USA_60_7, TEXAS_70_7 in that sequence.
        assertEquals("[USA_70_8, USA_60_7, TEXAS_70_7]", String.valueOf(prefs.getAvailableCycleRules()));
        // onLoginDone; the activity/sync beside it waits for a Firebase token, which needs Play services
        waitUntil(() -> backend.received("POST", "chat/createToken").size() == 1);
    }

    @Test
    public void mechanicSignsInAndMechanicActivityOpens() {
        Intent intent = signIn("mechanic", "mechanic1");
        assertEquals(MechanicActivity.class.getName(), intent.getComponent().getClassName());
        // Subscriptions are stored as enum ordinals, so the check looks for MECHANIC's ordinal
        // rather than the enum constant.
        assertTrue(new PreferencesHelper(app()).getSubscriptions().contains(SubscriptionStatus.MECHANIC.ordinal()));
    }

    @Test
    public void userWithoutExemptFromEldFlagGetsAllSettingsStored() {
        signIn("codriver", "codriver1"); // users.json gives this user no exemptFromEld
        // LoginHelper.doAfterLogin stores these after the flag
        assertEquals("75202", new PreferencesHelper(app()).getTerminalZipCode());
    }

    @Test
    public void userWithBothRolesPicksMechanic() {
        // A user with both roles passes the terms screen first and then gets the role picker
        // instead of a direct role activity.
        LoginActivity activity = startLoginActivity();
        typeCredentialsAndLogin(activity, "both", "both1");
        // The accept button only exists once the login answer has been handled, so the click waits
        // for the view to appear.
        waitUntil(() -> activity.findViewById(R.id.btn_accept) != null);
        activity.findViewById(R.id.btn_accept).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof SelectRoleFragment);
        activity.findViewById(R.id.btn_role_mechanic).performClick();
        // getNextStartedActivity takes the next intent the shadow application recorded, here the
        // one started by the mechanic button.
        Intent intent = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(MechanicActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheError() {
        LoginActivity activity = startLoginActivity();
        typeCredentialsAndLogin(activity, "driver", "nope");
        // The dialog appears only after the failed login answer arrives, so the test waits for it
        // before reading its message.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.fragment_login_fail_dialog_message_wron_login), message(ShadowDialog.getLatestDialog()));
        // A rejected login leaves the token empty and the login form in place, so nothing of a
        // session is stored.
        assertTrue(new CredentialsHelper(app()).getAuthToken().isEmpty());
        assertTrue(activity.getCurrentFragment() instanceof LoginFragment);
    }

    @Test
    public void blankPasswordKeepsLoginDisabled() {
        // A password of only spaces counts as blank: the login button stays disabled until a real
        // password replaces it.
        LoginActivity activity = startLoginActivity();
        ((EditText) activity.findViewById(R.id.edit_login)).setText("driver");
        ((EditText) activity.findViewById(R.id.edit_password)).setText("   ");
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());
        ((EditText) activity.findViewById(R.id.edit_password)).setText("driver1");
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
    }

    /**
     * Signs the same user in twice to trigger the session-reuse confirmation. Login bodies: index
     * 0 is the first sign-in, index 1 the second attempt with isNeedNewToken false, and index 2
     * the retry sent after the confirm with isNeedNewToken true.
     */
    @Test
    public void sessionInUseIsTakenOverAfterConfirm() {
        typeCredentialsAndLogin(startLoginActivity(), "driver", "driver1");
        waitUntil(() -> !new CredentialsHelper(app()).getAuthToken().isEmpty());
        String firstToken = new CredentialsHelper(app()).getAuthToken();
        LoginActivity second = startLoginActivity();
        typeCredentialsAndLogin(second, "driver", "driver1");
        // The confirm dialog must be both created and showing before its positive button can be
        // pressed.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(second.getString(R.string.fragment_login_alert_session_reuse_title), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> backend.received("POST", "login").size() == 3);
        List<String> bodies = backend.received("POST", "login");
        assertTrue(bodies.get(1).contains("\"isNeedNewToken\":false"));
        assertTrue(bodies.get(2).contains("\"isNeedNewToken\":true"));
        // The retry with a new token replaces the stored token, so the test waits until it differs
        // from the one from the first sign-in.
        waitUntil(() -> !firstToken.equals(new CredentialsHelper(app()).getAuthToken()));
    }

    @Test
    public void forgotPasswordChecksTheEmailAndSendsRecovery() {
        // The recovery screen accepts only an e-mail address: "driver" is refused with a dialog,
        // and a full address sends the recovery request.
        LoginActivity activity = startLoginActivity();
        activity.findViewById(R.id.btn_forgot_password).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof ForgotPasswordFragment);
        EditText login = (EditText) activity.findViewById(R.id.edit_login);
        login.setText("driver");
        activity.findViewById(R.id.btn_reset).performClick();
        // Asserted without waiting, so the e-mail check runs at the click, before any request is
        // sent.
        assertEquals(activity.getString(R.string.fragment_login_bad_login_dialog_message), message(ShadowDialog.getLatestDialog()));
        login.setText("driver@freight.example");
        activity.findViewById(R.id.btn_reset).performClick();
        waitUntil(() -> activity.getString(R.string.fragment_forgot_password_success_dialog_message)
                .equals(message(ShadowDialog.getLatestDialog())));
        // The recovery body carries the address under the key emailJson, exactly as the JSON
        // string shows.
        assertEquals("{\"emailJson\":\"driver@freight.example\"}", backend.received("POST", "recovery").get(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof LoginFragment);
    }

    @Test
    public void forgotPasswordResultArrivesAfterTheScreenWasStoppedAndStartedAgain() {
        // Built through a controller instead of startLoginActivity so the test can pause, stop,
        // start and resume the activity itself.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        waitUntil(() -> activity.findViewById(R.id.btn_forgot_password) != null);
        assertTrue(activity.findViewById(R.id.btn_forgot_password).isShown());
        activity.findViewById(R.id.btn_forgot_password).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof ForgotPasswordFragment);
        ((EditText) activity.findViewById(R.id.edit_login)).setText("driver@freight.example");
        assertTrue(activity.findViewById(R.id.btn_reset).isShown());
        activity.findViewById(R.id.btn_reset).performClick();
        // the user leaves the app while the request runs, and comes back once it has been answered
        controller.pause().stop();
        // The recovery request is answered while the activity is stopped, so its result has to be
        // delivered after start and resume.
        waitUntil(() -> backend.received("POST", "recovery").size() == 1);
        controller.start().resume();
        // The success dialog shows only once the screen is back, which proves the stopped-time
        // answer was not lost.
        waitUntil(() -> activity.getString(R.string.fragment_forgot_password_success_dialog_message)
                .equals(message(ShadowDialog.getLatestDialog())));
    }

    /**
     * Declining the terms and confirming logs out: a logout POST is sent, subscriptions and
     * acceptance are cleared, and no role activity is started.
     */
    @Test
    public void declinedTermsLogOut() {
        LoginActivity activity = startLoginActivity();
        typeCredentialsAndLogin(activity, "driver", "driver1");
        waitUntil(() -> activity.findViewById(R.id.btn_decline) != null);
        activity.findViewById(R.id.btn_decline).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> backend.received("POST", "logout").size() == 1);
        waitUntil(() -> activity.getCurrentFragment() instanceof LoginFragment
                && new PreferencesHelper(app()).getSubscriptions() == null);
        assertFalse(new PreferencesHelper(app()).isAccepted());
        assertNull(Shadows.shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void logOutFromTheMenuWipesDataAndReturnsToLogin() {
        LoginActivity login = startLoginActivity();
        Intent intent = signIn(login, "driver", "driver1");
        DriverActivity driver = Robolectric.buildActivity(DriverActivity.class, intent).setup().get();
        // Waits until the signed-in user is stored, so that the later drop to zero proves the
        // logout wiped it.
        waitUntil(() -> storedUsers() == 1);
        driver.findViewById(R.id.menu_log_out).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> backend.received("POST", "logout").size() == 1 && driver.isFinishing());
        // The logout body marks the event with activityType LOGOUT.
        assertTrue(backend.received("POST", "logout").get(0).contains("\"activityType\":\"LOGOUT\""));
        // storedUsers returns -1 while the tables are recreated, so waiting for exactly 0 skips
        // past that window.
        waitUntil(() -> storedUsers() == 0 && !new PreferencesHelper(app()).isAccepted());
        CredentialsHelper credentials = new CredentialsHelper(app());
        assertFalse(credentials.isWasLogin());
        assertTrue(credentials.getAuthToken().isEmpty());
        // The LoginActivity used for sign-in is still alive and shows the login form again after
        // logout.
        assertTrue(login.getCurrentFragment() instanceof LoginFragment);
    }

    @Test
    public void restartWithStoredLoginOpensTheRoleActivity() {
        Intent intent = signIn("mechanic", "mechanic1");
        MechanicActivity mechanic = Robolectric.buildActivity(MechanicActivity.class, intent).setup().get();
        // Waits for both the finish button and a non-empty list before finishing the mechanic's
        // start screens.
        waitUntil(() -> mechanic.findViewById(R.id.btn_finish) != null
                && ((ListView) mechanic.findViewById(R.id.list)).getCount() > 0);
        mechanic.findViewById(R.id.btn_finish).performClick();
        // the policies are not signed: skip
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // wasLogin becomes true once the start chain is finished, which lets a later start skip
        // the login form.
        waitUntil(() -> new CredentialsHelper(app()).isWasLogin());

        app().onCreate(); // the process starts again: the Application re-creates its singletons
        // After the re-run onCreate, the network provider's token must equal the stored one, so
        // the restarted singletons read it back from storage.
        assertEquals(new CredentialsHelper(app()).getAuthToken(), NetworkProvider.getProvider().getAuthToken());
        // With a stored login, starting the launcher screen directly starts the role activity,
        // with no typing of credentials.
        startLoginActivity();
        Intent restored = Shadows.shadowOf(app()).getNextStartedActivity();
        assertEquals(MechanicActivity.class.getName(), restored.getComponent().getClassName());
        MechanicActivity again = Robolectric.buildActivity(MechanicActivity.class, restored).setup().get();
        waitUntil(() -> again.getCurrentFragment() instanceof WorkOrderNewFragment);
    }

    /**
     * The Application Robolectric created from the manifest, the one every helper in these tests
     * reads from.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Counts the rows of the user table through the DAO from DatabaseProvider.
     */
    private static long storedUsers() {
        try {
            return DatabaseProvider.getInstance().getUserDao().countOf();
        } catch (SQLException e) {
            // -1 never matches the counts the tests wait for, so a failed read keeps waitUntil
            // polling instead of ending the test.
            return -1; // the tables are being dropped and created again
        }
    }

    /**
     * Reads the dialog's standard message TextView. It returns null for a null dialog or a missing
     * view, so expected.equals(message(...)) stays false while no dialog is up.
     */
    private static String message(Dialog dialog) {
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }
}
