/*
 * Feeds a search-results list that shows either vehicles or trailers, never both at once. A mode
 * field decides which list getCount, getItem and getView read. setVehicleValues and
 * setTrailerValues switch the mode, store a copy of the new items and refresh the list. Each row
 * shows a type icon, name, model and VIN. Tapping a row hides the soft keyboard and passes that
 * row's item to the OnClick callback.
 */
package com.syrabex.gorillatracks.driverscreens.confirmcar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.TrailerType;
import com.syrabex.gorillatrack.model.database.VehicleType;
import com.syrabex.gorillatrack.model.network.Trailer;
import com.syrabex.gorillatrack.model.network.Vehicle;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ConfirmCarFragment;
import com.syrabex.gorillatracks.utils.EnumIconMatcher;

import java.util.ArrayList;
import java.util.List;

public class FoundVehiclesAdapter extends BaseAdapter {
	private List<Vehicle> mVehicles = new ArrayList<>();
	private List<Trailer> mTrailers = new ArrayList<>();
	private OnClick mOnClick;
	private Context mContext;
	private int mFullCount = 0;
	/**
	 * Starts in vehicle mode. Only the two setters change it, and clear() leaves it as it is.
	 */
	ConfirmCarFragment.ChangeObjectType mChangeObjectType = ConfirmCarFragment.ChangeObjectType.VEHICLE;

	public FoundVehiclesAdapter(final Context aContext, final OnClick onClick) {
		mOnClick = onClick;
		mContext = aContext;
	}

	@Override
	public int getCount() {
		// The raw List lets one expression return either typed list. getView casts items back
		// according to the same mode.
		List list = mChangeObjectType == ConfirmCarFragment.ChangeObjectType.VEHICLE ? mVehicles : mTrailers;
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		List list = mChangeObjectType == ConfirmCarFragment.ChangeObjectType.VEHICLE ? mVehicles : mTrailers;
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable across list updates.
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {

		Trailer trailer = null;
		Vehicle vehicle = null;
		if (mChangeObjectType == ConfirmCarFragment.ChangeObjectType.VEHICLE) {
			vehicle = (Vehicle)getItem(position);
		} else {
			trailer = (Trailer)getItem(position);
		}
		ViewHolder holder;
		// ViewHolder framework
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.listitem_search_vehicles, null);
			holder.mUnitIdTextView = (TextView)convertView.findViewById(R.id.txt_unit_id);
			holder.mVehicleTypeTextView = (TextView)convertView.findViewById(R.id.txt_vehicle_type);
			holder.mVinTextView = (TextView)convertView.findViewById(R.id.txt_vin);
			holder.mTypeImage = (ImageView)convertView.findViewById(R.id.img_type);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// The item is stored on the row under its own key. This way the click listener reads
		// whatever item the row shows now, even after the view has been recycled for another
		// position.
		if (trailer != null) {
			convertView.setTag(R.id.trailer, trailer);
		}
		if (vehicle != null) {
			convertView.setTag(R.id.vehicle, vehicle);
		}

		Boolean isVehicle = mChangeObjectType == ConfirmCarFragment.ChangeObjectType.VEHICLE;

		// A missing type falls back to "OTHER". The string must exactly match a constant name of
		// VehicleType or TrailerType, otherwise valueOf throws IllegalArgumentException.
		String type = isVehicle ? (vehicle.getType() != null ? vehicle.getType() : "OTHER") : trailer.getType() != null ?
				trailer.getType() : "OTHER";
		int resourceId = isVehicle ? EnumIconMatcher.getIconForVehicleType(VehicleType.valueOf(type)) :
				EnumIconMatcher.getIconForTrailer(TrailerType.valueOf(type));

		holder.mTypeImage.setImageResource(resourceId);
		holder.mUnitIdTextView.setText(isVehicle ? vehicle.getName() : trailer.getName());

		// A null model shows as an empty line instead of text.
		holder.mVehicleTypeTextView.setText(isVehicle ? (vehicle.getModel() != null ? vehicle.getModel() : "") :
				(trailer.getModel() != null ? trailer.getModel() : ""));
		holder.mVinTextView.setText("VIN " + (isVehicle ? vehicle.getVIN(): trailer.getVIN()));

		// A new listener is attached on every bind, replacing the old one. Rows get no listener
		// when no callback was given.
		if (mOnClick != null) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					InputMethodManager imm =
							(InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					// The mode is checked at tap time, so it picks the tag key that matches the
					// list currently shown.
					if (mChangeObjectType == ConfirmCarFragment.ChangeObjectType.VEHICLE) {
						mOnClick.onVehicleClick((Vehicle)view.getTag(R.id.vehicle));
					} else {
						mOnClick.onTrailerClick((Trailer)view.getTag(R.id.trailer));
					}
				}
			});
		}
		return convertView;
	}

	public void setVehicleValues(List<Vehicle> aValues, int aFullCount) {
		mChangeObjectType = ConfirmCarFragment.ChangeObjectType.VEHICLE;

		mFullCount = aFullCount;
		// Copies the list, so later changes to the caller's list do not change the rows until a
		// setter is called again.
		mVehicles = new ArrayList<>(aValues);
		notifyDataSetChanged();
	}

	public void setTrailerValues(List<Trailer> aValues, int aFullCount) {
		mChangeObjectType = ConfirmCarFragment.ChangeObjectType.TRAILER;

		mFullCount = aFullCount;
		mTrailers = new ArrayList<>(aValues);
		notifyDataSetChanged();
	}

	/**
	 * Empties both lists and resets the count, but keeps the current mode.
	 */
	public void clear() {
		mFullCount = 0;
		mVehicles = new ArrayList<Vehicle>();
		mTrailers = new ArrayList<>();
		notifyDataSetChanged();
	}

	static class ViewHolder {
		public TextView mUnitIdTextView;
		public TextView mVehicleTypeTextView;
		public TextView mVinTextView;
		public ImageView mTypeImage;
	}

	public interface OnClick {
		void onVehicleClick(Vehicle vehicle);
		void onTrailerClick(Trailer trailer);
	}

}
