/*
 * Checks the role picker when the backend data turn mechanicLogin off. A user with both roles logs
 * in and accepts, and then reaches SelectRoleFragment. Choosing mechanic shows a dialog and starts
 * no activity, and that dialog's login button closes it. Choosing driver then starts
 * DriverActivity.
 */
package com.syrabex.gorillatracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.loginscreens.selectrole.SelectRoleFragment;
import com.syrabex.gorillatracks.testing.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import backend.Backend;

/** Issue: sign-in jobs; the role picker of a user with both roles whose company lacks the mechanic subscription. */
public class SelectRoleWithoutMechanicSubscriptionTest extends AppTest {

    @Override
    protected Backend createBackend(int port) throws IOException {
        // Only the mechanicLogin flag in the default data changes.
        return new Backend(port, Backend.defaultData().replace("\"mechanicLogin\": true", "\"mechanicLogin\": false"));
    }

    @Test
    public void mechanicNeedsAnUpgradeAndDriverOpensDriverActivity() {
        LoginActivity activity = startLoginActivity();
        typeCredentialsAndLogin(activity, "both", "both1");
        // The accept button appears only after the login succeeds, so the test waits for it before
        // clicking.
        waitUntil(() -> activity.findViewById(R.id.btn_accept) != null);
        activity.findViewById(R.id.btn_accept).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof SelectRoleFragment);
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());

        activity.findViewById(R.id.btn_role_mechanic).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        // The mechanic choice only shows the dialog and starts no activity.
        assertNull(app.getNextStartedActivity());
        upgrade.findViewById(R.id.btn_login).performClick();
        assertFalse(upgrade.isShowing());

        activity.findViewById(R.id.btn_role_driver).performClick();
        // The driver choice starts the activity at once, with no wait needed.
        Intent intent = app.getNextStartedActivity();
        assertEquals(DriverActivity.class.getName(), intent.getComponent().getClassName());
    }
}
