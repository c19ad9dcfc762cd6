/*
 * Shows the vehicle assigned to the last logged-in user. It looks up that vehicle's id, taken from
 * NetworkProvider, in the local vehicle table and copies the name, type, make, model, VIN and year
 * into the inflated layout's text views. If the query fails or finds no row, the layout is
 * returned with nothing filled in. The menu id and title resources are reported to the
 * ContentFragment base.
 */
package com.syrabex.gorillatracks.driverscreens.vehicleinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;

import java.sql.SQLException;

/**
 * Displays basic current vehicle information
 */
public class VehicleInfoFragment extends ContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_vehicle_info, container, false);

        Vehicle vehicle;
        try {
            // On SQLException the stack trace is printed and the layout is returned with no fields
            // set.
            vehicle = DatabaseProvider.getInstance().getVehicleDao().
                    queryForId(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUsersVehicleId());
        } catch (SQLException e) {
            e.printStackTrace();
            return v;
        }
        if (vehicle == null) {
            return v;
        }
        ((TextView) v.findViewById(R.id.txt_car_id)).setText(vehicle.getName());
        // Type and year are null-checked because they go through a name lookup and toString; the
        // other fields are passed straight to setText.
        if (vehicle.getType() != null) {
            ((TextView) v.findViewById(R.id.txt_car_type)).setText(EnumTitleMatcher.getInstance().getVehicleTypeName(vehicle.getType()));
        }
        ((TextView) v.findViewById(R.id.txt_car_manufacturer)).setText(vehicle.getMake());
        ((TextView) v.findViewById(R.id.txt_car_model)).setText(vehicle.getModel());
        ((TextView) v.findViewById(R.id.txt_car_vin)).setText(vehicle.getVIN());
        if (vehicle.getYear() != null) {
            ((TextView) v.findViewById(R.id.txt_car_year)).setText(vehicle.getYear().toString());
        }

        return v;
    }

    @Override
    public int getMenuId() {
        return R.id.menu_vehicle_info;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_vehicle_info_title;
    }
}
