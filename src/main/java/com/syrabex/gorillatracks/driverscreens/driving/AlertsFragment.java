/*
 * Full-screen fragment that lists rule alerts in a ListView through AlertsAdapter, using a
 * RulesFullResult passed in through its arguments bundle. The menu is disabled while the fragment
 * is started and re-enabled on stop. Back navigation always returns to the driving dashboard.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.driving.adapters.AlertsAdapter;

public class AlertsFragment extends ContentFragment {

    private static final String KEY = "key";

    private RulesFullResult mAllRules;

    /**
     * Use this factory instead of the constructor. Storing the result as a parcelable argument
     * lets onCreate read it back, including after the system recreates the fragment.
     */
    public static AlertsFragment create(RulesFullResult rulesFullResult) {
        AlertsFragment fragment = new AlertsFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY, rulesFullResult);

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public boolean onBackPress(boolean byHardButton) {
        startFragment(DrivingFragment.getDashboard());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mAllRules = args.getParcelable(KEY);
    }

    @Override
    public void onStop() {
        super.onStop();

        setMenuEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        setMenuEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mAllRules must already have been set by onCreate before the adapter is built here.
        LayoutInflater lf = LayoutInflater.from(getActivity());
        View rootView = lf.inflate(R.layout.fragment_alerts, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.list);
        AlertsAdapter adapter = new AlertsAdapter(getActivity(), mAllRules);
        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_alerts_title;
    }
}
