/*
 * Tests the DOT inspection list. A driver marked as using an ELD adds an inspection, which takes
 * its odometer from EldService's stored value. The driver then fills it in through the
 * post-process wizard and signs and sends it. The ELD odometer is planted by writing EldService's
 * private preference file and key, whose names are read with ReflectionHelpers. The test checks
 * the signature and inspection requests, and that the stored row is marked signed.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.app.fleetlocate.R;
import com.simplify.ink.InkView;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionParameter;
import com.syrabex.gorillatrack.model.database.InspectionType;
import com.syrabex.gorillatracks.driverscreens.DriverJobTest;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.content.Context.MODE_PRIVATE;

/** Issue 7, job 1: DOT inspections from the driver's menu, by a driver with no signature yet. */
public class InspectionsDOTTest extends DriverJobTest {

    /**
     * Returns the data as given, without calling the base class's version.
     */
    @Override
    protected String standInData(String json) {
        return json;
    }

    @Test
    public void dotInspectionIsAddedFilledInAtTheRoadsideThenSignedAndSent() throws Exception {
        startAtDashboard();
        menu(R.id.menu_inspections_dot);
        waitFor(InspectionsDOTFragment.class);
        // an ELD driver whose device last reported this odometer (EldService keeps it in its preferences)
        new PreferencesHelper(app()).setUseEld(true);
        // 120480.5 is exact in a float, so the new inspection's odometr parameter reads back as
        // "120480.5".
        app().getSharedPreferences(ReflectionHelpers.<String>getStaticField(EldService.class, "PREF_ELD"), MODE_PRIVATE).edit()
                .putFloat(ReflectionHelpers.getStaticField(EldService.class, "KEY_ODOMETER"), 120480.5f).apply();
        // Adding creates the row and its odometer parameter at once.
        click(R.id.btn_add_new);
        waitFor(InspectionsDOTEditFragment.class);
        Inspection row = DatabaseProvider.getInstance().getInspectionDao().queryForAll().get(0);
        assertEquals(InspectionType.DOT, row.getType());
        InspectionParameter odometer = DatabaseProvider.getInstance().getInspectionParameterDao().queryForAll().get(0);
        assertEquals("odometr", odometer.getName());
        assertEquals("120480.5", odometer.getValue());

        // the roadside hub's post-process: the wizard, left from its last page with Back
        click(R.id.btn_start_postprocess);
        InspectionsEditFragment wizard = waitFor(InspectionsEditFragment.class);
        ((EditText) activity.findViewById(R.id.edit_param_odometer)).setText("120500");
        // Next is pressed until the footer with the resolution shows, which is the last page.
        while (activity.findViewById(R.id.lyt_footer_params).getVisibility() != View.VISIBLE) {
            click(R.id.btn_next);
        }
        click(R.id.radio_param_acceptable_yes);
        // Back leaves one page at a time; the loop runs until the wizard is no longer the current
        // fragment.
        while (activity.getCurrentFragment() == wizard) {
            activity.onBackPressed();
            waitUntil(() -> true);
        }
        waitFor(InspectionsDOTEditFragment.class);
        activity.onBackPressed();
        // button1 is the positive button of the confirmation shown on leaving the DOT edit screen.
        press(android.R.id.button1);
        waitFor(InspectionsDOTFragment.class);
        assertEquals(View.VISIBLE, firstRow().findViewById(R.id.lyt_not_signed).getVisibility());

        // sending needs the driver's signature first
        click(R.id.btn_sign_and_send);
        // Sending first asks this driver for a signature, drawn on the InkView.
        sign((InkView) dialog().findViewById(R.id.view_signature));
        dialog().findViewById(R.id.btn_confirm).performClick();
        // The signature is posted before the inspection.
        waitUntil(() -> backend.received("POST", "signature").size() == 1);
        waitUntil(() -> backend.received("POST", "inspection").size() == 1);
        JSONObject sent = json(backend.received("POST", "inspection").get(0)).getJSONObject("inspection");
        assertEquals("DOT", sent.getString("type"));
        // The wizard's 120500 replaced the ELD value.
        assertEquals("120500", sent.getJSONObject("parameters").getString("odometr"));
        assertEquals("true", sent.getJSONObject("parameters").getString("acceptable"));
        assertEquals("Dallas, TX", sent.getString("geocodedLocation"));
        // The row is reread only after the progress hides, once sending has finished.
        waitUntil(() -> progress().getVisibility() == View.GONE);
        DatabaseProvider.getInstance().getInspectionDao().refresh(row);
        assertTrue(row.isSigned());
        assertEquals(View.VISIBLE, firstRow().findViewById(R.id.lyt_signed).getVisibility());
    }

    /**
     * Builds row 0's view straight from the adapter, so it reflects the current data even if the
     * ListView has not laid it out.
     */
    private View firstRow() {
        ListView list = (ListView) activity.findViewById(R.id.list_inspections);
        return list.getAdapter().getView(0, null, list);
    }
}
