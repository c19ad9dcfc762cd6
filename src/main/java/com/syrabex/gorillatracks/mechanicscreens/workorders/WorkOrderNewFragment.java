/*
 * Lists the current user's work orders and refreshes them through a sync task. sync() clears the
 * adapter and subscribes to SyncWorkOrdersDataTask, whose observer inserts or replaces each work
 * order id it emits and, on completion or error, reloads the whole list from the database.
 * mWorkOrderSyncing blocks a second sync until the first ends, and the list layout and empty text
 * are switched by whether the adapter has items. Tapping an entry opens
 * WorkOrderNewDetailsFragment, whose scheduling flow starts this fragment again.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.helpers.WorkOrderHelper;
import com.syrabex.gorillatracks.mechanicscreens.workorders.adapters.WorkOrdersArrayAdapter;
import com.syrabex.gorillatracks.mechanicscreens.workorders.tasks.SyncWorkOrdersDataTask;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;

/**
 * Fragment work with 'scheduled' workorders
 */
public class WorkOrderNewFragment extends ContentFragment {

    private ListView mListView;
    private LinearLayout mWorkOrdersLayout;
    private TextView mEmptyTextView;
    private WorkOrdersArrayAdapter mWorkOrdersArrayAdapter;

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Entries lacking a service type or a state are ignored on tap, so the details screen
            // opens only for complete ones.
            WorkOrder workOrder = mWorkOrdersArrayAdapter.getItem(position);
            if (workOrder.getServiceType() != null && workOrder.getState() != null) {
                startFragmentWithStacking(WorkOrderNewDetailsFragment.create(workOrder.getId()));
            }
        }
    };

    // flag is order sync with WebService
    private boolean mWorkOrderSyncing = false;

    private ResourceObserver<? super Long> getOnRefreshDoneObserver() {
        return new ResourceObserver<Long>() {

            @Override
            public void onComplete() {
                // The adapter is rebuilt from the database for the current user, so entries added
                // one by one in onNext are replaced by the full stored list.
                mWorkOrdersArrayAdapter.clear();
                try {
                    mWorkOrdersArrayAdapter.addAll(WorkOrderHelper.getAllWorkOrders(RulesHolder.getInstance().getCurrentUserId()));
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // The list is shown once it has items; otherwise the empty-state view is shown.
                if (mWorkOrdersArrayAdapter.getCount() != 0) {
                    mWorkOrdersLayout.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                } else {
                    mWorkOrdersLayout.setVisibility(View.GONE);
                    mEmptyTextView.setVisibility(View.VISIBLE);
                }

                hideProgress();
                // Clearing the flag lets the next refresh run.
                mWorkOrderSyncing = false;
            }

            @Override
            public void onError(Throwable e) {
                // On error the stored list is still loaded so the screen shows what the database
                // holds; unlike onComplete, the views are only switched when the list has items,
                // never back to the empty text.
                e.printStackTrace();
                hideProgress();
                mWorkOrderSyncing = false;
                mWorkOrdersArrayAdapter.clear();
                try {
                    mWorkOrdersArrayAdapter.addAll(WorkOrderHelper.getAllWorkOrders(RulesHolder.getInstance().getCurrentUserId()));
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
                if (mWorkOrdersArrayAdapter.getCount() != 0) {
                    mWorkOrdersLayout.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNext(Long workOrderId) {
                try {
                    // Each emitted id is reloaded for the current user; a null result is skipped.
                    WorkOrder workOrder = WorkOrderHelper.getWorkOrderById(workOrderId, RulesHolder.getInstance().getCurrentUserId());
                    boolean replaceExisted = false;
                    if (workOrder != null) {
                        // An entry with the same id is replaced in place, keeping its position:
                        // with ids 4, 7, 9 shown, a new copy of 7 goes back in at index 1.
                        // Otherwise it is appended.
                        for (int i = 0; i < mWorkOrdersArrayAdapter.getCount(); i++) {
                            Long currentId = mWorkOrdersArrayAdapter.getItem(i).getId();
                            if (currentId != null && currentId.equals(workOrder.getId())) {
                                replaceExisted = true;
                                mWorkOrdersArrayAdapter.remove(mWorkOrdersArrayAdapter.getItem(i));
                                mWorkOrdersArrayAdapter.insert(workOrder, i);
                                mWorkOrdersArrayAdapter.notifyDataSetChanged();
                                break;
                            }
                        }

                        if (!replaceExisted) {
                            mWorkOrdersArrayAdapter.add(workOrder);
                        }
                        // Progress is hidden as soon as the first work order arrives, before the
                        // sync ends.
                        hideProgress();
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (mWorkOrdersArrayAdapter.getCount() != 0) {
                    mWorkOrdersLayout.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                }
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workorders, null);

        mListView = (ListView) view.findViewById(R.id.list_workorders);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
        mWorkOrdersLayout = view.findViewById(R.id.layout_workorders);

        mWorkOrdersArrayAdapter = new WorkOrdersArrayAdapter(getActivity(), R.layout.listitem_mechanics_listview);
        // A freshly built adapter with no items starts a sync, and the empty text shows until
        // results arrive.
        if (mWorkOrdersArrayAdapter.isEmpty()) {
            sync();
            mWorkOrdersLayout.setVisibility(View.GONE);
            mEmptyTextView.setVisibility(View.VISIBLE);
        }

        mListView.setAdapter(mWorkOrdersArrayAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        // The downloading notice is shown on each view creation, whether or not a sync started.
        Toast.makeText(getActivity(),getString(R.string.fragment_workorder_downloading), Toast.LENGTH_SHORT).show();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.refresh_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not only refresh, starts a sync and is reported as handled.
        sync();

        return true;
    }

    private void sync() {
        // A sync already running makes this call a no-op; the flag is cleared in the observer's
        // onComplete or onError.
        if (mWorkOrderSyncing) {
            return;
        }

        mWorkOrderSyncing = true;
        showProgress();
        // Clearing first lets onNext fill the list afresh as ids arrive.
        mWorkOrdersArrayAdapter.clear();
        addSubscription(SyncWorkOrdersDataTask.createTask(getActivity()), getOnRefreshDoneObserver());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Loads the last user that logged in successfully; getActivity() is available here
            // because super.onAttach has run.
            User user = DatabaseProvider.getInstance().getUserDao().
                    queryForId(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserId());
            // The name is written only when the activity layout has a txt_username view.
            if (user != null && getActivity().findViewById(R.id.txt_username) != null) {
                ((TextView) getActivity().findViewById(R.id.txt_username)).setText(user.getFirstName() + " " + user.getLastName());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getMenuId() {
        return R.id.menu_workorders_scheduled;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_workorder_new_title;
    }

}
