/*
 * Shows one daily log for editing by loading its DailyLog row by id, turning it into entries
 * through DailyLogsHelper, drawing them on a DailyLogChart and listing them in a horizontal
 * RecyclerView. Tapping a row highlights it, picks which of the edit, switch and reassign buttons
 * to show from the entry's flags, and marks the entry's time span on the chart. onResume and
 * redrawChart re-query the log and push fresh entries to the adapter, and the options menu can add
 * an event after the last entry. Landscape is requested while the view exists and restored to
 * portrait or user orientation on teardown, unless the adapter reported an edit tap.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.syrabex.controldailylog.DailyLogChart;
import com.syrabex.controldailylog.utils.Highlight;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.adapters.StatesListAdapter;
import com.syrabex.gorillatracks.helpers.DailyLogsHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.RecyclerItemClickListener;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class DailyLogEditFragment extends ContentFragment
{

	private final static String TAG = StatesListAdapter.class.getSimpleName();
	/**
	 * Bundle key under which create stores the log id that onCreate reads back.
	 */
	private static final String DAILY_LOG_INDEX = "DAILY_LOG_INDEX";

	private DailyLogChart mDailyLogChart;
	/**
	 * Passed into DailyLogsHelper.fillStates and replaced by its result on every initData call.
	 */
	private List<DailyLogEntry> mStates;
	/**
	 * Array form of the states, indexed by the same position the adapter and the click handler
	 * use.
	 */
	private DailyLogEntry[] mDailyLogEntries;
	private long mDailyLogId;
	private DailyLog mDailyLog;
	private RecyclerView mRecyclerView;
	/**
	 * Row view tapped last; resetView clears its highlight before another row is highlighted.
	 */
	private View mLastClickView = null;
	private StatesListAdapter mStatesListAdapter;
	/**
	 * Computed in onCreateView; when true, tapping a row keeps its padding view visible.
	 */
	private boolean mIsReadOnlyDailyLog;
	/**
	 * Set by the adapter's edit callback so that the next onDestroyView leaves the requested
	 * orientation alone; onDestroyView clears it again.
	 */
	private boolean mIsEditClicked;

	/**
	 * Builds the fragment with the log id in its arguments; onCreate depends on this bundle being
	 * present.
	 */
	public static DailyLogEditFragment create(long dailyLogIndex) {
		final Bundle args = new Bundle();
		args.putLong(DAILY_LOG_INDEX, dailyLogIndex);
		final DailyLogEditFragment dailyLogFragment = new DailyLogEditFragment();
		dailyLogFragment.setArguments(args);
		return dailyLogFragment;
	}

    @Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		mDailyLogId = getArguments().getLong(DAILY_LOG_INDEX);
		try
		{
			// On SQLException only the trace is printed and mDailyLog stays null, so the
			// log-specific setup in onCreateView and initData is skipped.
			mDailyLog = DatabaseProvider.getInstance().getDailyLogDao().queryForId(mDailyLogId);
		} catch( SQLException sqlException )
		{
			sqlException.printStackTrace();
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dailylog_edit, container, false);
		mDailyLogChart = (DailyLogChart) view.findViewById(R.id.editChart);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.lst_events);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		setRecycleItemClickListener();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		if(mDailyLog != null)
		{
			Log.d(TAG, mDailyLog.getDay());
			// A pending flag of true makes the log read-only; null or false leaves it editable.
			mIsReadOnlyDailyLog = mDailyLog.isPending() != null && mDailyLog.isPending() ? true : false;
			if(DateFormatter.isToday(mDailyLog.getDay()))
			{
				// For today's log the result is recomputed: a pending log becomes editable, and a
				// non-pending log is read-only only when it has an external id. Example: pending
				// true gives false; pending false with an external id gives true.
				mIsReadOnlyDailyLog = (mIsReadOnlyDailyLog) ? false : mDailyLog.getExternalId() != null ? true : false;
			}
		}

		// Must run before the adapter is built so that mDailyLogEntries is filled for it.
		initData();
		mStatesListAdapter = new StatesListAdapter(mDailyLogEntries, getActivity(), mDailyLogId, this, new StatesListAdapter.OnClickListener() {
			@Override
			public void onClickEdit() {
				// Landscape is requested again here and the flag makes onDestroyView skip its
				// portrait or user orientation reset.
				mIsEditClicked = true;
				if(getActivity() != null) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		});
		mRecyclerView.setAdapter(mStatesListAdapter);

		if(mDailyLog != null)
		{
			mDailyLogChart.setLogDate(mDailyLog.getDay());
		}

		setHasOptionsMenu( true );
		return view;
	}

	private void initData() {
		// States are rebuilt from the current log, and the array is derived from them, so both
		// always describe the same entries.
		mStates = DailyLogsHelper.fillStates(mStates, mDailyLog);
		mDailyLogEntries = DailyLogsHelper.fillDailyLogEntries(mStates);

		// initChart dereferences mDailyLog, so the chart is only set up when the log was loaded.
		if(mDailyLog != null) {
			initChart(mDailyLog.getDay());
			DailyLogsHelper.createChart(mStates, mDailyLogChart);
		}
	}

	/**
	 * Undoes the highlight the click handler applied to the last tapped row; does nothing before
	 * any row is tapped.
	 */
	public void resetView(){
		if(mLastClickView != null) {

			mLastClickView.findViewById(R.id.btn_edit).setVisibility(View.GONE);
			mLastClickView.findViewById(R.id.view_padding).setVisibility(View.INVISIBLE);
			mLastClickView.findViewById(R.id.txt_status).setSelected(false);
			mLastClickView.findViewById(R.id.txt_start).setSelected(false);
			mLastClickView.findViewById(R.id.txt_duration).setSelected(false);
			mLastClickView.findViewById(R.id.txt_location).setSelected(false);
			mLastClickView.findViewById(R.id.txt_note).setSelected(false);
			mLastClickView.findViewById(R.id.btn_switch).setVisibility(View.GONE);
			mLastClickView.findViewById(R.id.reassign_btn).setVisibility(View.GONE);
		}
	}

	private void initChart( String currentDay )
	{
		// Today's chart spans 0 up to the minute count RulesHolder.getMinutes gives for the
		// current calendar; other days span the full DailyLogChart.X_VALUES_NUMBER. Either range
		// is first filled as off duty before createChart draws the states.
		if(DailyLogsHelper.isToday( currentDay ))
		{
			int minutes = (int) RulesHolder.getMinutes( RulesHolder.getInstance().getCalendar() );
			mDailyLogChart.setData( ( minutes ) );
			mDailyLogChart.createChartForParts( 0, minutes, DriverState.OffDuty, false );
		} else
		{
			mDailyLogChart.setData( DailyLogChart.X_VALUES_NUMBER );
			mDailyLogChart.createChartForParts( 0, DailyLogChart.X_VALUES_NUMBER, DriverState.OffDuty, false );
		}

		// The chart itself takes no input; the visible span is marked only through the
		// highlighters set on row taps.
		mDailyLogChart.setEditable(false);
		mDailyLogChart.setClickable(false);

		mDailyLogChart.setLogDate(mDailyLog.getDay());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Phones get portrait back and larger devices user orientation, matching what
		// DailyLogsFragment requests.
		if(getActivity() != null && !mIsEditClicked)
		{
			if (getResources().getBoolean(R.bool.is_mobile)) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			}
		}
		mIsEditClicked = false;
	}

	private void setRecycleItemClickListener() {
		mRecyclerView.addOnItemTouchListener(
				new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
					@Override public void onItemClick(View v, int position) {
						PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());

						// Clearing the previous row first keeps at most one row highlighted.
						resetView();

						View btnEdit = v.findViewById(R.id.btn_edit);
						// Padding is hidden only when the edit button is enabled and the log is
						// not read-only.
						if(btnEdit.isEnabled() && !mIsReadOnlyDailyLog)
						{
							v.findViewById(R.id.view_padding).setVisibility(View.GONE);
						}
						// Edit is offered only for a manual entry: not from ELD, not read-only,
						// its log without an external id, log status not CODRIVER_ASSIGNED in any
						// letter case, and no adverse driving condition.
						if (!mDailyLogEntries[position].getFromEld() && !mDailyLogEntries[position].getReadOnly()
								&& mDailyLogEntries[position].getDailyLog().getExternalId() == null
								&& !"CODRIVER_ASSIGNED".equalsIgnoreCase(mDailyLogEntries[position].getDailyLog().getStatus())
								&& !mDailyLogEntries[position].getAdverseDrivingCondition()) {
							btnEdit.setVisibility(View.VISIBLE);
						} else {
							btnEdit.setVisibility(View.GONE);
						}
						v.findViewById(R.id.txt_status).setSelected(true);
						v.findViewById(R.id.txt_start).setSelected(true);
						v.findViewById(R.id.txt_duration).setSelected(true);
						v.findViewById(R.id.txt_location).setSelected(true);
						v.findViewById(R.id.txt_note).setSelected(true);
						v.findViewById(R.id.btn_switch).setSelected(true);

						// Switch is offered for ELD or read-only entries, only when ELD editing is
						// enabled in preferences, the log has no external id and the entry is
						// neither adverse nor an AOBRD edit.
						if ((mDailyLogEntries[position].getFromEld() || mDailyLogEntries[position].getReadOnly())
								&& !mDailyLogEntries[position].getAdverseDrivingCondition() &&
								preferencesHelper.isELDEditEnabled() && mDailyLogEntries[position].getDailyLog().getExternalId() == null &&
								!mDailyLogEntries[position].getmIsAOBRDEdit()) {

							v.findViewById(R.id.btn_switch).setVisibility(View.VISIBLE);

						} else {
							v.findViewById(R.id.btn_switch).setVisibility(View.GONE);

						}

						// Reassign is offered for ELD entries or logs with status exactly
						// CODRIVER_ASSIGNED (case-sensitive here), and only on days other than
						// today.
						if ((mDailyLogEntries[position].getFromEld() || "CODRIVER_ASSIGNED".equals(mDailyLog.getStatus())) &&
								!RulesHolder.isToday(mDailyLog.getDay())) {

							v.findViewById(R.id.reassign_btn).setVisibility(View.VISIBLE);

						} else {
							v.findViewById(R.id.reassign_btn).setVisibility(View.GONE);

						}

						if(v.findViewById(R.id.reassign_btn).isEnabled()){
							v.findViewById(R.id.view_padding).setVisibility(View.GONE);
						}

						// Start and safe end times are cast to int for the chart's left and right
						// highlighters, and invalidate redraws it with the new span.
						mDailyLogChart.setLeftHighlighter(new Highlight( (int) ( mDailyLogEntries[position].getStartTime().longValue() ), 0));
						mDailyLogChart.setRightHighlighter(new Highlight( (int) ( mDailyLogEntries[position].getSafeEndTime().longValue() ), 0));
						mDailyLogChart.invalidate();
						mLastClickView = v;
					}
				})
		);
	}

	@Override
	public int getTitle()
	{
		return R.string.fragment_daily_logs_title;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Disabled while started and re-enabled in onStop, so the two calls stay paired.
		setMenuEnabled( false );

		if(mDailyLog != null){
			// Title is the weekday and the formatted date of the log's day, joined by a comma.
			Calendar calendar = DateFormatter.getDateFromDateStr(mDailyLog.getDay());
			if(getActivity() != null) {
				String title = DateFormatter.getDayOfWeek(calendar, getActivity()) + ", " + DateFormatter.getFormattedDate(calendar, getActivity());
				getActivity().setTitle(title);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		setMenuEnabled( true );
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Skips when there is no id or no adapter yet, i.e. before onCreateView has run.
		if( ( mDailyLogId == 0 ) || ( mStatesListAdapter == null ) )
		{
			return;
		}
		try
		{
			mDailyLog = DatabaseProvider.getInstance().getDailyLogDao().queryForId(mDailyLogId);
			initData();
			mStatesListAdapter.setEntries(mDailyLogEntries);
			mStatesListAdapter.notifyDataSetChanged();
		} catch( SQLException sqlException )
		{
			sqlException.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		inflater.inflate(R.menu.add_new_event_menu, menu);
		super.onCreateOptionsMenu( menu, inflater );
	}

	@Override
	public void onPrepareOptionsMenu( Menu menu )
	{
		MenuItem addNewEventItem = menu.findItem(R.id.menu_add_event);

		// Visibility follows the same last-entry rule as onClickAddNewEntry's target.
		if(!shouldShowAddNewEventButton())
			addNewEventItem.setVisible(false);
		else
			addNewEventItem.setVisible(true);

		super.onPrepareOptionsMenu( menu );
	}

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
	    int id = item.getItemId();

	    if(id == R.id.menu_add_event)
	    {
		    onClickAddNewEntry();
		    return true;
	    }

        return super.onOptionsItemSelected( item );
    }

	/**
	 * Opens EditChartFragment on the back stack at the index of the last entry; with no entries
	 * nothing happens.
	 */
	private void onClickAddNewEntry()
	{
		DailyLogEntry[] dailyLogEntries = mDailyLogEntries;

		if(dailyLogEntries != null && dailyLogEntries.length > 0)
		{
			startFragmentWithStacking(EditChartFragment.create(mDailyLogId, dailyLogEntries.length - 1));
		}
	}

	/**
	 * True only when the last entry is not from ELD, not read-only, its log has no external id and
	 * the log status is not CODRIVER_ASSIGNED in any letter case.
	 */
	private boolean shouldShowAddNewEventButton()
	{
		boolean shouldShow = false;
		final DailyLogEntry[] dailyLogEntries = mDailyLogEntries;

		if(dailyLogEntries != null && dailyLogEntries.length != 0)
		{
			DailyLogEntry lastDailyLogEntry = dailyLogEntries[dailyLogEntries.length - 1];
			shouldShow = !lastDailyLogEntry.getFromEld() &&
                    !lastDailyLogEntry.getReadOnly()&&
                    lastDailyLogEntry.getDailyLog().getExternalId() == null &&
                    !"CODRIVER_ASSIGNED".equalsIgnoreCase(lastDailyLogEntry.getDailyLog().getStatus());
		}
		return shouldShow;
	}

	/**
	 * Same reload as onResume, callable outside the lifecycle to refresh the chart and the list.
	 */
	public void redrawChart() {

		if( ( mDailyLogId == 0 ) || ( mStatesListAdapter == null ) )
		{
			return;
		}
		try
		{
			mDailyLog = DatabaseProvider.getInstance().getDailyLogDao().queryForId(mDailyLogId);
			initData();
			mStatesListAdapter.setEntries(mDailyLogEntries);
			mStatesListAdapter.notifyDataSetChanged();
		} catch( SQLException sqlException )
		{
			sqlException.printStackTrace();
		}
	}
}
