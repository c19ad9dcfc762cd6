/*
 * Shows the co-drivers linked to the signed-in driver's vehicle in a list and lets one be removed.
 * On each start, initAdapter clears the list and binds a fresh adapter, then fetchPendingRequests
 * loads pending approvals, and only after they arrive does fetchCoDriverList append the vehicle's
 * co-drivers after them. The shared row list therefore holds pending rows first and co-driver rows
 * last, and mCoDriverList keeps the raw responses for that last part. A row click reaches
 * submitCoDriverRequest through recyclerViewClickListener, which sends a DELETE status for that
 * co-driver and reopens this screen once the user confirms.
 */
package com.syrabex.gorillatracks.driverscreens.codriver;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.network.ApprovedCoDriverDetails;
import com.syrabex.gorillatrack.model.network.AssignCoDriverRequest;
import com.syrabex.gorillatrack.model.network.CoDriverResponse;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Uses startFragment, showProgress, hideProgress and handleError from ContentFragment for
 * navigation, the progress indicator and error reporting.
 */
public class ManageCoDriver extends ContentFragment {
    private Context mContext;
    private FrameLayout mMainLayout;
    private RecyclerView mRecyclerView;
    /**
     * Rows bound to the adapter: pending approvals first, then one entry per co-driver built from
     * name, id and email.
     */
    private ArrayList<ApprovedCoDriverDetails> approvedCoDriverDetailsArrayList;
    private FloatingActionButton mAddCoDriverBtn;
    private TextView mDefaultText;
    private CoDriverListingAdapter mCoDriverListingAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Raw responses from the last non-empty co-driver fetch, in the same order as the tail of the
     * row list; null until then, which makes submitCoDriverRequest do nothing.
     */
    private CoDriverResponse[] mCoDriverList;


    public static ManageCoDriver newInstance() {
        return new ManageCoDriver();
    }

