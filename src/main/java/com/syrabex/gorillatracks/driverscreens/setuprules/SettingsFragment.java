/*
 * Shows the settings screen in the setup rules flow, with a finish button and a link to co-driver
 * management. Finishing saves the settings, enables the menu and opens the driving dashboard,
 * while the link opens the co-driver screen. Both click handlers return early when the fragment
 * has no activity.
 */
package com.syrabex.gorillatracks.driverscreens.setuprules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.driverscreens.codriver.ManageCoDriver;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;

public class SettingsFragment extends SetupRulesFragment implements View.OnClickListener{
    private TextView mManageCoDriver;

    @Override
    protected View getView(LayoutInflater inflater, ViewGroup container) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listeners are attached after the superclass's onViewCreated has run.
        view.findViewById(R.id.btn_finish).setOnClickListener(mOnSave);
        mManageCoDriver = (TextView) view.findViewById(R.id.manage_co_drivers);
        mManageCoDriver.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The menu is enabled each time the fragment starts, not only after saving.
        setMenuEnabled(true);
    }

    @Override
    public boolean canExitImmediate() {
        return false;
    }

    protected View.OnClickListener mOnSave = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A click that arrives once the fragment has detached finds getActivity null and does
            // nothing, so no save or navigation is attempted.
            if(getActivity() == null)return;
            saveSettings();
            setMenuEnabled(true);
            startFragment(DrivingFragment.getDashboard());
        }
    };

    @Override
    public void onClick(View view) {
        // Only the co-driver link is routed here; the finish button uses mOnSave instead.
        if (view.getId() == R.id.manage_co_drivers) {
            if(getActivity() == null) return;
            startFragment(new ManageCoDriver());
        }
    }

    @Override
    public int getTitle() {
        return R.string.fragment_settings_title;
    }
}
