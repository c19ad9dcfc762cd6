/*
 * Supplies a pager with one image page per inspection condition that has at least one file. Titles
 * come from a map of section key to section title, built from every section of the inspection page
 * info. Each page title is looked up by the condition's section name.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionVehicleCondition;
import com.syrabex.gorillatrack.model.json.InspectionPage;
import com.syrabex.gorillatrack.model.json.InspectionSection;
import com.syrabex.gorillatracks.mechanicscreens.workorders.ImageFragment;
import com.syrabex.gorillatracks.utils.inspections.InspectionPagesHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ImagesAdapter extends FragmentPagerAdapter {
    /**
     * Maps a section key to its display title. A section key that repeats keeps the title of the
     * last section seen.
     */
    Map<String, String>           mTitles;
    List<InspectionVehicleCondition> mConditions;

    public ImagesAdapter(FragmentManager fm, Inspection inspection) {
        super(fm);

        mTitles = new HashMap<>();
        InspectionPage[] pages = InspectionPagesHelper.getInfo(true).getPages();

        for (InspectionPage page : pages) {
            for (InspectionSection section : page.getSections()) {
                mTitles.put(section.getKey(), section.getTitle());
            }
        }

        mConditions = new LinkedList<>();
        for(InspectionVehicleCondition condition : inspection.getConditions()) {
            // Conditions without files are dropped, so the page positions count only conditions
            // that have images.
            if(condition.getFiles().size() > 0) {
                mConditions.add(condition);
            }
        }
    }

    @Override
    public int getCount() {
        return mConditions.size();
    }
 
    @Override
    public CharSequence getPageTitle(int position) {
        // Returns null when no section key matches the condition's section name.
        return mTitles.get(mConditions.get(position).getSectionName());
    }

    @Override
    public Fragment getItem(int position) {
        // Passes a 1-based page number and the total: position 0 of 3 pages gives 1 and 3.
        return ImageFragment.create(mConditions.get(position), position + 1, mConditions.size());
    }
}