    public static ContentFragment newInstance(ArrayList<ApprovedCoDriverDetails> response) {
        Bundle bundle = new Bundle();
        // Packs the given list into the fragment arguments under the key coDriversList.
        bundle.putParcelableArrayList("coDriversList", response);
        ManageCoDriver fragment = new ManageCoDriver();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public int getTitle() {
        return R.string.fragment_manage_co_drivers_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        approvedCoDriverDetailsArrayList = new ArrayList<>();
        getArguments();
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        mMainLayout = (FrameLayout) inflater.inflate(R.layout.fragment_manage_co_driver, container, false);
        mAddCoDriverBtn = mMainLayout.findViewById(R.id.add_codriver);
        mDefaultText = mMainLayout.findViewById(R.id.default_text);
        mAddCoDriverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFragment(new AddCodriverFragment());
            }
        });
        return mMainLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // initAdapter must run before the fetch so the callbacks append to the new list and
        // adapter; doing it on every start also keeps rows from an earlier visit from being
        // duplicated.
        initAdapter();

        fetchPendingRequests();
    }

    /**
     * Returns without a request if there is no current user id, no stored user for it, or no
     * vehicle on that user; an offline device gets an alert instead, and a database failure is
     * only printed.
     */
    private void fetchCoDriverList() {
        if (NetworkUtils.isOnline(getActivity())) {
            Long currentUserId = RulesHolder.getInstance().getCurrentUserId();
            if (currentUserId != null) {
                try {
                    User user = DatabaseProvider.getInstance().getUserDao().queryForId(currentUserId);
                    if (user != null) {
                        Vehicle vehicle = user.getVehicle();
                        if (vehicle != null) {
                            NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getCoDriverService().getCoDriversListWithoutDate(vehicle.getId()), new ApiCallback<CoDriverResponse[]>() {
                                @Override
                                public void onSuccess(CoDriverResponse[] responses) {
                                    if (responses != null) {
                                        if (responses.length > 0) {
                                            // Stored only for a non-empty reply, so an empty or
                                            // null reply leaves mCoDriverList null and removal
                                            // stays disabled.
                                            mCoDriverList = responses;
                                            for (CoDriverResponse response : responses) {

                                                // Display name is first and last name joined by one
                                                // space.
                                                ApprovedCoDriverDetails approvedCoDriverDetails = new ApprovedCoDriverDetails
                                                        (response.getFirstName() + " " + response.getLastName(), response.getId(), response.getEmail());
                                                approvedCoDriverDetailsArrayList.add(approvedCoDriverDetails);

                                            }
                                        }
                                    }
                                    // Checked after appending, so the placeholder text shows only
                                    // when neither pending rows nor co-drivers were found.
                                    if (approvedCoDriverDetailsArrayList.size() == 0) {
                                        mDefaultText.setVisibility(View.VISIBLE);
                                        mRecyclerView.setVisibility(View.GONE);

                                    }
                                    mCoDriverListingAdapter.refreshDataSet(approvedCoDriverDetailsArrayList);
                                }

                                @Override
                                public void onFailure(ApiError error) {
                                    // Errors are passed on first and then logged with their
                                    // localized message when present.
                                    handleError(error);
                                    if (error != null) {
                                        ConnectionLog.d("Codriver response status", "" + error.getLocalizedMessage());
                                    }

                                }
                            });
                        }
                    }
                } catch (SQLException sqlE) {
                    sqlE.printStackTrace();
                }
            }

        } else {
            DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.network_unavailabel_message));
        }
    }

    /**
     * Shows progress for the pending-approval call; on success the co-driver fetch is chained from
     * the callback, while on failure it is skipped and the list keeps only what initAdapter set.
     */
    private void fetchPendingRequests() {

        if (NetworkUtils.isOnline(getActivity())) {
            showProgress();
            NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getCoDriverService().getPendingCoDriverApprovals(), new ApiCallback<ArrayList<ApprovedCoDriverDetails>>() {
                @Override
                public void onSuccess(ArrayList<ApprovedCoDriverDetails> response) {
                    // The reply can arrive after the fragment is detached, where getString and the
                    // views are no longer usable, so the callback stops there.
                    if (getActivity() == null) {
                        return;
                    }
                    if (response != null) {
                        if (response.size() > 0) {
                            approvedCoDriverDetailsArrayList.addAll(response);
                            mCoDriverListingAdapter.notifyDataSetChanged();
                        }
                    }
                    // Starting the co-driver fetch only after pending rows are added keeps them
                    // ahead of co-driver rows, the order submitCoDriverRequest's index arithmetic
                    // relies on.
                    fetchCoDriverList();
                    hideProgress();
                }

                @Override
                public void onFailure(ApiError error) {
                    if (getActivity() == null) {
                        return;
                    }
                    handleError(error);
                    hideProgress();
                }
            });
        } else {
            DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.network_unavailabel_message));
            hideProgress();
        }
    }


    private void initAdapter() {

        approvedCoDriverDetailsArrayList = new ArrayList<>();
        // Cleared together with the row list so responses from an earlier start cannot be indexed
        // against the new rows.
        mCoDriverList = null;

        mRecyclerView = mMainLayout.findViewById(R.id.co_drivers_search_list);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mCoDriverListingAdapter = new CoDriverListingAdapter(getActivity(), this);
        mCoDriverListingAdapter.refreshDataSet(approvedCoDriverDetailsArrayList);
        // The adapter is attached with the empty list, so rows appear only as the fetch callbacks
        // fill it.
        mRecyclerView.setAdapter(mCoDriverListingAdapter);
    }

    /**
     * Each row click is forwarded with its adapter position to submitCoDriverRequest.
     */
    RecyclerViewClickListener recyclerViewClickListener = new RecyclerViewClickListener() {
        @Override
        public void onRecyclerViewItemClick(int position) {
            submitCoDriverRequest(position);
        }
    };

    public interface RecyclerViewClickListener {

        void onRecyclerViewItemClick(int position);
    }

    /**
     * Maps an adapter position to a co-driver response and asks the server to remove that
     * co-driver from the vehicle; clicks on pending rows fall outside the range and are ignored.
     */
    private void submitCoDriverRequest(int position) {

        // create assign co driver request
        if (mCoDriverList == null) {
            return;
        }
        // Pending rows sit before co-driver rows, so their count is subtracted: with 2 pending and
        // 3 co-drivers the list holds 5, the offset is 2, position 3 gives index 1, and positions
        // 0 and 1 give negatives.
        int index = position - (approvedCoDriverDetailsArrayList.size() - mCoDriverList.length);
        if (index < 0 || index >= mCoDriverList.length) {
            return;
        }
        AssignCoDriverRequest request = new AssignCoDriverRequest();
        request.setDriverId(String.valueOf(mCoDriverList[index].getId()));
        request.setCoDriverStatus("DELETE");
        // The vehicle id comes from stored preferences, not from the user record used when
        // fetching.
        request.setVehicleIdPub(String.valueOf(new PreferencesHelper(getActivity()).getVehicleId()));
        // Name is captured before the call so the success message can show it after the request
        // completes.
        String finalCoDriverName = mCoDriverList[index] != null ?
                String.format("%s %s", mCoDriverList[index].getFirstName(), mCoDriverList[index].getLastName()) : "";
        // Offline clicks send nothing and show no alert.
        if (NetworkUtils.isOnline(getActivity())) {
            NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().
                    getCoDriverService().assignCoDriver(request), new ApiCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    hideProgress();
                    // The localized message takes the co-driver's full name as its format
                    // argument.
                    final String successMessage = String.format(getString(R.string.co_driver_removal_request_success_message), finalCoDriverName);
                    DialogHelper.showAlert(getActivity(), getString(R.string.title_info_txt), successMessage,
                            getString(R.string.btn_ok), new Runnable() {
                                @Override
                                public void run() {
                                    // A fresh instance is opened after OK so the list is fetched
                                    // again and the removed co-driver no longer appears.
                                    startFragment(ManageCoDriver.newInstance());
                                }
                            }
                    );
                }

                @Override
                public void onFailure(ApiError error) {
                    hideProgress();
                    handleError(error);
                }
            });
        }

    }


}
