/*
 * The first accident screen, with two buttons. Confirm sends an accident alert when the device is
 * online and then always opens the injury screen. Cancel goes back to the driving dashboard. The
 * click listeners are plain fields, and onCreateView attaches them to the inflated buttons.
 */
package com.syrabex.gorillatracks.driverscreens.accident;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;

public class AccidentFragment extends ContentFragment {

	/**
	 * Cancel leaves the accident flow without sending any alert.
	 */
	private View.OnClickListener mOnCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startFragment(DrivingFragment.getDashboard());
		}
	};
	private View.OnClickListener mOnConfirm = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The alert is sent only when online. Offline it is skipped with a long toast and is
			// not queued here. In both cases the code goes on to the injury screen, so
			// connectivity never blocks the flow.
			if (NetworkUtils.isOnline(getActivity())) {
				runSubscription(NetworkProvider.getProvider().getAccidentService().sendAccidentAlert());
			} else {
				Toast.makeText(getActivity(), getString(R.string.fragment_accident_no_connectivity_skip_alert), Toast.LENGTH_LONG).show();
			}
			startFragment(new AccidentInjuryFragment());
		}
	};

	@Override
	public int getMenuId() {
		return R.id.menu_accident;
	}

	@Override
	public int getTitle() {
		return R.string.fragment_accident_title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses an inflater from the activity, not the one passed in.
		LayoutInflater lf = LayoutInflater.from(getActivity());
		View view = lf.inflate(R.layout.fragment_accident, container, false);
		view.findViewById(R.id.btn_cancel).setOnClickListener(mOnCancel);
		view.findViewById(R.id.btn_confirm).setOnClickListener(mOnConfirm);

		return view;
	}

	@Override
	public int getBackResource() {
		return R.drawable.main_bg;
	}
}
