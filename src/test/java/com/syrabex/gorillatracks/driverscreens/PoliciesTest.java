/*
 * Drives the driver screens to the policies list, first through the start chain and then from the
 * menu, and checks each action against the requests the backend records. The first test signs the
 * first policy, checks that the second still offers signing, then opens the first one and inspects
 * the view intent inside the chooser the app starts. The second test starts at the dashboard. That
 * path never finishes setup rules and so never draws a signature, which means the first sign tap
 * only opens the signature dialog.
 */
package com.syrabex.gorillatracks.driverscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.app.fleetlocate.R;
import com.simplify.ink.InkView;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesFragment;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesListFragment;
import com.syrabex.gorillatracks.services.FilesHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

/** Issue 5 job 5: the policies of the start chain and of the menu. */
public class PoliciesTest extends DriverFlowTest {

    /**
     * Waits until the list shows two rows, the policies p1 and p2 that the backend serves here, so
     * indexes 0 and 1 below are those rows.
     */
    private ListView policies() {
        ListView list = activity.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() == 2);
        return list;
    }

    @Test
    public void policyIsSignedAndItsPdfOpensThroughTheFileProvider() throws Exception {
        startDriver("driver", "driver1");
        click(R.id.btn_accept);
        finishSetupRules();
        waitFor(PoliciesFragment.class);
        ListView list = policies();
        assertEquals("Dress code", text(list.getChildAt(0), R.id.txt_title));

        list.getChildAt(0).findViewById(R.id.btn_sign).performClick();
        // Waits for both the signPolicy request and the row's signed layout, so the next assertion
        // reads the row after its update.
        waitUntil(() -> backend.received("POST", "document/signPolicy/p1").size() == 1
                && policies().getChildAt(0).findViewById(R.id.lyt_signed).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, policies().getChildAt(1).findViewById(R.id.lyt_sign).getVisibility());

        // The click goes through a chooser, so the ACTION_VIEW intent is read from its
        // EXTRA_INTENT. getNextStartedActivity consumes what it returns, so the lambda keeps the
        // intent it got in the one-slot array.
        policies().getChildAt(0).performClick();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent[] chooser = new Intent[1];
        waitUntil(() -> (chooser[0] = app.getNextStartedActivity()) != null);
        Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.app.fleetlocate.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The uri path must end with the name of the file downloaded into the policies folder, and
        // that file must begin with the PDF signature "%PDF".
        File pdf = FilesHelper.getFileNameInFolder(FilesHelper.getFolderForPolicies(activity, 1L), "p1_true.pdf");
        assertTrue(view.getData().getPath().endsWith("/p1_true.pdf"));
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), "US-ASCII").substring(0, 4));
    }

    @Test
    public void signingFromTheMenuAsksForTheSignatureFirst() {
        startAtDashboard();
        menu(R.id.menu_policy);
        waitFor(PoliciesListFragment.class);
        policies().getChildAt(1).findViewById(R.id.btn_sign).performClick();
        View signature = dialog().getWindow().getDecorView();
        // Opening the dialog alone must not sign the policy.
        assertEquals(0, backend.received("POST", "document/signPolicy/p2").size());

        sign((InkView) signature.findViewById(R.id.view_signature));
        signature.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> backend.received("POST", "signature").size() == 1);
        // With the signature posted, a second tap on the same button signs p2.
        policies().getChildAt(1).findViewById(R.id.btn_sign).performClick();
        waitUntil(() -> backend.received("POST", "document/signPolicy/p2").size() == 1);
    }
}
