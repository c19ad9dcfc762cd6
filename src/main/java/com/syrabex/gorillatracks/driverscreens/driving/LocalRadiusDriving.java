/*
 * Runs a driving screen with two duty states, on duty and off duty, and shows the time left in the
 * current state as an h:mm label and a progress bar built from the latest rules result. Picking a
 * state first asks for confirmation, then looks up a place name. The name is written onto the
 * newest entry of today's daily log, the state is stored in RulesHolder, and a state-fetch task is
 * subscribed. mCurrentState, mLastResult and mLocation are shared by these callbacks, and the
 * label is redrawn from setResult only once a state is known. A button shows or hides the map and
 * saves that choice, and onStart applies light or dark colors.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.app.fleetlocate.R;
import com.google.android.gms.maps.SupportMapFragment;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DarkMode;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.BaseLeftMenuActivity;
import com.syrabex.gorillatracks.docs.DocsLoadingFragment;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GetGeoInfoTask;
import com.syrabex.gorillatracks.driverscreens.driving.tasks.GettingStateTask;
import com.syrabex.gorillatracks.driverscreens.fuel.FuelFragment;
import com.syrabex.gorillatracks.helpers.DrivingFragmentHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.position.CoordinateValidator;
import com.syrabex.gorillatracks.services.position.LocationCallBack;
import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.AlertsToast;
import com.syrabex.gorillatracks.utils.ProgressHelper;
import com.syrabex.gorillatracks.utils.TextViewSwitcher;

import io.reactivex.observers.ResourceObserver;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class LocalRadiusDriving extends BaseDrivingFragment {
    /**
     * The order matches mStateViews, so a switcher index maps straight to a state: index 0 is
     * OnDuty and index 1 is OffDuty.
     */
    private static final DriverState[] sStates = new DriverState[]{
            DriverState.OnDuty, DriverState.OffDuty
    };

    /**
     * Holds the on-duty and off-duty buttons, indexed the same way as sStates.
     */
    private View[] mStateViews;
    /**
     * Stays null until updateState runs or a confirmed selection sets it, and while it is null
     * updateUpperAndCollapsed draws nothing.
     */
    private DriverState mCurrentState;
    /**
     * Holds the result last given to setResult and is handed to the HOS and alerts screens when
     * their buttons are pressed, so it may still be null before the first result arrives.
     */
    private RulesFullResult mLastResult;
    private View mMainProgressBack;
    private LinearLayout mProgressLyt;
    private TextView mMainLeft;
    /**
     * Holds a place text such as "Locality, AdminArea", or just one of the two parts, or an empty
     * string when neither is known.
     */
    private String mLocation;
    /**
     * Root of the inflated layout; the map toggling and the header updates look up views through
     * it.
     */
    private View mView;
    private View.OnClickListener mOnHos = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startFragmentWithStacking(HOSFragment.create(mLastResult));
        }
    };
    private View.OnClickListener mOnAlerts = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startFragment(AlertsFragment.create(mLastResult));
        }
    };
    private View.OnClickListener mOnFuel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startFragment(new FuelFragment());
        }
    };
    private View.OnClickListener mOnHideMap = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The current visibility of lyt_map serves as the toggle state, so each press switches
            // to the other layout.
            if (mView.findViewById(R.id.lyt_map).getVisibility() == View.VISIBLE) {
                hideMap();
            } else {
                showMap();
            }
        }
    };
    private View.OnClickListener mOnCustom = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startFragment(new DocsLoadingFragment());
        }
    };

    /**
     * In landscape the wide layout becomes two side-by-side columns of half the screen width each,
     * for example 960 px each on a 1920 px screen, and in portrait only visibility changes. The
     * hidden flag is saved as false so the choice persists.
     */
    private void showMap() {
        mView.findViewById(R.id.lyt_map).setVisibility(View.VISIBLE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int colWidth = DrivingFragment.getScreenWidth() / 2;
            LinearLayout lytWide =
                    (LinearLayout) mView.findViewById(R.id.lyt_wide);
            lytWide.setOrientation(LinearLayout.HORIZONTAL);
            mView.findViewById(R.id.lyt_map_container).setLayoutParams(
                    new LinearLayout.LayoutParams(colWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            mView.findViewById(R.id.lyt_map).setLayoutParams(
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mView.findViewById(R.id.controls_left).setLayoutParams(
                    new LinearLayout.LayoutParams(colWidth,ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mView.findViewById(R.id.btn_whereami).setVisibility(View.VISIBLE);
        // Forces a redraw and a new layout pass so the replaced layout params take effect at once.
        mView.invalidate();
        mView.requestLayout();
        new PreferencesHelper(getActivity()).setMapHidden(false);
    }

    /**
     * Reverses showMap: in landscape it stacks the parts vertically, lets the map wrap its content
     * and gives the controls a fixed height. The hidden flag is saved as true.
     */
    private void hideMap() {
        mView.findViewById(R.id.btn_whereami).setVisibility(View.GONE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout lytWide =
                    (LinearLayout) mView.findViewById(R.id.lyt_wide);
            lytWide.setOrientation(LinearLayout.VERTICAL);
            mView.findViewById(R.id.lyt_map_container).setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mView.findViewById(R.id.lyt_map).setLayoutParams(
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final float scale = getActivity().getResources().getDisplayMetrics().density;
            // Converts 450 dp to pixels by the screen density; at a density of 2.0 this gives 900
            // px.
            Float pixels = 450 * scale;
            mView.findViewById(R.id.controls_left).setLayoutParams(
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels.intValue()));
            mView.invalidate();
            mView.requestLayout();
        }
        mView.findViewById(R.id.lyt_map).setVisibility(View.GONE);
        new PreferencesHelper(getActivity()).setMapHidden(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated against the container for its layout params but not attached, because the
        // fragment manager attaches the returned view.
        mView = LayoutInflater.from(getActivity()).
                inflate(R.layout.fragment_driving_local, container, false);
        // The alerts toast lives in the activity's lyt_alerts, not in this fragment's layout, so
        // the host activity must provide that view.
        mAlertsToast = new AlertsToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.lyt_alerts));
        mMainLeft = (TextView) mView.findViewById(R.id.txt_left_main);
        mView.findViewById(R.id.btn_alerts_main).setOnClickListener(mOnAlerts);
        mView.findViewById(R.id.btn_hos).setOnClickListener(mOnHos);
        mView.findViewById(R.id.btn_fuel).setOnClickListener(mOnFuel);
        mView.findViewById(R.id.btn_custom).setOnClickListener(mOnCustom);
        mView.findViewById(R.id.btn_whereami).setOnClickListener(mOnMyPos);
        mProgressLyt = (LinearLayout) mView.findViewById(R.id.lyt_progress);

        mStateViews = new View[]{
                mView.findViewById(R.id.btn_state_on_duty),
                mView.findViewById(R.id.btn_state_off_duty)
        };
        // Starts with index 0 selected. Choosing button i asks to switch to sStates[i] with notes
        // shown and without location or recap, and pressing the selected button again does
        // nothing.
        TextViewSwitcher.create(mStateViews, 0, new TextViewSwitcher.OnSelected() {
            @Override
            public void onItemSelected(int i) {
                askForNotesAndLocation(sStates[i], true, false, false);
            }

            @Override
            public void onSameItem(int i) {

            }
        });

        // The map fragment is placed in lyt_map through the child fragment manager, and
        // getMapAsync(this) makes this fragment the map-ready callback.
        SupportMapFragment map = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.lyt_map, map).commit();
        map.getMapAsync(this);

        mMainProgressBack = mView.findViewById(R.id.lyt_progress_wrapper);
        return mView;
    }

    @Override
    protected void setResult(RulesFullResult aResult) {
        // The alerts toast is refreshed before the result is stored, and the stored result then
        // drives the header.
        mAlertsToast.update(aResult.getAlerts(), aResult.getViolations());
        mLastResult = aResult;
        updateUpperAndCollapsed();
    }

    /**
     * Picks remaining and total minutes for the current state and renders them. For example, 125
     * minutes left becomes hours 2 and restMinutes 5, shown as "2:05". With a total of 600, the
     * bar value is 125*20/600 = 4.16, truncated to 4 of 20 steps.
     */
    private void updateUpperAndCollapsed() {
        if (mCurrentState == null) return;
        int total = 0;
        int minutes = 0;
        switch (mCurrentState) {
            case OnDuty:
                minutes = mLastResult.getOnDutyLeftMain();
                total = mLastResult.getOnDutyLength();
                break;
            case OffDuty:
                minutes = mLastResult.getOffDutyLeftmain();
                total = mLastResult.getOffDutyToResetLength();
                break;
        }
        // A negative remaining time, meaning the limit has passed, is shown as 0:00 and an empty
        // bar.
        if (minutes < 0) minutes = 0;
        int hours = minutes / 60;
        int restMinutes = minutes - hours * 60;

        mMainLeft.setText(hours + ":" + (restMinutes < 10 ? "0" : "") + restMinutes);
        ProgressColor color = new LocalProgressColor(getActivity(), minutes, total);
        // Multiplying by 1.0 first makes the division fractional, and the cast then truncates
        // toward zero.
        int val = (int) (1.0 * minutes * 20 / total);
        ProgressHelper.createProgress(mProgressLyt, getActivity(), val, color, true);
        // The frame background turns red or grey according to the isFrameRed flag of the chosen
        // color.
        mMainProgressBack.setBackground(getActivity().getResources().getDrawable(color.isFrameRed() ? R.drawable.red_rect_background : R.drawable.grey_rect_background));
    }

    /**
     * Synchronized on the fragment. The state change itself happens inside the confirmation
     * Runnable: a geo lookup, building the place text, storing the state, writing the place onto
     * today's newest log entry, and finally a state refresh.
     */
    @Override
    protected synchronized void askForNotesAndLocation(
            final DriverState aNewState, boolean aShowNotes, boolean aNeedLocation, boolean aNeedRecap) {
        // Everything that changes state or the log runs in the Runnable handed to askForConfirm.
        askForConfirm(aNewState, new Runnable() {
            @Override
            public void run() {
                addSubscription(GetGeoInfoTask.createTask(getActivity()), new ResourceObserver<GetGeoInfoTask.GeoAddress>() {
                    @Override
                    public void onNext(GetGeoInfoTask.GeoAddress adr) {
                        Address aAddr = adr.value;
                        // Reset on each lookup. A null address, or one with neither locality nor
                        // admin area, leaves it empty, which triggers the fallback below.
                        mLocation = "";
                        if (null != aAddr) {
                            if (aAddr.getAdminArea() == null) {
                                if (aAddr.getLocality() != null) {
                                    mLocation = aAddr.getLocality();
                                }
                            } else {
                                if (aAddr.getLocality() != null) {
                                    mLocation = aAddr.getLocality() + ", " + aAddr.getAdminArea();
                                } else {
                                    mLocation = aAddr.getAdminArea();
                                }
                            }
                        }

                        // A one-element array lets the fallback callback see the entry that is
                        // assigned later in this method, since anonymous classes can only capture
                        // effectively final locals.
                        final DailyLogEntry[] writtenEntry = new DailyLogEntry[1];
                        // The fallback reverse-geocodes the last known position with a US locale,
                        // asks for at most one result and formats it the same way as above.
                        if (mLocation.length() == 0) {
                            final Geocoder geocoder = new Geocoder(getActivity(), Locale.US);
                            PositionTrackerHelper.getLastKnownLocation(getActivity(), new LocationCallBack() {
                                @Override
                                public void onLastLocation(Location location) {
                                    // With no last position, or coordinates the validator rejects,
                                    // nothing is looked up and mLocation keeps its empty value.
                                    if (location != null && CoordinateValidator.isValid(location.getLatitude(), location.getLongitude())) {
                                        try {
                                            List<Address> addr = geocoder.getFromLocation(location.getLatitude(),
                                                    location.getLongitude(), 1);
                                            if (addr != null && addr.size() > 0) {
                                                if (addr.get(0).getAdminArea() == null) {
                                                    if (addr.get(0).getLocality() != null) {
                                                        mLocation = addr.get(0).getLocality();
                                                    }
                                                } else {
                                                    if (addr.get(0).getLocality() != null) {
                                                        mLocation = addr.get(0).getLocality() + ", " + addr.get(0).getAdminArea();
                                                    } else {
                                                        mLocation = addr.get(0).getAdminArea();
                                                    }
                                                }
                                                // The entry was written before this callback ran,
                                                // so it gets the location here.
                                                if (writtenEntry[0] != null) {
                                                    // The entry is refreshed before its location is set,
                                                    // so the update writes over the row's current stored
                                                    // values.
                                                    DatabaseProvider.getInstance().getDailyLogEntryDao().refresh(writtenEntry[0]);
                                                    writtenEntry[0].setLocation(mLocation);
                                                    DatabaseProvider.getInstance().getDailyLogEntryDao().update(writtenEntry[0]);
                                                }
                                            }

                                        } catch (IOException | SQLException e) {
                                            // A geocoder I/O failure leaves mLocation empty, and a
                                            // failed write leaves the entry's location as it was;
                                            // the state change still goes ahead.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                        // mLocation is read below as it stands. The last-location callback runs
                        // later and then writes its value onto the same entry.
                        mCurrentState = aNewState;
                        // The state is stored in RulesHolder before today's log is read, and that
                        // read uses RulesHolder's calendar and current user.
                        RulesHolder.getInstance().setCurrentState(mCurrentState);
                        // Today's date string, taken from RulesHolder's calendar, selects which
                        // daily log is loaded.
                        String fdate = DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar());
                        try {
                            DailyLog todayLog = DrivingFragmentHelper.getDailyLog(fdate, RulesHolder.getInstance().getCurrentUserId());
                            if (todayLog != null) {
                                if (todayLog.getEntries() != null && todayLog.getEntries().size() > 0) {
                                    // Sorting a copy leaves the log's own collection untouched.
                                    // With DailyLogEntry's natural order, the last element after
                                    // sorting is the greatest entry.
                                    List<DailyLogEntry> entries = new LinkedList<>(todayLog.getEntries());
                                    Collections.sort(entries);
                                    // Only this greatest entry gets the place text; a log with no
                                    // entries is left alone.
                                    DailyLogEntry entry = entries.get(entries.size() - 1);
                                    DatabaseProvider.getInstance().getDailyLogEntryDao().refresh(entry);
                                    entry.setLocation(mLocation);
                                    DatabaseProvider.getInstance().getDailyLogEntryDao().update(entry);
                                    // Recorded so that a fallback geocode that finishes later
                                    // updates this same entry.
                                    writtenEntry[0] = entry;
                                }
                            }
                        } catch (SQLException e) {
                            // A database failure is only printed, and the state refresh below
                            // still runs.
                            e.printStackTrace();
                        }

                        // Fetches the driver state again through the observer supplied by the base
                        // fragment.
                        addSubscription(GettingStateTask.createTask(), getDriverStateResourceObserver());
                    }

                    // Errors and completion of the geo task do nothing, so the state changes only
                    // through onNext.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
        });
    }

    /**
     * Maps the state to its button index. A state not in sStates, such as one other than on duty
     * or off duty, keeps the index at -1, which is passed to the switcher as it is.
     */
    @Override
    protected void updateState(DriverState aCurrentState) {
        mCurrentState = aCurrentState;
        int index = -1;
        for (int i = 0; i < sStates.length; i++) {
            if (sStates[i] == aCurrentState) index = i;
        }
        TextViewSwitcher.setSelected(mStateViews, index);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTheme();
    }

    /**
     * The toolbar gets a white background when the mode is NORMAL, and otherwise a dark background
     * with a white title. Only NIGHT also darkens the screen panels, whitens icons and text and
     * calls the activity's dark-mode setup; any other mode calls the normal-mode setup. The host
     * must be a BaseLeftMenuActivity.
     */
    private void setTheme() {
        PreferencesHelper helper = new PreferencesHelper(getActivity());

        // Views are found through the activity, which works in onStart because the fragment's view
        // is attached by then.
        if (getActivity().findViewById(R.id.lyt_toolbar) != null && DarkMode.NORMAL.equals(helper.getDarkMode())) {
            getActivity().findViewById(R.id.lyt_toolbar).setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else if (getActivity().findViewById(R.id.lyt_toolbar) != null) {
            getActivity().findViewById(R.id.lyt_toolbar).setBackgroundColor(Color.parseColor("#212121"));
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.lyt_toolbar);
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        if (DarkMode.NIGHT.equals(helper.getDarkMode())) {
            if (getActivity().findViewById(R.id.lyt_bg) != null)
                getActivity().findViewById(R.id.lyt_bg).setBackgroundColor(Color.parseColor("#212121"));
            getActivity().findViewById(R.id.lyt_driver_status).setBackgroundColor(Color.parseColor("#212121"));
            if (getActivity().findViewById(R.id.lyt_wide) != null)
                getActivity().findViewById(R.id.lyt_wide).setBackgroundColor(Color.parseColor("#212121"));
            if (getActivity().findViewById(R.id.lyt_main_progress) != null)
                getActivity().findViewById(R.id.lyt_main_progress).setBackgroundColor(Color.parseColor("#424242"));
            getActivity().findViewById(R.id.lyt_buttons).setBackgroundColor(Color.parseColor("#424242"));

            ((ImageView) getActivity().findViewById(R.id.btn_alerts_main)).setColorFilter(ContextCompat.getColor(getContext(), R.color.main_white));
            ((ImageView) getActivity().findViewById(R.id.btn_hos)).setColorFilter(ContextCompat.getColor(getContext(), R.color.main_white));
            ((ImageView) getActivity().findViewById(R.id.btn_fuel)).setColorFilter(ContextCompat.getColor(getContext(), R.color.main_white));
            ((ImageView) getActivity().findViewById(R.id.btn_custom)).setColorFilter(ContextCompat.getColor(getContext(), R.color.main_white));

            ((TextView) getActivity().findViewById(R.id.txt_left)).setTextColor(Color.parseColor("#FFFFFF"));
            ((TextView) getActivity().findViewById(R.id.txt_left_main)).setTextColor(Color.parseColor("#FFFFFF"));

            ((BaseLeftMenuActivity) getActivity()).setUpViewsForDarkMode();
        } else {
            ((BaseLeftMenuActivity) getActivity()).setUpViewsForNormalMode();
        }
    }
}
