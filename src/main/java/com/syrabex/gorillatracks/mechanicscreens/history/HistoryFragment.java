/*
 * Shows the current user's work order history in an expandable list grouped by day, with an
 * optional single-day filter. When the view is built it loads orders from the local database
 * straight away and, if online and no sync is running, starts a history sync; when the sync
 * finishes or fails, the database is read again and the progress indicator is hidden. The filter
 * is a year-month-day string that is picked in a date picker, cleared by a button, passed to the
 * adapter and saved in the instance state bundle. Groups are expanded again after each data or
 * filter change because the adapter's set of groups changes with them.
 */
package com.syrabex.gorillatracks.mechanicscreens.history;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.helpers.HistoryHelper;
import com.syrabex.gorillatracks.mechanicscreens.history.adapters.GroupedByDayWorkOrdersAdapter;
import com.syrabex.gorillatracks.mechanicscreens.workorders.tasks.SyncWorkOrdersHistoryTask;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;
import java.util.Calendar;

public class HistoryFragment extends ContentFragment {

    /**
     * Field indicates that sync orders in progress
     */
    private boolean mWorkOrderSyncing = false;
    private ExpandableListView mList;
    private GroupedByDayWorkOrdersAdapter mAdapter;
    /**
     * Null means every day is shown; otherwise it holds the string built in onDateSet and must
     * equal a day key in the adapter exactly, because the adapter matches it by string equality.
     */
    private String mFilterDate;
    private TextView mSerachText;

    /**
     * Opens the detail screen on the back stack for the tapped order, identified only by its id.
     */
    private GroupedByDayWorkOrdersAdapter.OnDetail mOnDetailClick = new GroupedByDayWorkOrdersAdapter.OnDetail() {
        @Override
        public void onWorkOrderDetail(WorkOrder item) {
            startFragmentWithStacking(HistoryDetailsFragment.create(item.getId()));
        }
    };
    /**
     * onNext only hides progress and reveals a non-empty list. Reloading from the database and
     * clearing the sync flag happen only on the terminal onError and onComplete calls.
     */
    private ResourceObserver<? super Long> getOnRefreshDoneObserver() {
        return new ResourceObserver<Long>() {
            @Override
            public void onNext(Long workOrdersWorkOrders) {
                hideProgress();
                if (mAdapter.getGroupCount() != 0) {
                    mList.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Even when the sync fails, reloading shows whatever the local database already
                // holds.
                getWorkordersFromDB();
                // Clearing the flag lets a later syncWorkorders call start a new sync.
                mWorkOrderSyncing = false;
                hideProgress();
                // The list is made visible only when at least one group exists under the current
                // filter.
                if (mAdapter.getGroupCount() != 0) {
                    mList.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onComplete() {
                getWorkordersFromDB();
                mWorkOrderSyncing = false;
                hideProgress();
                if (mAdapter.getGroupCount() != 0) {
                    mList.setVisibility(View.VISIBLE);
                }

            }
        };
    }
    private static final String KEY_FILTER = "key_filter";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null filter is stored as is, so a restored null again means unfiltered.
        outState.putString(KEY_FILTER, mFilterDate);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }

        // An existing filter is overwritten only if the bundle really has the key.
        if (savedInstanceState.containsKey(KEY_FILTER)) {
            mFilterDate = savedInstanceState.getString(KEY_FILTER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater l = LayoutInflater.from(getActivity());
        View v = l.inflate(R.layout.fragment_history, container, false);

        mList = (ExpandableListView) v.findViewById(R.id.list_orders);
        mAdapter = new GroupedByDayWorkOrdersAdapter(getActivity(), mOnDetailClick);
        mList.setAdapter(mAdapter);

        // The sync runs asynchronously, so the database load on the next line fills the list first
        // and the observer reloads it once the sync ends.
        syncWorkorders();
        getWorkordersFromDB();
        mSerachText = (TextView) v.findViewById(R.id.txt_date);
        mSerachText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no filter the picker opens on the RulesHolder calendar; with a filter it
                // opens on the filtered day.
                Calendar c = RulesHolder.getInstance().getCalendar();
                if (mFilterDate != null) {
                    c = DateFormatter.getDateFromDateStr(mFilterDate);
                }
                int year = c.get(Calendar.YEAR);
                int monthOfYear = c.get(Calendar.MONTH);
                int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), com.pt.sdk.R.style.Theme_AppCompat_Light_Dialog_Alert,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Calendar months are zero-based, hence the +1. Month and day are
                                // padded to two digits, so month index 2 and day 7 give "-03-07"
                                // after the year. The result must have the same form as the work
                                // orders' begin dates or no group will match.
                                mFilterDate = year + "-" + (monthOfYear + 1 < 10 ? "0" : "") + (monthOfYear + 1)
                                        + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
                                mSerachText.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(mFilterDate)));
                                mSerachText.setTextColor(getResources().getColor(R.color.main_white));
                                mAdapter.setFilter(mFilterDate);
                                // The adapter now has zero or one group, so expansion is
                                // reapplied.
                                expandAll();
                            }
                        }, year, monthOfYear, dayOfMonth);
                datePickerDialog.show();
            }
        });
        v.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null filter restores all days in the adapter.
                mFilterDate = null;
                mSerachText.setText(R.string.fragmnet_history_search_hint);
                mSerachText.setTextColor(getResources().getColor(R.color.main_grey));
                mAdapter.setFilter(null);
                expandAll();
            }
        });
        // The saved filter is read here too, so the header text and the adapter filter are set
        // while the view is being built.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_FILTER)) {
            mFilterDate = savedInstanceState.getString(KEY_FILTER);
        }
        if (mFilterDate != null) {
            mSerachText.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(mFilterDate)));
            mAdapter.setFilter(mFilterDate);
            expandAll();
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Expands groups again each time the fragment becomes visible.
        expandAll();
    }

    private void expandAll() {
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mList.expandGroup(i);
        }
    }

    /**
     * Does nothing if a sync is already running or the device is offline; in both cases only local
     * data is shown.
     */
    private void syncWorkorders() {
        if (mWorkOrderSyncing) {
            return;
        }
        if (!NetworkUtils.isOnline(getActivity())) {
            return;
        }

        // The flag is set before subscribing, so a second call during the sync returns early.
        mWorkOrderSyncing = true;
        showProgress();
        addSubscription(SyncWorkOrdersHistoryTask.createTask(getActivity()), getOnRefreshDoneObserver());
    }

    private void getWorkordersFromDB() {
        try {
            // setData replaces both collections and notifies the list, so clearing first only
            // empties the old data.
            mAdapter.clear();
            mAdapter.setData(HistoryHelper.getWorkOrders(RulesHolder.getInstance().getCurrentUserId()));
            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                mList.expandGroup(i);
            }
        } catch (SQLException e) {
            // A database error is only printed to the log.
            e.printStackTrace();
        }
    }

    @Override
    public int getMenuId() {
        return R.id.menu_history;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_history_title;
    }
}
