/*
 * Lists the current user's mechanic vehicles with a text filter. onCreateView copies the vehicles
 * of RulesHolder's current user into mList, the unfiltered source, and fills the adapter. Each
 * edit of the search field, and the clear button, call updateList, which rebuilds the adapter
 * contents from mList. Tapping a row opens VehicleDetailFragment for that vehicle on the back
 * stack.
 */
package com.syrabex.gorillatracks.mechanicscreens.vehicles;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.mechanicscreens.vehicles.adapters.VehiclesArrayAdapter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.LinkedList;

public class VehiclesFragment extends ContentFragment {

    private ListView mVehiclesListView;
    private VehiclesArrayAdapter mVehiclesArrayAdapter;
    private EditText mSearch;

    /**
     * Full unfiltered list; updateList only reads it, so narrowing the filter never drops vehicles
     * for later searches.
     */
    private LinkedList<Vehicle> mList = new LinkedList<>();

    /**
     * Handed to the adapter, which calls it with the tapped vehicle; that vehicle's id becomes the
     * detail fragment's argument.
     */
    private VehiclesArrayAdapter.OnClick mOnDetail = new VehiclesArrayAdapter.OnClick() {
        @Override
        public void onVehicleClick(Vehicle vehicle) {
            startFragmentWithStacking(VehicleDetailFragment.create(vehicle.getId()));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_vehicles, null);

        mVehiclesListView = (ListView) root.findViewById(R.id.lst_vehicles);
        mVehiclesArrayAdapter = new VehiclesArrayAdapter(getActivity(), R.layout.listitem_mechanics_listview, mOnDetail);

        User user = RulesHolder.getInstance().getCurrentUser();
        // If the user has no vehicle collection, mList stays empty and the list shows nothing.
        if (user.getMechanicsVehicles() != null) {
            mList = new LinkedList<>(user.getMechanicsVehicles());
            mVehiclesArrayAdapter.addAll(mList);
        }

        mVehiclesListView.setAdapter(mVehiclesArrayAdapter);

        mSearch = root.findViewById(R.id.edit_search_vehicle);
        root.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText also fires afterTextChanged through the watcher below, so updateList
                // runs from both paths, and both runs show the full list.
                mSearch.setText("");
                updateList();
            }
        });

        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateList();
            }
        });

        return root;
    }

    /**
     * The query is trimmed and lower-cased, and a vehicle matches when its lower-cased name or VIN
     * contains it. For example, "AB1 " becomes "ab1", which matches the VIN "1FTAB12". An empty
     * query restores every vehicle in mList order.
     */
    private void updateList() {
        String search = mSearch.getText().toString().trim().toLowerCase();
        // Cleared first so the results replace the current rows rather than being appended to
        // them.
        mVehiclesArrayAdapter.clear();
        if(search.length() == 0) {
            mVehiclesArrayAdapter.addAll(mList);
        } else {
            LinkedList<Vehicle> mList2 = new LinkedList<>();
            for(Vehicle vehicle: mList) {
                if (vehicle.getName().toLowerCase().contains(search) || vehicle.getVIN().toLowerCase().contains(search)){
                    mList2.add(vehicle);
                }
            }
            mVehiclesArrayAdapter.addAll(mList2);
        }
    }

    @Override
    public int getMenuId() {
        return R.id.menu_my_vehicles;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_mechanics_vehicles_title;
    }

}
