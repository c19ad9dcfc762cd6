package com.syrabex.gorillatracks.driverscreens.confirmcar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.app.fleetlocate.R;
import com.j256.ormlite.dao.ForeignCollection;
import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.Trailer;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.utils.RolesHelper;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ConfirmCarFragment.ChangeObjectType;
import com.syrabex.gorillatracks.driverscreens.confirmcar.tasks.DeclineVehicleTask;
import com.syrabex.gorillatracks.driverscreens.confirmcar.tasks.RemoveTrailerTask;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.UploadIncompleteLogTask;
import com.syrabex.gorillatracks.driverscreens.syncprogress.SyncDriverProgressFragment;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.EnumIconMatcher;

import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ChangeVehicleFragment extends ContentFragment {

	LinearLayout mLytTrailers;
	private ChangeObjectType mObjectType = ChangeObjectType.VEHICLE;

	private ResourceObserver<? super String[]> getLoginPassResouceObserver() {
		return new ResourceObserver<String[]>() {

			@Override
			public void onError(Throwable e) {
				hideProgress();
				handleError(e);
			}

			@Override
			public void onComplete() {
			}

			@Override
			public void onNext(String[] roles) {
				hideProgress();
				if (RolesHelper.rolesFromStringArray(roles).contains(Role.Driver)) {
					startFragment(new SyncDriverProgressFragment());
				}
			}
		};
	}

	public static ChangeVehicleFragment newInstance(ChangeObjectType objectType) {
		Bundle b = new Bundle();
		b.putInt("ObjectType", objectType.ordinal());
		ChangeVehicleFragment fragment = new ChangeVehicleFragment();
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			savedInstanceState = getArguments();
		if (savedInstanceState != null)
			mObjectType = ChangeObjectType.values()[savedInstanceState.getInt
					("ObjectType")];
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root;
		root = LayoutInflater.from(getActivity()).inflate(R.layout
				.fragment_confirm_car_has_car, container, false);

		try {
			Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao().queryForId(RulesHolder.getInstance().
					getCurrentUser().getVehicle().getId());
			if (mObjectType == ChangeObjectType.TRAILER) {
				root.findViewById(R.id.vehicle_layout).setVisibility(View.GONE);
			} else {
				((TextView) root.findViewById(R.id.txt_car_id)).setText(vehicle.getName());
				((TextView) root.findViewById(R.id.txt_car_manufacturer)).setText(vehicle.getMake());
				((TextView) root.findViewById(R.id.txt_car_model)).setText(vehicle.getModel());
				((TextView) root.findViewById(R.id.txt_car_vin)).setText(vehicle.getVIN());
				if (vehicle.getType() != null) {
					((ImageView) root.findViewById(R.id.img_vehicle_type)).setImageResource(EnumIconMatcher
							.getIconForVehicleType(vehicle.getType()));
				}
				if (vehicle.getYear() != null) {
					((TextView) root.findViewById(R.id.txt_car_year)).setText(vehicle.getYear().toString());
				}
			}
			root.findViewById(R.id.btn_accept).setVisibility(View.GONE);
			if (mObjectType == ChangeObjectType.TRAILER) {
				root.findViewById(R.id.btn_decline).setVisibility(View.GONE);
			}
			root.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDeclineButtonClick();
				}
			});

			//** Loading trailers work

			mLytTrailers = root.findViewById(R.id.lyt_trailers);
			loadTrailers(vehicle);

		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}

		root.findViewById(R.id.btn_continue_without_vehicle).setVisibility(View.GONE);
		if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
			root.findViewById(R.id.btn_decline).setVisibility(View.VISIBLE);
			root.findViewById(R.id.vehicleDetailsLayout).setVisibility(View.GONE);
			root.findViewById(R.id.noVehicleInfoLayout).setVisibility(View.VISIBLE);
			((TextView) root.findViewById(R.id.btn_decline)).setText(R.string.btn_add_title);
		}


		return root;
	}

	private void onDeclineButtonClick()
	{

		if(checkIsDrivingOrSleeping()) return;

		if (NetworkUtils.isOnline(getActivity())) {


			if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
				syncIncompleteLogs();
			} else {
				DialogHelper.askConfirm(getActivity(),
						getString(R.string.fragment_confrim_car_decline_confirm_dialog_title),
						getString(R.string.fragment_confrim_car_decline_confirm_dialog_message),
						getString(R.string.fragment_confrim_car_decline_confirm_dialog_ok), new Runnable() {
							@Override
							public void run() {
								syncIncompleteLogs();
							}
						});
			}

		} else {
			DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.network_unavailabel_message));
		}
	}

	private boolean checkIsDrivingOrSleeping(){

		if (RulesHolder.getInstance().getCurrentState() == DriverState.Driving ||
			RulesHolder.getInstance().getCurrentState() == DriverState.SleepingBerth) {
			int messageID = RulesHolder.getInstance().getCurrentState() == DriverState.SleepingBerth ? R.string.info_change_vehicle_while_sleeping : R.string.info_change_vehicle_while_driving;

			DialogHelper.showAlert(getActivity(), getString(R.string.info), getString(messageID), new Runnable() {
				@Override
				public void run() {
					startFragment(DrivingFragment.getDashboard());
				}
			});
			return true;
		}

		return false;
	}

	private void syncIncompleteLogs()
	{
		sendCoordinatesAndStopTracking();
		showProgress(getString(R.string.syncing_logs));
		addSubscription(UploadIncompleteLogTask.createTask(getActivity()), new ResourceObserver<BaseResponse>() {
			@Override
			public void onError(Throwable e) {
				DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.decline_vehicle_failure_message));
				hideProgress();
			}

			@Override
			public void onComplete() {
				hideProgress();
				showProgress(getString(R.string.declining_vehicle));
				declineVehicle();
			}

			@Override
			public void onNext(BaseResponse response) {

			}
		});
	}

	private void declineVehicle()
	{
		addSubscription(DeclineVehicleTask.createTask(), new ResourceObserver<BaseResponse>() {
			@Override
			public void onError(Throwable e) {
				hideProgress();
				handleError(e);
			}

			@Override
			public void onComplete() {

			}

			@Override
			public void onNext(BaseResponse response) {
				if (getActivity() != null) {
					CredentialsHelper cred = new CredentialsHelper(getActivity());
					cred.resetApply();
					EldService.setEldEnabled(getActivity(), false);
					EldService.setDeviceAddress(getActivity(), null);

					addSubscription(NetworkProvider.getProvider().login(), getLoginPassResouceObserver());
				}
			}
		});
	}

	private void sendCoordinatesAndStopTracking()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				CoordinatesHelper.getInstance().sendCoordinates(false);
			}
		}).start();
		EventBus.getDefault().postSticky(new MessageEvent(11));
		new PreferencesHelper(getContext()).setLastOdometerFromCoordinates(-1);
	}

	@Override
	public int getTitle() {
		return mObjectType == ChangeObjectType.TRAILER ? R.string.menu_change_trailer_title : R.string.menu_change_vehicle_title;
	}

	private class RemoveTrailerObserver extends ResourceObserver<com.syrabex.gorillatrack.model.network.Trailer> {

		@Override
		public void onError(Throwable e) {
			hideProgress();
			back();
		}

		@Override
		public void onComplete() {
			hideProgress();
		}

		@Override
		public void onNext(com.syrabex.gorillatrack.model.network.Trailer t) {
			try {
				Trailer trailer = DatabaseProvider.getInstance().getTrailerDao().queryForId(t.getId());
				trailer.setInUse(0);
				DatabaseProvider.getInstance().getTrailerDao().update(trailer);

				Vehicle vehicleFromVehDao = DatabaseProvider.getInstance().getVehicleDao().queryForId(RulesHolder.getInstance().
						getCurrentUser().getVehicle().getId());

				if (vehicleFromVehDao.getTrailers() != null) {

					ArrayList<Trailer> trailerArrayList = new ArrayList<>(vehicleFromVehDao.getTrailers());
					for (Trailer trailer1 : trailerArrayList) {
						if (trailer1.getId().equals(trailer.getId())) {
							trailerArrayList.remove(trailer);
							ForeignCollection<Trailer> trail = vehicleFromVehDao.getTrailers();
							trail.remove(trailer1);
							vehicleFromVehDao.setmTrailers(trail);
							DatabaseProvider.getInstance().getVehicleDao().update(vehicleFromVehDao);
							break;
						}
					}

				}
				if (vehicleFromVehDao.getTrailersInUse().size() == 0 || vehicleFromVehDao.getTrailersInUse() == null) {
					startFragment(ConfirmCarFragment.newInstance(ChangeObjectType.TRAILER, true));
				} else {
					loadTrailers(vehicleFromVehDao);
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void loadTrailers(Vehicle vehicle) {
		mLytTrailers.removeAllViews();

		if (vehicle.getTrailers() != null && vehicle.getTrailers().size() > 0) {
			View layoutToreturn;
			for (Trailer trailer : vehicle.getTrailersInUse()) {

				View root = LayoutInflater.from(getActivity()).inflate(R.layout.view_trailer_item, mLytTrailers, false);

				((TextView) root.findViewById(R.id.txt_car_id)).setText(trailer.getName());
				((TextView) root.findViewById(R.id.txt_car_manufacturer)).setText(trailer.getMake());
				((TextView) root.findViewById(R.id.txt_car_model)).setText(trailer.getModel());
				((TextView) root.findViewById(R.id.txt_car_vin)).setText(trailer.getVIN());
				if(mObjectType == ChangeObjectType.VEHICLE) root.findViewById(R.id.btn_remove_trailer).setVisibility(View.GONE);

				root.findViewById(R.id.btn_remove_trailer).setTag(trailer);
				root.findViewById(R.id.btn_remove_trailer).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Trailer selectedTrailer = (Trailer) ((ImageButton)view).getTag();
						showProgress();
						addSubscription(RemoveTrailerTask.createTask(String.valueOf(selectedTrailer.getId())), new RemoveTrailerObserver());
					}
				});

				if (trailer.getYear() != null) {
					((TextView) root.findViewById(R.id.txt_car_year)).setText(trailer.getYear().toString());
				}
				if (trailer.getType() != null) {
					((ImageView) root.findViewById(R.id.img_trailer_type)).setImageResource(EnumIconMatcher.getIconForTrailer(trailer.getType()));
				}
				layoutToreturn = root;

				mLytTrailers.addView(layoutToreturn);
			}
		}

	}
}
