/*
 * Checks the mechanic's vehicle list and one vehicle's details. The list starts with four
 * vehicles. Typing a name or part of a VIN narrows it to one, and clicking that row shows its
 * fields and a single trailer row.
 */
package com.syrabex.gorillatracks.mechanicscreens.vehicles;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.mechanicscreens.MechanicTest;

import org.junit.Test;

/** Job 10: the mechanic's vehicles, searched by name or VIN, and one vehicle's details with its trailers. */
public class VehiclesTest extends MechanicTest {

    @Test
    public void vehiclesAreSearchedAndShown() {
        MechanicActivity activity = openMechanic();
        menu(activity, R.id.menu_my_vehicles, VehiclesFragment.class);
        ListView list = activity.findViewById(R.id.lst_vehicles);
        assertEquals(4, list.getAdapter().getCount());
        EditText search = activity.findViewById(R.id.edit_search_vehicle);
        // The padded, lower-case text is expected to still match exactly one vehicle.
        search.setText(" pickup ");
        assertEquals(1, list.getAdapter().getCount());
        // A lower-case start of the VIN shown below also matches one vehicle.
        search.setText("1fujg");
        assertEquals(1, list.getAdapter().getCount());

        // The one remaining row is the vehicle checked below.
        list.getAdapter().getView(0, null, list).performClick();
        waitUntil(() -> shown(activity, VehicleDetailFragment.class));
        assertEquals("Truck 10", text(activity, R.id.txt_car_id));
        assertEquals("Freightliner", text(activity, R.id.txt_car_manufacturer));
        assertEquals("Cascadia", text(activity, R.id.txt_car_model));
        assertEquals("1FUJGLDR0CLBP8834", text(activity, R.id.txt_car_vin));
        assertEquals("2020", text(activity, R.id.txt_car_year));
        LinearLayout trailers = activity.findViewById(R.id.lyt_trailers);
        // Each trailer row reuses the txt_car_id id, so the lookup is done within the child rather
        // than the activity.
        assertEquals(1, trailers.getChildCount());
        assertEquals("Trailer 20", ((TextView) trailers.getChildAt(0).findViewById(R.id.txt_car_id)).getText().toString());
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(MechanicActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
