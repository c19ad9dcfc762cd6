/*
 * Drives the maintenance inspection wizard for one vehicle. startInspection opens the maintenance
 * list, picks the first vehicle, enters the odometer and moves to the last page. One test finishes
 * with next and checks both the POSTed inspection and the stored row, which is signed. The other
 * test backs out, confirms the dialog and leaves an unsigned inspection, then signs and sends it
 * from the list. maintenance reopens the list each time and requires exactly one inspection in it.
 */
package com.syrabex.gorillatracks.mechanicscreens.maintaince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.app.fleetlocate.R;
import com.google.gson.JsonObject;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionType;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsEditFragment;
import com.syrabex.gorillatracks.mechanicscreens.MechanicTest;
import com.syrabex.gorillatracks.mechanicscreens.workorders.WorkOrderNewFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.testing.ShadowFusedLocationProviderClient;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 11: a maintenance inspection of one of the mechanic's vehicles, through the inspection wizard to POST inspection. */
@Config(shadows = ShadowFusedLocationProviderClient.class)
public class MaintenanceTest extends MechanicTest {

    @Test
    public void theWizardSignsAndSendsTheInspection() throws Exception {
        // The empty lambda keeps the backend data as it is.
        useDataWithSignature(data -> { });
        MechanicActivity activity = openMechanic();
        startInspection(activity);
        // The yes answer is what reaches the server as the string "true" in parameters.acceptable.
        activity.findViewById(R.id.radio_param_acceptable_yes).performClick();
        activity.findViewById(R.id.btn_next).performClick();
        // Next on the last page ends the wizard. The idle check makes sure the POST has been
        // handled before its body is read.
        waitUntil(() -> shown(activity, WorkOrderNewFragment.class) && idle(activity));

        // Index 0 is the first POST to inspection. The fields sit under the "inspection" key of
        // the body.
        JsonObject sent = posted("inspection", 0).getAsJsonObject("inspection");
        assertEquals("ADHOC", sent.get("type").getAsString());
        // Vehicle 10 is the first row picked in startInspection.
        assertEquals(10, sent.get("idVehicle").getAsLong());
        assertEquals("true", sent.getAsJsonObject("parameters").get("acceptable").getAsString());
        Inspection row = maintenance(activity);
        assertTrue(row.isSigned());
        assertEquals(InspectionType.ADHOC, row.getType());
    }

    @Test
    public void anInspectionLeftUnsentIsListedAndSentFromTheList() throws Exception {
        useDataWithSignature(data -> { });
        MechanicActivity activity = openMechanic();
        startInspection(activity);
        activity.findViewById(R.id.radio_param_acceptable_yes).performClick();
        // Each back press goes one page back, until the header of the first page is visible. A
        // wait with an always-true condition comes between the steps, before the visibility is
        // checked again.
        while (activity.findViewById(R.id.lyt_header_params).getVisibility() != View.VISIBLE) {
            activity.onBackPressed();
            waitUntil(() -> true);
        }
        // One more back press on the first page asks whether to leave. The positive button
        // confirms it, so the inspection is kept but not signed.
        activity.onBackPressed();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shown(activity, WorkOrderNewFragment.class) && idle(activity));

        // The row is unsigned because the wizard was left before its last next.
        assertFalse(maintenance(activity).isSigned());
        // maintenance has just opened the list screen, so this is the list's own sign and send
        // button.
        activity.findViewById(R.id.btn_sign_and_send).performClick();
        // Exactly one POST is expected, because leaving the wizard sent nothing.
        waitUntil(() -> backend.received("POST", "inspection").size() == 1 && idle(activity));
        assertTrue(maintenance(activity).isSigned());
    }

    /** Maintenance → add → the first vehicle (Truck 10) → the wizard, with the odometer given and led to the last page. */
    private static void startInspection(MechanicActivity activity) {
        menu(activity, R.id.menu_maintance, MaintainceFragment.class);
        activity.findViewById(R.id.btn_add_new).performClick();
        waitUntil(() -> shown(activity, MaintaiceSelectVehilceFragment.class));
        ListView vehicles = activity.findViewById(R.id.lst_vehicles);
        // The first row is built with getView and clicked directly, since the ListView item click
        // is not used.
        vehicles.getAdapter().getView(0, null, vehicles).performClick();
        waitUntil(() -> shown(activity, InspectionsEditFragment.class) && idle(activity));
        ((EditText) activity.findViewById(R.id.edit_param_odometer)).setText("120500");
        // Next is pressed until the footer of the last page shows, so the number of pages is not
        // fixed here. If the footer never appears, the loop does not end.
        while (activity.findViewById(R.id.lyt_footer_params).getVisibility() != View.VISIBLE) {
            activity.findViewById(R.id.btn_next).performClick();
            waitUntil(() -> true);
        }
    }

    /** Opens the maintenance list and returns its one inspection. */
    private static Inspection maintenance(MechanicActivity activity) {
        // The menu is opened again on each call, so the list reflects the database as it is now.
        ListView list = menu(activity, R.id.menu_maintance, MaintainceFragment.class).getView().findViewById(R.id.list_inspections);
        assertEquals(1, list.getAdapter().getCount());
        return (Inspection) list.getAdapter().getItem(0);
    }
}
