/*
 * Shows the current user's mechanic vehicles in a searchable list and, when one is tapped, stores
 * a new ad hoc inspection for that vehicle and opens it for editing. The vehicles are copied once
 * into mList in onCreateView, and updateList rebuilds the adapter from that copy whenever the
 * search text changes or the clear button is pressed. The side menu is turned off between onStart
 * and onStop. A back press goes to MaintainceFragment instead of popping the stack.
 */
package com.syrabex.gorillatracks.mechanicscreens.maintaince;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionType;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsEditFragment;
import com.syrabex.gorillatracks.mechanicscreens.vehicles.adapters.VehiclesArrayAdapter;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.LinkedList;

public class MaintaiceSelectVehilceFragment extends ContentFragment {

    @Override
    public void onStart() {
        super.onStart();
        // The menu stays off only while this screen is started, and onStop turns it back on, so
        // leaving the screen by any route restores it.
        setMenuEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }

    /**
     * This is the unfiltered source list, and the adapter always holds a subset rebuilt from it.
     * It starts empty, so filtering still works when the user has no mechanic vehicles.
     */
    private LinkedList<Vehicle> mList = new LinkedList<Vehicle>();
    private ListView mVehiclesListView;
    private VehiclesArrayAdapter mVehiclesArrayAdapter;
    private VehiclesArrayAdapter.OnClick onVehicle = new VehiclesArrayAdapter.OnClick() {
        @Override
        public void onVehicleClick(Vehicle vehicle) {
            // The date and the minutes are both taken from this one Calendar, so they describe the
            // same moment.
            Calendar c = RulesHolder.getInstance().getCalendar();
            Inspection inspection = new Inspection(InspectionType.ADHOC,
                    DateFormatter.getFormattedDate(c),
                    RulesHolder.getMinutes(c),
                    RulesHolder.getInstance().getCurrentUser(),
                    vehicle);
            try {
                // The inspection returned here is the one whose id goes to the editor. On
                // SQLException the error is only printed and the user stays on this screen.
                inspection = DatabaseProvider.getInstance().getInspectionDao().createIfNotExists(inspection);

                // Leaves this screen once the new inspection is stored, before its editor is stacked.
                back();
                startFragmentWithStacking(InspectionsEditFragment.create(inspection.getId(), false));
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retVal = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_select_vehicle, container, false);

        mVehiclesListView = (ListView) retVal.findViewById(R.id.lst_vehicles);
        mVehiclesArrayAdapter = new VehiclesArrayAdapter(getActivity(), R.layout.listitem_mechanics_listview,onVehicle);

        User u = RulesHolder.getInstance().getCurrentUser();
        // If the user has no mechanic vehicle collection, mList stays empty and the list shows
        // nothing.
        if (u.getMechanicsVehicles() != null) {
            mList = new LinkedList<Vehicle>(u.getMechanicsVehicles());
            mVehiclesArrayAdapter.addAll(mList);
        }

        mVehiclesListView.setAdapter(mVehiclesArrayAdapter);
        mSearch = (EditText) retVal.findViewById(R.id.edit_search_vehicle);

        View btnClear = retVal.findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearch.setText("");
                updateList();
            }
        });

        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateList();
            }
        });

        return retVal;
    }


    private EditText mSearch;

    private void updateList() {
        // Trimming makes whitespace-only input count as empty, so every vehicle is shown.
        String filter = mSearch.getText().toString().trim();

        mVehiclesArrayAdapter.clear();

        if (filter.length() == 0) {
            mVehiclesArrayAdapter.addAll(mList);
        } else {
            LinkedList<Vehicle> temp = new LinkedList<>();
            for (Vehicle v : mList) {
                // The match is a case-sensitive substring test on the name or the VIN. For
                // example, the filter "ab" matches a name "Cab 12" but not "ABC".
                if (v.getName().contains(filter) || v.getVIN().contains(filter)) {
                    temp.add(v);
                }
            }
            mVehiclesArrayAdapter.addAll(temp);
        }
    }

    @Override
    public boolean onBackPress(boolean isHardwareButton) {
        // Returning true marks the back press as handled, so only this explicit switch to
        // MaintainceFragment happens.
        startFragment(new MaintainceFragment());

        return true;
    }


    @Override
    public int getTitle() {
        return R.string.fragment_maintaice_select_vehilce_title;

    }
}
