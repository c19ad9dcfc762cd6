/*
 * Opens the mechanic's screens and clicks each item of the left menu in turn: four items must show
 * their screen, while share, feedback and rate must start an activity with a send action, a mailto
 * address and the rate URL. Log out asks for confirmation, then finishes the activity and posts
 * one logout. For a user with both roles, the driver item must finish MechanicActivity and start
 * DriverActivity.
 */
package com.syrabex.gorillatracks.mechanicscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.commonscreens.companyinfo.CompanyInfoFragment;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesListFragment;
import com.syrabex.gorillatracks.commonscreens.signature.SignatureFragment;
import com.syrabex.gorillatracks.driverscreens.documents.DocumentsCategoryFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Job 13: each item of the mechanic's left menu opens what MechanicActivity.onLeftMenuSelected names. */
public class MechanicMenuTest extends MechanicTest {

    @Test
    public void menuItemsOpenTheirScreensAndLogOutSignsOut() {
        MechanicActivity activity = openMechanic();
        menu(activity, R.id.menu_signature, SignatureFragment.class);
        menu(activity, R.id.menu_company_info, CompanyInfoFragment.class);
        // The company name comes from the company in the backend's data.
        assertEquals("Stand-in Freight Co", ((TextView) activity.findViewById(R.id.txt_company_name)).getText().toString());
        menu(activity, R.id.menu_documents, DocumentsCategoryFragment.class);
        menu(activity, R.id.menu_policy, PoliciesListFragment.class);

        ShadowActivity shadow = Shadows.shadowOf(activity);
        activity.findViewById(R.id.menu_share).performClick();
        // Each click queues one started activity, which is taken here so the next check reads the
        // next one.
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.menu_feedback).performClick();
        assertEquals("mailto:support@fleet.example", shadow.getNextStartedActivity().getDataString());
        activity.findViewById(R.id.menu_rate).performClick();
        assertEquals(activity.getString(R.string.rate_url), shadow.getNextStartedActivity().getDataString());

        activity.findViewById(R.id.menu_log_out).performClick();
        // Log out shows a confirmation dialog first; the positive button confirms it.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(activity::isFinishing);
        assertEquals(1, backend.received("POST", "logout").size());
    }

    @Test
    public void theDriverItemSwitchesAUserWithBothRolesToDriving() {
        MechanicActivity activity = startMechanic("both", "both1");
        activity.findViewById(R.id.btn_finish).performClick();
        // Finish on the policies screen warns first; confirming goes on past it.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.menu_driver).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(DriverActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // At least two login requests over the whole test, not an exact count.
        assertTrue(backend.received("GET", "login").size() >= 2);
    }
}
