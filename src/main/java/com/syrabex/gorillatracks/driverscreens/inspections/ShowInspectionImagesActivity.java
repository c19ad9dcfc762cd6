/*
 * Shows inspection vehicle condition images in a swipeable pager, with the title following the
 * current page. onCreate reads the extras, looks up the views and then builds the adapter, in that
 * order: the conditions parceled under "conditions" become an array, and NetworkImageAdapter
 * receives that array together with the support fragment manager. Up navigation goes through
 * onBackPressed, so it behaves like the back button.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.InspectionVehicleCondition;
import com.syrabex.gorillatracks.driverscreens.inspections.adapters.NetworkImageAdapter;

import java.util.List;

public class ShowInspectionImagesActivity extends AppCompatActivity {

    /**
     * The pager widget, which handles animation and allows swiping horizontally between images.
     */
    private ViewPager mPager;
    /**
     * Stays null when the intent has no extras or no "conditions" list; it is passed to the
     * adapter unchanged.
     */
    private InspectionVehicleCondition[] mInspectionVehicleConditions;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    PagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_inspection_images);

        // The order is required: getExtras fills the array and initViews finds the pager before
        // setUpViews uses both.
        getExtras();
        initViews();
        setUpViews();
    }

    private void getExtras(){
        Bundle extras = getIntent().getExtras();
        if(extras == null)
            return;

        List<InspectionVehicleCondition> conditions = getIntent().getParcelableArrayListExtra("conditions");

        if(conditions != null)
            mInspectionVehicleConditions = conditions.toArray(new InspectionVehicleCondition[conditions.size()]);
    }

    /**
     * Init views to local variables
     */
    private void initViews(){
        mPager = (ViewPager) findViewById(R.id.pager);
    }

    /**
     * Set all listeners,adapters, etc...
     */
    private void setUpViews(){
        mAdapter = new NetworkImageAdapter(getSupportFragmentManager(), mInspectionVehicleConditions);
        mPager.addOnPageChangeListener(mOnPage);
        mPager.setAdapter(mAdapter);

        setupToolbar();
    }

    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.lyt_toolbar);

        setSupportActionBar(toolbar);
        if(toolbar != null)
            toolbar.setTitle(mAdapter.getPageTitle(0));
        setTitle(mAdapter.getPageTitle(0));
        // The up arrow is enabled only when setSupportActionBar produced an action bar.
        if(getSupportActionBar() == null)
            return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation runs the same path as the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed(){
        onBackPressedSuper();
    }

    /**
     * Gives public access to the default back handling of the activity.
     */
    public void onBackPressedSuper(){
        super.onBackPressed();
    }

    private ViewPager.OnPageChangeListener mOnPage = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the activity title in step with the selected page.
            setTitle(mAdapter.getPageTitle(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) { }
    };
}
