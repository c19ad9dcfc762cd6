/*
 * Lets a driver search for a co-driver by name and send an assignment request. Each edit of the
 * search field sends a search call, and the returned array is stored in mCoDriverList and handed
 * to the adapter, so a tapped row position indexes the same array. Tapping a row asks for
 * confirmation, then posts a PENDING assignment with the saved vehicle id and, on success, opens
 * ManageCoDriver through the alert's callback. The views and adapter are built in onStart from the
 * layout inflated in onCreateView, and mContext comes from onAttach.
 */
package com.syrabex.gorillatracks.driverscreens.codriver;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.AssignCoDriverRequest;
import com.syrabex.gorillatrack.model.network.CoDriverDetails;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;

public class AddCodriverFragment extends ContentFragment implements View.OnClickListener {
    private EditText mSearchCoDriver;
    private FrameLayout mMainLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CoDriverAdapter mCoDriverAdapter;
    private ImageView mClearButton;
    private Context mContext;
    private ProgressBar mProgressBar;
    /**
     * Latest search results; stays null until the first search succeeds, and row positions from
     * the adapter index into it.
     */
    private CoDriverDetails[] mCoDriverList;

    /**
     * Returns a fresh fragment; the context it needs is picked up later in onAttach.
     */
    public static AddCodriverFragment newInstance(Context context) {
        AddCodriverFragment fragment = new AddCodriverFragment();
        return fragment;
    }

    /**
     * Builds the full name for the prompt and defers the request to the confirm action; the cancel
     * action does nothing.
     */
    CoDriverAdapter.RecyclerViewClickListener mRecyclerViewClickListener = new CoDriverAdapter.RecyclerViewClickListener() {
        public void onRecyclerViewItemClick(final int position) {
            final String coDriverFN = mCoDriverList[position].getFirstName();
            final String coDriverLN = mCoDriverList[position].getLastName();
            final String message = coDriverFN + " " + coDriverLN;
//        show alert
            DialogHelper.askConfirm(getActivity(), getString(R.string.title_co_driver_request), String.format(getString(R.string.co_driver_request_string), message), getString(R.string.btn_send), getString(R.string.btn_cancel), new Runnable() {
                        @Override
                        public void run() {
                            submitCoDriverRequest(position);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
        }
    };

    private void submitCoDriverRequest(int position) {
        // The list may have been replaced by a newer search while the dialog was open, so a
        // position past its end is dropped without a request.
        if (position >= mCoDriverList.length)
            return;
        AssignCoDriverRequest request = new AssignCoDriverRequest();

        request.setDriverId(String.valueOf(mCoDriverList[position].userId));
        request.setCoDriverStatus("PENDING");
        request.setVehicleIdPub(String.valueOf(new PreferencesHelper(getActivity()).getVehicleId()));

        // When offline, nothing is sent and no message is shown.
        if (NetworkUtils.isOnline(mContext))
            NetworkProvider.getProvider().
                    enqueueCall(NetworkProvider.getProvider().getCoDriverService().assignCoDriver(request), new ApiCallback<Void>(){
                        @Override
                        public void onSuccess(Void dataCoDriver) {
                            hideProgress();
                            DialogHelper.showAlert(mContext, getString(R.string.title_info_txt), getString(R.string.co_driver_request_success_message), getString(R.string.btn_ok), new Runnable() {
                                @Override
                                public void run() {
                                    startFragment(new ManageCoDriver());
                                }
                            });
                        }

                        @Override
                        public void onFailure(ApiError apiError) {
                            hideProgress();
                            handleError(apiError);
                        }
                    });
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        mMainLayout = (FrameLayout)inflater.inflate(R.layout.fragment_add_codriver, container, false);
        return mMainLayout;
    }

    @Override
    public void onStart() {
        // The adapter is attached before the search watcher, so any result callback finds an
        // adapter to fill; both rely on mMainLayout from onCreateView.
        initAdapter();
        initViews();
        super.onStart();
    }

    private void initViews() {

        mSearchCoDriver = (EditText) mMainLayout.findViewById(R.id.search_co_driver);
        mClearButton = (ImageView) mMainLayout.findViewById(R.id.button_clear);
        mProgressBar = (ProgressBar)mMainLayout.findViewById(R.id.progress_bar);
        mSearchCoDriver.addTextChangedListener(new mSearchStringWatcher());

        mClearButton.setOnClickListener(this);
    }

    private void initAdapter() {
//        initialize the Adapter
        mRecyclerView = (RecyclerView)mMainLayout.findViewById(R.id.co_driver_list);
        mRecyclerView.setHasFixedSize(true);

        // Uses the context stored in onAttach, which runs before onStart.
        mLayoutManager = new LinearLayoutManager(mContext);

        mRecyclerView.setLayoutManager((LinearLayoutManager)mLayoutManager);

        mCoDriverAdapter = new CoDriverAdapter();
        mCoDriverAdapter.setRecyclerViewItemClickListener(mRecyclerViewClickListener);
        mRecyclerView.setAdapter(mCoDriverAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        // Keeps the activity as context for the layout manager, the online check and the success
        // alert.
        mContext = activity;
        super.onAttach(activity);
    }

    class mSearchStringWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateCoDriverSearch();
        }

        private void updateCoDriverSearch() {
            // Blank or whitespace-only text returns before any request; a reply still pending for
            // earlier text is then dropped by the check in onSuccess, since the field no longer
            // matches.
            if (mSearchCoDriver.getText().toString().trim().equals(""))
                return;
            // The untrimmed text is sent, so leading or trailing spaces reach the search call.
            final String searchString = mSearchCoDriver.getText().toString();
            if (searchString.length() < 1) {
                updateViews();
                return;
            }
            mProgressBar.setVisibility(View.VISIBLE);

            // Example: typing "an" sends two searches, for "a" and "an"; if "a" answers last, its
            // result is ignored because the field reads "an".
            NetworkProvider.getProvider().enqueueCall(
                    NetworkProvider.getProvider().getCoDriverService().searchCoDriver(searchString), new ApiCallback<CoDriverDetails[]>() {
                        @Override
                        public void onSuccess(CoDriverDetails[] coDriverDetails) {
                            mProgressBar.setVisibility(View.INVISIBLE);
                            // Results for text that is no longer in the search field are dropped.
                            if (!searchString.equals(mSearchCoDriver.getText().toString()))
                                return;
                            // The field and the adapter get the same array, keeping tapped
                            // positions aligned with the names shown.
                            mCoDriverList = coDriverDetails;
                            mCoDriverAdapter.setmDataset(mCoDriverList);
                        }

                        @Override
                        public void onFailure(ApiError apiError) {
                            // On failure the current list is left unchanged.
                            handleError(apiError);
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_clear) {
            // Clearing empties the adapter first; setting the text afterward fires the watcher,
            // which returns at the blank-text check.
            updateViews();
        }
    }

    private void updateViews() {
        // Null checks cover calls made before onStart has built the adapter and field.
        if (null != mCoDriverAdapter) {
            mCoDriverAdapter.clear();
            mCoDriverAdapter.notifyDataSetChanged();
        }
        if (null != mSearchCoDriver)
            mSearchCoDriver.setText("");
    }

    @Override
    public int getTitle() {
        // String resource id used as this screen's title.
        return R.string.fragment_search_codriver_title;
    }
}
