/*
 * Pages through inspection vehicle conditions that carry files, one ImageFragment per condition.
 * The constructor builds a section key to title map from InspectionPagesHelper's pages and drops
 * conditions with no files; page titles are then looked up in that map by each condition's section
 * name.
 */
package com.syrabex.gorillatracks.driverscreens.inspections.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syrabex.gorillatrack.model.json.InspectionPage;
import com.syrabex.gorillatrack.model.json.InspectionSection;
import com.syrabex.gorillatrack.model.network.InspectionVehicleCondition;
import com.syrabex.gorillatracks.mechanicscreens.workorders.ImageFragment;
import com.syrabex.gorillatracks.utils.inspections.InspectionPagesHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The adapter for viewpager with network images
 */
public class NetworkImageAdapter extends FragmentPagerAdapter {
    /**
     * A repeated section key overwrites the earlier title.
     */
    Map<String, String> mTitles = new HashMap<>();
    List<InspectionVehicleCondition> mConditions;

    public NetworkImageAdapter(FragmentManager fm, InspectionVehicleCondition[] vehicleConditions) {
        super(fm);
        final InspectionPage[] pages = InspectionPagesHelper.getInfo(true).getPages();
        for (InspectionPage page : pages) {
            for (InspectionSection section : page.getSections()) {
                mTitles.put(section.getKey(), section.getTitle());
            }
        }
        mConditions = new LinkedList<>();
        for (InspectionVehicleCondition vehicleCondition : vehicleConditions) {
            // Conditions with an empty files array get no page.
            if (vehicleCondition.getFiles().length > 0) {
                mConditions.add(vehicleCondition);
            }
        }
    }

    @Override
    public int getCount() {
        return mConditions.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Returns null when the section name matches no key in the map.
        return mTitles.get(mConditions.get(position).getSectionName());
    }

    @Override
    public Fragment getItem(int position) {
        // Passes a 1-based index and the total, e.g. position 0 of three pages gives 1 and 3.
        return ImageFragment.create(mConditions.get(position), position + 1, mConditions.size());
    }
}
