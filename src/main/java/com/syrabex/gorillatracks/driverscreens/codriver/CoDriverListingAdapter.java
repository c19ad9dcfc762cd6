package com.syrabex.gorillatracks.driverscreens.codriver;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.network.ApprovedCoDriverDetails;
import com.syrabex.gorillatrack.model.network.AssignCoDriverRequest;
import com.syrabex.gorillatrack.model.network.ConfirmCoDriverRequest;
import com.syrabex.gorillatrack.model.network.Vehicle;
import com.syrabex.gorillatracks.BaseAuthActivity;
import com.syrabex.gorillatracks.BaseContentFragmentHolderActivity;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ConfirmCarFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Lists co-drivers and incoming co-driver requests for one driver. Each action sends one request
 * and most outcomes start a fresh ManageCoDriver fragment rather than editing mDataset in place.
 */
public class CoDriverListingAdapter extends RecyclerView.Adapter<CoDriverListingAdapter.ViewHolder> {

    /**
     * Every callback casts mContext to BaseContentFragmentHolderActivity, so the adapter must be
     * built with such an activity.
     */
    private Context mContext;
    /**
     * mDataset stays null until refreshDataSet. getItemCount reports 0 until then, so no row is
     * bound against it.
     */
    private ArrayList<ApprovedCoDriverDetails> mDataset;
    private ManageCoDriver mManageCoDriver;

