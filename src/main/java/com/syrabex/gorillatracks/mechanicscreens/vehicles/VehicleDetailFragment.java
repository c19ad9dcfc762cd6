/*
 * Shows one vehicle read from the local database by id, with a row for each of its trailers.
 * create stores the id in the fragment arguments, and onCreate reads it back into mVehicleId.
 * onCreateView queries the vehicle DAO with that id and fills the layout. The side menu is
 * disabled while the fragment is started and re-enabled when it stops.
 */
package com.syrabex.gorillatracks.mechanicscreens.vehicles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Trailer;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.utils.EnumIconMatcher;

import java.sql.SQLException;

public class VehicleDetailFragment extends ContentFragment {

    /**
     * Argument key written by create and read by onCreate.
     */
    private static final String KEY_VEHICLE_ID = "vehicleId";
    private Long mVehicleId;

    public static VehicleDetailFragment create(Long vehicleId) {
        VehicleDetailFragment fragment = new VehicleDetailFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_VEHICLE_ID, vehicleId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mVehicleId stays null if the arguments lack the key, for example when the fragment was
        // not built through create.
        if (getArguments() != null && getArguments().containsKey(KEY_VEHICLE_ID)) {
            mVehicleId = getArguments().getLong(KEY_VEHICLE_ID, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_vehicle_detail, container, false );
        try {
            // Name, make, model and VIN are always set. Type and year are set only when present,
            // so a missing year keeps the layout's default text and a missing type keeps the
            // default icon.
            Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao().queryForId(mVehicleId);
            ((TextView) root.findViewById(R.id.txt_car_id)).setText(vehicle.getName());
            ((TextView) root.findViewById(R.id.txt_car_manufacturer)).setText(vehicle.getMake());
            ((TextView) root.findViewById(R.id.txt_car_model)).setText(vehicle.getModel());
            ((TextView) root.findViewById(R.id.txt_car_vin)).setText(vehicle.getVIN());

            if (vehicle.getType() != null) {
                ((ImageView) root.findViewById(R.id.img_vehicle_type))
                        .setImageResource(EnumIconMatcher.getIconForVehicleType(vehicle.getType()));
            }

            if (vehicle.getYear() != null)
                ((TextView) root.findViewById(R.id.txt_car_year)).setText(vehicle.getYear().toString());

            // Each trailer gets its own view_trailer_item row appended to lyt_trailers. Inflating
            // with attachToRoot false and then calling addView gives the row layout params from
            // the holder without attaching it twice.
            if (vehicle.getTrailers() != null && vehicle.getTrailers().size() > 0) {
                LinearLayout trailerHolder = (LinearLayout) root.findViewById(R.id.lyt_trailers);
                for (Trailer trailer : vehicle.getTrailers()) {
                    View trailerRoot = LayoutInflater.from(getActivity()).inflate(R.layout.view_trailer_item, trailerHolder, false);
                    ((TextView) trailerRoot.findViewById(R.id.txt_car_id)).setText(trailer.getName());
                    ((TextView) trailerRoot.findViewById(R.id.txt_car_manufacturer)).setText(trailer.getMake());
                    ((TextView) trailerRoot.findViewById(R.id.txt_car_model)).setText(trailer.getModel());
                    ((TextView) trailerRoot.findViewById(R.id.txt_car_vin)).setText(trailer.getVIN());
                    if (trailer.getYear() != null)
                        ((TextView) trailerRoot.findViewById(R.id.txt_car_year)).setText(trailer.getYear().toString());
                    // Trailer icons come from getIconForTrailer, not from the vehicle type lookup
                    // used above.
                    if (trailer.getType() != null) {
                        ((ImageView) trailerRoot.findViewById(R.id.img_trailer_type))
                                .setImageResource(EnumIconMatcher.getIconForTrailer(trailer.getType()));
                    }
                    trailerHolder.addView(trailerRoot);
                }
            }
        } catch (SQLException e) {
            // A database failure is only logged, and the inflated layout is still returned with
            // its fields unfilled.
            e.printStackTrace();
        }

        return root;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_vehicle_detail_title;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the menu is disabled only while this detail screen is started.
        setMenuEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }

}
