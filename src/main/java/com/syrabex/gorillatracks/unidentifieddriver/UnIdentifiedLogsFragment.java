/*
 * Shows the unidentified-driver logs in the daily-logs list layout, or an info dialog when there
 * are none. After the inherited view setup, showLogs fetches the logs, sorts them by day string in
 * descending order, hands them to UnIdentifiedLogsExpandableAdapter and opens the first day.
 * Dismissing the no-logs dialog presses back on the host activity, so the screen closes when
 * nothing is available.
 */
package com.syrabex.gorillatracks.unidentifieddriver;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLog;
import com.syrabex.gorillatracks.BaseContentFragmentHolderActivity;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogsFragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class UnIdentifiedLogsFragment extends DailyLogsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stores the view in the inherited mView field, which showLogs reads after onViewCreated.
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dailylogs, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The parent's setup runs first, before showLogs fills the list.
        super.onViewCreated(view, savedInstanceState);

        showLogs();
    }

    protected void showLogs() {
        List<UnIdentifiedDailyLog> logs = UnIdentifiedDriverTask.fetchUnIdentifiedLog();

        // Returning here means an adapter is only set with at least one day, so expandGroup(0)
        // below has a group to open.
        if(logs == null || logs.isEmpty()){
            showNoUnIdentifiedLogsDialog();
            return;
        }

        ExpandableListView dailyLogsListView = (ExpandableListView) mView.findViewById(R.id.lst_dailylogs);
        // The host activity must be a BaseContentFragmentHolderActivity, or this cast throws
        // ClassCastException.
        UnIdentifiedLogsExpandableAdapter adapter = new UnIdentifiedLogsExpandableAdapter((BaseContentFragmentHolderActivity)this.getActivity());

        LinkedList<UnIdentifiedDailyLog> unidentifiedLogs = new LinkedList<UnIdentifiedDailyLog>(logs);
        Collections.sort(unidentifiedLogs, new Comparator<UnIdentifiedDailyLog>() {
            @Override
            public int compare(UnIdentifiedDailyLog l1, UnIdentifiedDailyLog l2) {
                String day1 = l1.getmDay();
                String day2 = l2.getmDay();
                // day2.compareTo(day1) sorts descending by day string; the adapter re-sorts its
                // days the same way, so this order only decides which log wins when two share a
                // day.
                return day2.compareTo(day1);
            }
        });

        adapter.addAll(unidentifiedLogs);

        dailyLogsListView.setAdapter(adapter);

        dailyLogsListView.expandGroup(0);
        dailyLogsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                View logDetailsView = view.findViewById(R.id.log_details);
                // Toggles only between GONE and VISIBLE; a view that is INVISIBLE becomes GONE.
                logDetailsView.setVisibility(logDetailsView.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void showNoUnIdentifiedLogsDialog(){
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.info)
                .setMessage(getString(R.string.no_recently_synced_un_identified_logs))
                .setPositiveButton(R.string.btn_ok, null).setCancelable(true).create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The fragment may already be detached when the dialog closes, so the back press
                // is skipped when there is no activity.
                if(getActivity() != null)
                    getActivity().onBackPressed();
            }
        });

        dialog.show();
    }

    @Override
    public int getTitle()
    {
        return R.string.fragment_unidentified__logs_title;
    }
}
