/*
 * Pages through the images of one inspection loaded from the database by id. create puts the id
 * into the arguments, and onCreate queries the inspection DAO. onCreate goes back when the row is
 * missing or the query fails. onCreateView hands the inspection to ImagesAdapter inside a
 * ViewPager. The activity title follows the adapter's page title for the page in view, and the
 * side menu is disabled while the fragment is started.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.mechanicscreens.workorders.adapters.ImagesAdapter;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import java.sql.SQLException;

public class ShowImagesFragment extends ContentFragment {
    private static final String INSPECTION_ID = "inspectionId";
    PagerAdapter mAdapter;
    private Inspection mInspection;

    public static ShowImagesFragment create(Long inspectionId) {
        ShowImagesFragment fragment = new ShowImagesFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(INSPECTION_ID, inspectionId);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            mInspection = DatabaseProvider.getInstance().getInspectionDao().queryForId(getArguments().getLong(INSPECTION_ID));
            // A missing inspection and a SQL failure both navigate back rather than building a
            // pager.
            if (mInspection == null) {
                back();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            back();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_show_images, container, false);
        ViewPager pager = root.findViewById(R.id.pager);
        mAdapter = new ImagesAdapter(getChildFragmentManager(), mInspection);
        pager.addOnPageChangeListener(mOnPage);
        pager.setAdapter(mAdapter);
        // The first page's title is set here because onPageSelected fires only on later page
        // changes.
        getActivity().setTitle(mAdapter.getPageTitle(0));
        return root;
    }
    private ViewPager.OnPageChangeListener mOnPage = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
            // Guarded because the callback can arrive while the fragment is detached from its
            // activity.
            if (getActivity() != null) {
                getActivity().setTitle(mAdapter.getPageTitle(position));
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    @Override
    public int getTitle() {
        // The title comes from the pager pages instead, and 0 is returned here.
        return 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        setMenuEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }

}
