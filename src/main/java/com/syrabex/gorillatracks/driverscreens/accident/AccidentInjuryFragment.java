/*
 * The second accident screen, which offers a 911 action and a confirm action. The 911 button sends
 * a 911 alert when online and then opens the phone dialer with 911 filled in. Confirm stores a new
 * Accident row for the current driver, stamped with the formatted date and the minute value taken
 * from the shared RulesHolder calendar. It then opens the report wizard on that row's id, so every
 * later wizard page works on the same stored record.
 */
package com.syrabex.gorillatracks.driverscreens.accident;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Accident;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;

import java.sql.SQLException;
import java.util.Calendar;

public class AccidentInjuryFragment extends ContentFragment {

	private View.OnClickListener mOn911 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Same online gate as the first alert: offline, the 911 alert is skipped with a toast,
			// but the dialer still opens.
			if (NetworkUtils.isOnline(getActivity())) {
				runSubscription(NetworkProvider.getProvider().getAccidentService().sendAccidentAlert911());
			} else {
				Toast.makeText(getActivity(), getString(R.string.fragment_accident_no_connectivity_skip_911_alert), Toast.LENGTH_LONG).show();
			}

			// ACTION_DIAL only fills in the number; the user must press call, so the app places no
			// call itself.
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:911"));
			startActivity(callIntent);
		}
	};
	private View.OnClickListener mOnConfirm = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			User driver = RulesHolder.getInstance().getCurrentUser();
			Calendar calendar = RulesHolder.getInstance().getCalendar();
			// Minutes and date are both taken from the same calendar instance, so they describe
			// one moment.
			Long mins = RulesHolder.getMinutes(calendar);
			try {
				// The returned row's id is what AccidentWizardFragment uses to reload the record.
				// On SQLException an error dialog shows and the user stays on this screen.
				Accident accident = DatabaseProvider.getInstance().getAccidentDao()
						.createIfNotExists(new Accident(driver, DateFormatter.getFormattedDate(calendar), mins));
				startFragment(AccidentWizardFragment.create(accident.getId()));
			} catch (SQLException e) {
				DialogHelper.showError(getActivity(), e, null);
				e.printStackTrace();
			}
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
		LayoutInflater lf = LayoutInflater.from(getActivity());
		View view = lf.inflate(R.layout.fragment_accident_injury, container, false);
		view.findViewById(R.id.btn_confirm).setOnClickListener(mOnConfirm);
		view.findViewById(R.id.btn_911).setOnClickListener(mOn911);

		return view;
	}

	@Override
	public int getBackResource() {
		return R.drawable.main_bg;
	}
}
