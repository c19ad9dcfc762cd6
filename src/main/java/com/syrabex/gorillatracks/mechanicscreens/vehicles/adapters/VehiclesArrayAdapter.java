/*
 * Adapts a list of Vehicle objects to rows showing name, type title and VIN. Row taps are reported
 * through the OnClick callback given to the constructor. getView recycles row views through a
 * ViewHolder stored as the view's tag.
 */
package com.syrabex.gorillatracks.mechanicscreens.vehicles.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;

public class VehiclesArrayAdapter extends ArrayAdapter<Vehicle> {

    private Context mContext;
    private final OnClick mOnClick;

    public VehiclesArrayAdapter(Context context, int resource, OnClick listener) {
        // The resource id only goes to the superclass; getView inflates
        // listitem_mechanics_vehicles itself.
        super(context, resource);
        mContext = context;
        mOnClick = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Vehicle vehicle = getItem(position);
        ViewHolder holder;
        // A new row looks up its three text views once and keeps them in the tag. Recycled rows
        // reuse them, so the tag of any convertView must be a ViewHolder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_mechanics_vehicles, null);
            holder.mUnitIdTextView = (TextView) convertView.findViewById(R.id.txt_unit_id);
            holder.mVehicleTypeTextView = (TextView) convertView.findViewById(R.id.txt_vehicle_type);
            holder.mVinTextView = (TextView) convertView.findViewById(R.id.txt_vin);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mUnitIdTextView.setText(vehicle.getName());
        holder.mVehicleTypeTextView.setText(
                EnumTitleMatcher.getInstance().getVehicleTypeName(vehicle.getType()));
        holder.mVinTextView.setText(vehicle.getVIN());

        // The listener is set again on each bind, so a recycled row reports the vehicle it now
        // shows rather than the previous one. With a null callback no listener is set.
        if (mOnClick != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnClick.onVehicleClick(vehicle);
                }
            });
        }

        return convertView;
    }

    public interface OnClick {
        void onVehicleClick(Vehicle vehicle);
    }

    static class ViewHolder {
        public TextView mUnitIdTextView;
        public TextView mVehicleTypeTextView;
        public TextView mVinTextView;
    }

}