    /**
     * manageCoDriver shows and hides progress around each network call.
     */
    public CoDriverListingAdapter(Context context, ManageCoDriver manageCoDriver) {
        this.mContext = context;
        this.mManageCoDriver = manageCoDriver;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.co_driver_list, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Rows are told apart by assignment status. A null or empty status is an approved
        // co-driver this driver can remove. "PENDING" is an incoming assignment request, and
        // "DELETE" is an incoming removal request. The check is case-sensitive. Any other status
        // leaves the holder as it was inflated or recycled, including listeners from an earlier
        // row.
        if (mDataset.get(position).getCoDriverAssignmentStatus() == null ||
                mDataset.get(position).getCoDriverAssignmentStatus().isEmpty()) {
            holder.mCoDriverNameTxt.setText(mDataset.get(position).getName());
            holder.mCoDriverEmailTxt.setVisibility(View.VISIBLE);
            holder.mCoDriverEmailTxt.setText(mDataset.get(position).getCodriverEmail());
            holder.mCoDriverAccept.setVisibility(View.GONE);
            // In approved rows the reject button becomes "remove". Only OK in the confirmation
            // sends the removal request.
            holder.mCoDriverDelete.setText(R.string.remove_heading);
            holder.mCoDriverDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DialogHelper.showAlert(mContext,
                            mContext.getString(R.string.codriver_delete_heading),
                            String.format(mContext.getString(R.string.codriver_removal_confirm_message),
                                    mDataset.get(position).getName()),
                            mContext.getString(R.string.btn_ok),
                            mContext.getString(R.string.btn_cancel),
                            new Runnable() {
                                @Override
                                public void run() {
                                    submitCoDriverRequest(position);
                                }
                            });
                }
            });


        } else if (mDataset.get(position).getCoDriverAssignmentStatus().equals("PENDING")) {
            // The text is the assigner's name followed by the formatted message, which carries the
            // assigner's vehicle name.
            holder.mCoDriverNameTxt.setText(mDataset.get(position).getAssignerName() + String.format(mContext.getString(R.string.codriver_request_accept_confirm_message), mDataset.get(position).getAssignerVehicleName()));
            holder.mCoDriverEmailTxt.setVisibility(View.GONE);
            holder.mCoDriverAccept.setVisibility(View.VISIBLE);
            holder.mCoDriverDelete.setText(holder.mCoDriverDeleteText);
            holder.mCoDriverAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Listeners keep the bind-time position. That index is only meaningful while
                    // mDataset is the same list.
                    approveCoDriverRequest("APPROVED", position);
                }
            });
            holder.mCoDriverDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectCoDriverRequest("DECLINED", position);
                }
            });

        } else if (mDataset.get(position).getCoDriverAssignmentStatus().equals("DELETE")) {
            holder.mCoDriverNameTxt.setText(mDataset.get(position).getAssignerName() + String.format(mContext.getString(R.string.codriver_request_removal_confirm_message), mDataset.get(position).getAssignerVehicleName()));
            holder.mCoDriverEmailTxt.setVisibility(View.GONE);
            holder.mCoDriverAccept.setVisibility(View.VISIBLE);
            holder.mCoDriverDelete.setText(holder.mCoDriverDeleteText);
            holder.mCoDriverAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    approveCoDriverDelete("APPROVED", position);
                }
            });
            holder.mCoDriverDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectCoDriverDelete("DECLINED", position);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // A null dataset counts as empty.
        if (mDataset != null)
            return mDataset.size();
        else
            return 0;
    }

    /**
     * The list is kept by reference and every row is rebound.
     */
    public void refreshDataSet(ArrayList<ApprovedCoDriverDetails> approvedCoDriverDetails) {
        this.mDataset = approvedCoDriverDetails;
        notifyDataSetChanged();
    }


    /**
     * The holder's own onClick does nothing; per-button listeners from onBindViewHolder handle
     * clicks.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView mCoDriverNameTxt;
        private final TextView mCoDriverEmailTxt;
        private final TextView mCoDriverAccept;
        private final TextView mCoDriverDelete;
        private final CharSequence mCoDriverDeleteText;

        public ViewHolder(View v) {
            super(v);

            mCoDriverNameTxt = (TextView) v.findViewById(R.id.co_driver_name);
            mCoDriverEmailTxt = (TextView) v.findViewById(R.id.co_driver_email);
            mCoDriverAccept = (TextView) v.findViewById(R.id.btn_approve);
            mCoDriverDelete = (TextView) v.findViewById(R.id.btn_reject);
            mCoDriverDeleteText = mCoDriverDelete.getText();
        }

        @Override
        public void onClick(View v) {
        }
    }

    //Reject Request api call
    private void rejectCoDriverRequest(final String status, final int position) {
        // The vehicle id is the assigner's vehicle and the driver id is this device's driver. The
        // nested String.valueOf still yields the plain decimal, e.g. 42 becomes "42".
        final int vehicleId = mDataset.get(position).getAssignerVehicleId();
        ConfirmCoDriverRequest config = new ConfirmCoDriverRequest();
        config.setDriverId(String.valueOf(new PreferencesHelper(mContext).getDriverId()));
        config.setCoDriverStatus(status);
        config.setVehicleIdPub(String.valueOf(String.valueOf(vehicleId)));
        if (NetworkUtils.isOnline(mContext)) {
            mManageCoDriver.showProgress();

            NetworkProvider.getProvider().enqueueCall(
                    NetworkProvider.getProvider().getCoDriverService().submitRequestForReject(config),
                    new ApiCallback<Vehicle>() {
                        @Override
                        public void onSuccess(Vehicle result) {
                            ((BaseContentFragmentHolderActivity) mContext).startFragment(new ManageCoDriver());
                            notifyDataSetChanged();
                            mManageCoDriver.hideProgress();
                        }

                        @Override
                        public void onFailure(ApiError error) {
                            ((BaseContentFragmentHolderActivity) mContext).startFragment(new ManageCoDriver());
                            if (mContext == null) {
                                return;
                            }
                            if (mContext instanceof BaseAuthActivity) {
                                ((BaseAuthActivity) mContext).handleError(error);
                            }
                            mManageCoDriver.hideProgress();
                        }
                    });
        } else {
            ((BaseContentFragmentHolderActivity) mContext).startFragment(new ManageCoDriver());
            DialogHelper.showAlert(mContext,
                    mContext.getString(R.string.error),
                    mContext.getString(R.string.network_unavailabel_message));
        }
    }

    //Api call for approving a request
    private void approveCoDriverRequest(final String status, final int position) {
        int vehicleId = mDataset.get(position).getAssignerVehicleId();
        ConfirmCoDriverRequest config = new ConfirmCoDriverRequest();
        config.setDriverId(String.valueOf(new PreferencesHelper(mContext).getDriverId()));
        config.setCoDriverStatus(status);
        config.setVehicleIdPub(String.valueOf(String.valueOf(vehicleId)));
        if (NetworkUtils.isOnline(mContext)) {
            mManageCoDriver.showProgress();
            NetworkProvider.getProvider().enqueueCall(
                    NetworkProvider.getProvider().getCoDriverService().submitRequestForApproval(config),
                    new ApiCallback<Vehicle>() {
                        @Override
                        public void onSuccess(final Vehicle vehicle) {
                            // The vehicle is written locally before ManageCoDriver is restarted,
                            // so the new fragment reads stored data that already has the approved
                            // vehicle.
                            updateVehicleInfo(vehicle);
                            notifyDataSetChanged();
                            mManageCoDriver.hideProgress();


                            ((BaseContentFragmentHolderActivity) mContext).startFragment(new ManageCoDriver());
                        }

                        @Override
                        public void onFailure(ApiError error) {
                            if (mContext == null) {
                                return;
                            }
                            if (mContext instanceof BaseAuthActivity) {
                                ((BaseAuthActivity) mContext).handleError(error);
                            }
                            mManageCoDriver.hideProgress();
                        }
                    });
        } else {
            DialogHelper.showAlert(mContext,
                    mContext.getString(R.string.error),
                    mContext.getString(R.string.network_unavailabel_message));
            ((BaseContentFragmentHolderActivity) mContext).startFragment(new ManageCoDriver());
        }
    }

    private void approveCoDriverDelete(final String status, final int position) {
        int vehicleId = mDataset.get(position).getAssignerVehicleId();
        ConfirmCoDriverRequest config = new ConfirmCoDriverRequest();
        config.setDriverId(String.valueOf(new PreferencesHelper(mContext).getDriverId()));
        config.setCoDriverStatus(status);
        config.setVehicleIdPub(String.valueOf(String.valueOf(vehicleId)));
        if (NetworkUtils.isOnline(mContext)) {
            mManageCoDriver.showProgress();

            NetworkProvider.getProvider().enqueueCall(
                    NetworkProvider.getProvider().getCoDriverService().submitRequestForDeleteApproval(config),
                    new ApiCallback<Vehicle>() {
                        @Override
                        public void onSuccess(Vehicle result) {
                            // No fragment is started here because deleteVehicleInfo picks the next
                            // screen. When there is no current user id, nothing is deleted and the
                            // screen stays as it is.
                            notifyDataSetChanged();
                            deleteVehicleInfo(result);
                            mManageCoDriver.hideProgress();
                        }


                        @Override
                        public void onFailure(ApiError error) {
                            if (mContext == null) {
                                return;
                            }
                            if (mContext instanceof BaseAuthActivity) {
                                ((BaseAuthActivity) mContext).handleError(error);
                            }
                            mManageCoDriver.hideProgress();
                            ((BaseContentFragmentHolderActivity) mContext).startFragment(new ManageCoDriver());
                        }
                    });
        } else {
            DialogHelper.showAlert(mContext,
                    mContext.getString(R.string.error),
                    mContext.getString(R.string.network_unavailabel_message));
            ((BaseContentFragmentHolderActivity) mContext).startFragment(new ManageCoDriver());
        }
    }

    /**
     * Delete the vehicle from the local DB if it is the current user's vehicle
     */
    private void deleteVehicleInfo(final Vehicle vehicle) {
        try {
            // This entity is built only to pass to delete, which matches the row by its id.
            com.syrabex.gorillatrack.model.database.Vehicle smVehcicle = com.syrabex.gorillatrack.model.database.Vehicle.createFromNetwork(vehicle, mContext);

            Long userId = RulesHolder.getInstance().getCurrentUserId();
            BaseContentFragmentHolderActivity mainActivity = (BaseContentFragmentHolderActivity) mContext;

            if (userId != null) {
                User mUserDB = DatabaseProvider.getInstance().getUserDao().queryForId(userId);
                // Only the current user's own vehicle is removed locally. It is taken off the DB
                // user and off the cached logged-in user, then the driver goes to
                // ConfirmCarFragment. Any other vehicle just reloads ManageCoDriver.
                if (mUserDB.getVehicle() != null && mUserDB.getVehicle().getId().equals(vehicle.getId())) {

                    DatabaseProvider.getInstance().getVehicleDao().delete(smVehcicle);

                    mUserDB.setVehicle(null);
                    // The null check covers the case where no logged-in user is cached.
                    if (NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull() != null)
                        NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull().setmVehicle(null);
                    DatabaseProvider.getInstance().getUserDao().update(mUserDB);
                    mainActivity.startFragment(new ConfirmCarFragment());
                } else {
                    mainActivity.startFragment(new ManageCoDriver());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }


    }


    /**
     * Update vehicle info in SQLite
     */
    private void updateVehicleInfo(final Vehicle vehicle) {
        try {
            com.syrabex.gorillatrack.model.database.Vehicle smVehcicle = com.syrabex.gorillatrack.model.database.Vehicle.createFromNetwork(vehicle, mContext);
            // createOrUpdate keys on id, so approving the same vehicle twice leaves one row.
            DatabaseProvider.getInstance().getVehicleDao().createOrUpdate(smVehcicle);


            Long userId = RulesHolder.getInstance().getCurrentUserId();
            if (userId != null) {
                // With isAdd true, the vehicle name goes into today's daily log before the user
                // row points at the vehicle.
                updateCoDriverNameInDB(smVehcicle, true);
                User mUserDB = DatabaseProvider.getInstance().getUserDao().queryForId(userId);
                mUserDB.setVehicle(smVehcicle);
                DatabaseProvider.getInstance().getUserDao().update(mUserDB);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * The ids are the reverse of the confirm methods. Here the driver id is the listed co-driver's
     * and the vehicle id is this driver's own from preferences, sent with status "DELETE".
     */
    private void submitCoDriverRequest(final int assignedVehicleIndex) {
        AssignCoDriverRequest config = new AssignCoDriverRequest();
        config.setDriverId(String.valueOf(mDataset.get(assignedVehicleIndex).getCoDriverId()));
        config.setCoDriverStatus("DELETE");
        config.setVehicleIdPub(String.valueOf(new PreferencesHelper(mContext).getVehicleId()));
        // The name is captured before the async call so the success message can use it.
        String coDriverName = "";
        if (mDataset.get(assignedVehicleIndex) != null) {
            coDriverName = mDataset.get(assignedVehicleIndex).getName();
        }
        final String finalCoDriverName = coDriverName;


        if (NetworkUtils.isOnline(mContext)) {
            mManageCoDriver.showProgress();
            NetworkProvider.getProvider().enqueueCall(
                    NetworkProvider.getProvider().getCoDriverService().assignCoDriver(config),
                    new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            ((BaseContentFragmentHolderActivity) mContext).startFragment(new ManageCoDriver());
                            String message = String.format(mContext.getString(R.string.co_driver_removal_request_success_message),
                                    finalCoDriverName);
                            // Progress stays visible until the user dismisses this info dialog.
                            DialogHelper.showAlert(mContext, mContext.getString(R.string.title_info_txt), message, mContext.getString(R.string.btn_ok), new Runnable() {
                                @Override
                                public void run() {

                                    notifyDataSetChanged();
                                    mManageCoDriver.hideProgress();
                                }
                            });
                        }

                        @Override
                        public void onFailure(ApiError error) {
                            if (error != null) {
                                // Logged as code, a space, then message, e.g. "404 Not Found".
                                ConnectionLog.d("Codriver remove error type", error.getResponseCode() + "" + " " + error.getMessage());
                            }
                            ((BaseContentFragmentHolderActivity) mContext).startFragment(new ManageCoDriver());
                            // handleError receives the error as given, even when null.
                            if (mContext instanceof BaseAuthActivity) {
                                ((BaseAuthActivity) mContext).handleError(error);
                            }
                            mManageCoDriver.hideProgress();
                        }
                    });
        } else {
            ((BaseContentFragmentHolderActivity) mContext).startFragment(new ManageCoDriver());
            DialogHelper.showAlert(mContext,
                    mContext.getString(R.string.error),
                    mContext.getString(R.string.network_unavailabel_message));
        }
    }

    private void rejectCoDriverDelete(final String status, final int position) {
        int vehicleId = mDataset.get(position).getAssignerVehicleId();
        ConfirmCoDriverRequest config = new ConfirmCoDriverRequest();
        config.setDriverId(String.valueOf(new PreferencesHelper(mContext).getDriverId()));
        config.setCoDriverStatus(status);
        config.setVehicleIdPub(String.valueOf(String.valueOf(vehicleId)));
        if (NetworkUtils.isOnline(mContext)) {
            mManageCoDriver.showProgress();
            NetworkProvider.getProvider().enqueueCall(
                    NetworkProvider.getProvider().getCoDriverService().submitRequestForDeleteRejection(config),
                    new ApiCallback<Vehicle>() {
                        @Override
                        public void onSuccess(Vehicle result) {
                            notifyDataSetChanged();
                            ((BaseContentFragmentHolderActivity) mContext).startFragment(new ManageCoDriver());
                            mManageCoDriver.hideProgress();
                        }

                        @Override
                        public void onFailure(ApiError error) {
                            if (mContext == null) {
                                return;
                            }
                            if (mContext instanceof BaseAuthActivity) {
                                ((BaseAuthActivity) mContext).handleError(error);
                            }
                            mManageCoDriver.hideProgress();
                        }
                    });
        } else {
            // When offline, rejecting a removal only shows the alert and starts no fragment.
            DialogHelper.showAlert(mContext,
                    mContext.getString(R.string.error),
                    mContext.getString(R.string.network_unavailabel_message));
        }
    }

    /**
     * Today's non-pending daily log of the current user, or null
     */
    private static DailyLog getCurrentDailyLog() throws SQLException {
        // "Today" is the RulesHolder calendar formatted by DateFormatter and compared as a string
        // to "day". With no match this returns null; with several, the first one.
        String currDate = DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar());
        DailyLog log = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().where().ne("pending", true)
                .and().eq("day", currDate)
                .and().eq("idDriver", RulesHolder.getInstance().getCurrentUserId()).queryForFirst();
        return log;
    }

    /**
     * Update codriver names from dailylog
     */
    private void updateCoDriverNameInDB(com.syrabex.gorillatrack.model.database.Vehicle vehicleDb, boolean isAdd) {
        // The daily log is only touched when a logged-in user is cached and has a vehicle.
        if (NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull() != null && NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull().getVehicle() != null) {
            try {
                DailyLog dailyLog = getCurrentDailyLog();
                if (dailyLog != null) {
                    // Names are appended with a comma. A null name with "Truck 7" gives "Truck 7",
                    // and "Truck 7" plus "Van 2" gives "Truck 7, Van 2". The contains test is a
                    // substring match. When the name is already present, the names are kept. When
                    // isAdd is false, the log's vehicle is cleared and its name set to "".
                    if (isAdd) {
                        if (dailyLog.getVehicleName() == null || !dailyLog.getVehicleName().contains(vehicleDb.getName()))
                            dailyLog.setVehicleName(dailyLog.getVehicleName() != null ? dailyLog.getVehicleName() + ", " + vehicleDb.getName() : vehicleDb.getName());
                    } else {
                        dailyLog.setVehicle(null);
                        dailyLog.setVehicleName("");
                    }
                    DatabaseProvider.getInstance().getDailyLogDao().update(dailyLog);
                } else {
                    // A missing log for today is only logged, and nothing is created.
                    Log.d("Exception", "dailyLog null");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
