/*
 * Covers the mechanic's start. Signing in as a mechanic syncs the user, the company and four
 * vehicles and shows the policies, with no driver item. Accepting the policies leads to the new
 * work orders. A user with both roles sees the driver item. After a restart with a stored session,
 * the launcher skips login and opens the mechanic screen with its one new order.
 */
package com.syrabex.gorillatracks.mechanicscreens.syncprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatracks.LoginActivity;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesFragment;
import com.syrabex.gorillatracks.mechanicscreens.MechanicTest;
import com.syrabex.gorillatracks.mechanicscreens.workorders.WorkOrderNewFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Job 1: the mechanic's start chain, SyncMechanicProgressFragment → PoliciesFragment → WorkOrderNewFragment. */
public class MechanicStartTest extends MechanicTest {

    @Test
    public void syncStoresTheMechanicAndPoliciesLeadToNewWorkOrders() throws Exception {
        // startMechanic signs in with these credentials. The first screen after sync is the
        // policies.
        MechanicActivity activity = startMechanic("mechanic", "mechanic1");
        assertTrue(activity.getCurrentFragment() instanceof PoliciesFragment);
        // 2 is the mechanic's user id. It is also the owner id used for the vehicles below.
        User mechanic = DatabaseProvider.getInstance().getUserDao().queryForId(2L);
        assertEquals("Mike", mechanic.getFirstName());
        // The company is looked up through the user's company id, so sync must have stored that
        // row as well.
        assertEquals("Stand-in Freight Co", DatabaseProvider.getInstance().getCompanyDao()
                .queryForId(mechanic.getCompany().getId()).getName());
        // Only vehicles whose idOwner is 2 are counted: four of them.
        assertEquals(4, DatabaseProvider.getInstance().getVehicleDao().queryForEq("idOwner", 2L).size());
        // A mechanic-only user has no driver item, in contrast to the next test.
        assertEquals(View.GONE, activity.findViewById(R.id.menu_driver).getVisibility());

        activity.findViewById(R.id.btn_finish).performClick();
        // Finishing the policies asks for a confirmation, and the positive button accepts.
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shown(activity, WorkOrderNewFragment.class));
    }


    @Test
    public void aUserWithBothRolesSeesTheDriverItem() {
        MechanicActivity activity = startMechanic("both", "both1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_driver).getVisibility());
    }

    @Test
    public void aStoredSessionGoesStraightToTheNewWorkOrdersAfterARestart() {
        openMechanic();
        // controller is the activity controller left by openMechanic. Destroying it ends the first
        // activity before the restart.
        controller.pause().stop().destroy();
        // the process starts again: the application restores the session and the launcher opens the role activity
        RuntimeEnvironment.getApplication().onCreate();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity shows no login. It starts MechanicActivity at once, and that intent is
        // used to build the new activity.
        Intent intent = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(MechanicActivity.class.getName(), intent.getComponent().getClassName());
        MechanicActivity activity = Robolectric.buildActivity(MechanicActivity.class, intent).setup().get();
        waitUntil(() -> shown(activity, WorkOrderNewFragment.class) && idle(activity));
        // The one new order comes from the database kept since before the restart.
        assertEquals(1, ((ListView) activity.findViewById(R.id.list_workorders)).getAdapter().getCount());
    }
}
