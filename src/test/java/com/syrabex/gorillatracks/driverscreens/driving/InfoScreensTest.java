/*
 * Opens company info and then vehicle info from the menu of the dashboard. It checks that each
 * screen shows the company and vehicle fields held in the backend's data.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import static org.junit.Assert.assertEquals;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.commonscreens.companyinfo.CompanyInfoFragment;
import com.syrabex.gorillatracks.driverscreens.vehicleinfo.VehicleInfoFragment;

import org.junit.Test;

/** Issue 5 job 11: company info and vehicle info show the company and the vehicle the sign-in stored. */
public class InfoScreensTest extends DashboardTest {

    @Test
    public void companyAndVehicleInfoShowTheStoredCompanyAndVehicle() {
        final DriverActivity activity = startDashboard();
        activity.findViewById(R.id.menu_company_info).performClick();
        // The fragment can be current before its layout is in place, so the wait also requires the
        // name view.
        waitUntil(() -> activity.getCurrentFragment() instanceof CompanyInfoFragment && activity.findViewById(R.id.txt_company_name) != null);
        assertEquals("Stand-in Freight Co", text(activity, R.id.txt_company_name));
        assertEquals("555-0100", text(activity, R.id.txt_company_phone));
        // The time zone is shown in upper case, not in the form the IANA zone id takes.
        assertEquals("AMERICA/CHICAGO", text(activity, R.id.txt_company_timezone));
        assertEquals("2.8.0_", text(activity, R.id.txt_application_version));

        activity.findViewById(R.id.menu_vehicle_info).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof VehicleInfoFragment && activity.findViewById(R.id.txt_car_vin) != null);
        assertEquals("Truck 10", text(activity, R.id.txt_car_id));
        // The vehicle type appears as its localized enum label, so the expected text comes from
        // the string resources.
        assertEquals(activity.getString(R.string.enum_vehicle_type_tractor_sleeper), text(activity, R.id.txt_car_type));
        assertEquals("1FUJGLDR0CLBP8834", text(activity, R.id.txt_car_vin));
        assertEquals("Freightliner", text(activity, R.id.txt_car_manufacturer));
        assertEquals("2020", text(activity, R.id.txt_car_year));
    }
}
