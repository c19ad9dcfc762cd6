/*
 * Checks the forced update on the login screen. The test backend reports version 49 in place of
 * 48, so the login screen asks for the version once and shows a dialog, and the dialog's update
 * button opens the rate URL through a view intent.
 */
package com.syrabex.gorillatracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.testing.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import backend.Backend;

/** Issue: sign-in jobs; the version check on the login screen when the server has a newer version. */
public class ForceUpdateTest extends AppTest {

    @Override
    protected Backend createBackend(int port) throws IOException {
        // Only the version number in the default backend data changes, so everything else behaves
        // as in the other tests.
        return new Backend(port, Backend.defaultData().replace("\"versionNumber\": \"48\"", "\"versionNumber\": \"49\""));
    }

    @Test
    public void newerServerVersionForcesTheUpdate() {
        LoginActivity activity = startLoginActivity();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Exactly one version request, made by the login screen on its own.
        assertEquals(1, backend.received("GET", "version").size());
        dialog.findViewById(R.id.update_button).performClick();
        Intent store = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.rate_url), store.getDataString());
    }
}
