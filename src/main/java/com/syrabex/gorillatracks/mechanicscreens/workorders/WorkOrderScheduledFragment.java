/*
 * Shows the current user's scheduled work orders grouped by day in an expandable list, with a
 * refresh menu item. On creation it starts a network sync and, at the same time, fills the list
 * from the local database, so saved orders appear while the sync runs. The sync observer reloads
 * from the database when the sync completes or fails, and it clears the mWorkOrderSyncing flag
 * that syncWorkorders checks before starting. The list and the empty-state text are toggled so
 * that only one of them is visible.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.helpers.WorkOrderHelper;
import com.syrabex.gorillatracks.mechanicscreens.workorders.adapters.GroupedByDayWorkOrdersAdapter;
import com.syrabex.gorillatracks.mechanicscreens.workorders.tasks.SyncWorkOrdersDataTask;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;
import java.util.List;

public class WorkOrderScheduledFragment extends ContentFragment {
    private ExpandableListView mList;
    private TextView           mEmptyTextView;

    private GroupedByDayWorkOrdersAdapter mAdapter;

    /**
     * Opening a child row pushes the details screen for that order's id onto the back stack.
     */
    private final GroupedByDayWorkOrdersAdapter.OnDetail mOnDetailClick = new GroupedByDayWorkOrdersAdapter.OnDetail() {
        @Override
        public void onWorkOrderDetail(WorkOrder workOrder) {
            startFragmentWithStacking(WorkOrderScheduledDetailsFragment.create(workOrder.getId()));
        }
    };

    /**
     * Set when a sync starts and cleared only in onError or onComplete of the observer, so a
     * refresh during a running sync does nothing.
     */
    private boolean mWorkOrderSyncing = false;

    private ResourceObserver<? super Long> getOnRefreshDoneObserver() {
        return new ResourceObserver<Long>() {
            @Override
            public void onNext(Long value) {
                // A progress value only hides the spinner, and the data is not reloaded here. The
                // list is shown if it already has groups, but it is never hidden at this point.
                hideProgress();
                if (mAdapter.getGroupCount() != 0) {
                    mList.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable e) {
                mWorkOrderSyncing = false;
                hideProgress();

                // A failed sync still reloads from the database, so the screen shows whatever was
                // stored before the failure.
                getWorkordersFromDB();
                if (mAdapter.getGroupCount() != 0) {
                    mList.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onComplete() {
                // Reloads before deciding visibility, so the group count checked below is the one
                // after the sync.
                getWorkordersFromDB();
                mWorkOrderSyncing = false;
                hideProgress();
                if (mAdapter.getGroupCount() != 0) {
                    mList.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                } else {
                    mList.setVisibility(View.GONE);
                    mEmptyTextView.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_sorted_workorders, container, false);

        mList = (ExpandableListView) view.findViewById(R.id.list_orders);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
        mAdapter = new GroupedByDayWorkOrdersAdapter(getActivity(), mOnDetailClick);

        // The sync runs asynchronously, so the database read below happens before its results
        // arrive.
        syncWorkorders();

        try {
            List<WorkOrder> workOrders = WorkOrderHelper.getScheduledWorkOrders(RulesHolder.getInstance().getCurrentUserId());
            mAdapter.setData(workOrders);
            if(workOrders != null)
                mEmptyTextView.setVisibility(View.GONE);

            if(workOrders != null && !workOrders.isEmpty()){
                mList.setVisibility(View.VISIBLE);
                mEmptyTextView.setVisibility(View.GONE);
            } else {
                mList.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.VISIBLE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mList.setAdapter(mAdapter);

        // Groups start collapsed, so each one is expanded to show every order at once.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mList.expandGroup(i);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu inflated here holds only the refresh item, so any selection triggers a sync.
        syncWorkorders();

        return true;
    }

    private void syncWorkorders() {
        if (mWorkOrderSyncing)
            return;

        // Offline requests return before the flag is set, so a later refresh can try again.
        boolean isOnline = NetworkUtils.isOnline(getActivity());
        if (!isOnline)
            return;

        mWorkOrderSyncing = true;

        showProgress();
        // The observer is tied to this fragment's subscriptions through addSubscription from
        // ContentFragment.
        addSubscription(SyncWorkOrdersDataTask.createTask(getActivity()), getOnRefreshDoneObserver());
    }

    private void getWorkordersFromDB() {
        try {
            // The data is rebuilt from scratch, and the groups are expanded again afterwards
            // because the list collapses groups it has not seen yet.
            mAdapter.clear();
            List<WorkOrder> workOrders = WorkOrderHelper.getScheduledWorkOrders(RulesHolder.getInstance().getCurrentUserId());
            mAdapter.setData(workOrders);

            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                mList.expandGroup(i);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getTitle() {
        return R.string.fragment_workorder_scheduled_title;
    }
}
