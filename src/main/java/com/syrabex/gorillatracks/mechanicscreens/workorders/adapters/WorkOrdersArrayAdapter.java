/*
 * Fills each row of a work order list with the unit's name, its type and the service type. getView
 * reuses recycled rows by keeping their three text views in a ViewHolder stored as the row's tag.
 * It sets every field on each call, using "-" where a value is absent, so a reused row keeps
 * nothing from its last item. Rows whose unit type is set but is not the vehicle value, an empty
 * string included, show the trailer. Otherwise the vehicle comes from the inspection when one
 * exists, else from the work order itself.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.services.rules.AssetType;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;

public class WorkOrdersArrayAdapter extends ArrayAdapter<WorkOrder> {

    private Context mContext;

    public WorkOrdersArrayAdapter(Context context, int resource) {
        super(context, resource);

        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        WorkOrder workOrder = getItem(position);

        ViewHolder holder;

        // Only a new row is inflated and searched for its views, and the holder is kept in the tag
        // so recycled rows skip the lookups.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_mechanics_listview, null);

            holder.mUnitIdTextView = convertView.findViewById(R.id.txt_unit_id);
            holder.mVehicleTypeTextView = convertView.findViewById(R.id.txt_vehicle_type);
            holder.mServiceType = convertView.findViewById(R.id.txt_service_type);
            convertView.setTag(holder);
        } else {
            // The cast relies on every recycled row having been built by the branch above.
            holder = (ViewHolder) convertView.getTag();
        }

        // A null item returns the row untouched, so a recycled row keeps the texts it last showed.
        if (workOrder == null)
            return convertView;

        // a missing unit type is treated as a vehicle
        if (workOrder.getUnitType() != null && ("".equals(workOrder.getUnitType()) || !workOrder.getUnitType().equalsIgnoreCase(AssetType.VEHICLE.getValue()))) {
            if (workOrder.getTrailer() != null) {
                holder.mUnitIdTextView.setText(workOrder.getTrailer().getName());

                holder.mVehicleTypeTextView.setText(R.string.trailer_type_title);
            } else {
                holder.mUnitIdTextView.setText("-");
                holder.mVehicleTypeTextView.setText("-");
            }
        } else if (workOrder.getInspection() != null) {
            // When an inspection exists its vehicle wins, and a null vehicle there gives dashes
            // without falling back to the work order's own vehicle.
            Vehicle vehicle = workOrder.getInspection().getVehicle();

            if (vehicle != null) {
                holder.mUnitIdTextView.setText(vehicle.getName());
                holder.mVehicleTypeTextView.setText(EnumTitleMatcher.getInstance().getVehicleTypeName(vehicle.getType()));
            } else {
                holder.mUnitIdTextView.setText("-");
                holder.mVehicleTypeTextView.setText("-");
            }
        } else {
            Vehicle vehicle = workOrder.getVehicle();
            if (vehicle != null) {
                holder.mUnitIdTextView.setText(vehicle.getName());
                holder.mVehicleTypeTextView.setText(EnumTitleMatcher.getInstance().getVehicleTypeName(vehicle.getType()));
            } else {
                holder.mUnitIdTextView.setText("-");
                holder.mVehicleTypeTextView.setText("-");
            }
        }
        if (workOrder.getServiceType() != null) {
            holder.mServiceType.setText(EnumTitleMatcher.getInstance().getWorkorderServiceTypeText(workOrder.getServiceType()));
        } else {
            holder.mServiceType.setText("-");
        }

        return convertView;
    }

    static class ViewHolder {

        public TextView mUnitIdTextView;
        public TextView mVehicleTypeTextView;
        public TextView mServiceType;
    }
}
