/*
 * Shown instead of DailyLogsFragment when the cycle type is local radius: inflates the locked
 * layout and re-enables the activity's daily logs menu view.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.ContentFragment;

public class DailyLogLocked extends ContentFragment
{
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {


		if (getActivity() != null) {
			getActivity().findViewById(R.id.menu_daily_logs).setEnabled(true);

		}
		return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_daily_log_locked, container, false);
	}

	@Override
	public int getTitle()
	{
		return R.string.fragment_daily_logs_title;
	}

	@Override
	public int getMenuId()
	{
		return R.id.menu_daily_logs;
	}
}
