/*
 * Static helpers behind the driving screen: they keep the selected tab in private shared
 * preferences, turn a rules result into remaining-time text and weighted progress bars, append
 * daily-log entries and notes for duty-status changes, set break and driving alarms, play alert
 * sounds, and record ELD malfunction and data-diagnostic events. Database work goes through
 * DatabaseProvider DAOs, and the current driver, calendar, vehicle and malfunction state come from
 * the RulesHolder singleton. Malfunction logging first makes sure today's log exists, then writes
 * a DailyLogValue and flags the latest entry. The data-transfer check and clear methods both feed
 * into it.
 */
package com.syrabex.gorillatracks.helpers;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.j256.ormlite.stmt.QueryBuilder;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogNote;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.DailyLogValueType;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.LocationEntryType;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.DriverStateModifier;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldMetaInfoSetter;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionsAnalyzer;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLogType;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.AlarmManager;
import com.syrabex.gorillatracks.utils.GorillaDateUtil;
import com.syrabex.gorillatracks.utils.models.TimeMessage;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DrivingFragmentHelper
{

	public static final int MAX_PROGRESS = 20;
	/**
	 * Used to split a minute count into hours and minutes for display.
	 */
	public static final int MINUTES_IN_HOUR = 60;
	/**
	 * Name of the preferences file that holds the tab selection under KEY_TAB.
	 */
	private static final String PREF_TABS = "com.app.fleetlocate.driverscreens.driving.DrivingFragment.PREF_TABS";
	private static final String KEY_TAB = "tab";


/**
 * Returns the current driver's pending logs, newest day first because the order on day is
 * descending. The caller supplies the query builder.
 */
public static List<DailyLog> getPendingDailyLogs(QueryBuilder<DailyLog, Long> dailyLogQuery) throws SQLException {
	return dailyLogQuery.orderBy("day", false)
            .where().eq("pending", true).and().eq("idDriver", RulesHolder.getInstance().getCurrentUserId()).query();
}

	/**
	 * Falls back to defaultTab when nothing has been stored yet or after resetTabState removed the
	 * key.
	 */
	public static int getTabState(Context context, int defaultTab) {
		SharedPreferences settings = context.getSharedPreferences(PREF_TABS, Context.MODE_PRIVATE);
		return settings.getInt(KEY_TAB, defaultTab);
	}

	public static void resetTabState(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF_TABS, Context.MODE_PRIVATE);
		settings.edit().remove(KEY_TAB).apply();
	}

	/**
	 * apply writes to disk in the background, but a getTabState call right after already sees the
	 * new value in memory.
	 */
	public static void setTabState(Context context, int defaultTab) {
		SharedPreferences settings = context.getSharedPreferences(PREF_TABS, Context.MODE_PRIVATE);
		settings.edit().putInt(KEY_TAB, defaultTab).apply();
	}

	/**
	 * Formats H:MM, padding only the minutes: 2 and 5 give 2:05, and 10 and 45 give 10:45.
	 */
	public static String getLeftTabText(int leftHours, int leftMinutes) {
		return leftHours + ":" + (leftMinutes < 10 ? "0" : "") + leftMinutes;
	}

	/**
	 * Create linear progress given a weight out of 100
	 */
	public static void createLinearProgress(final int weight, final View doneView, final View leftView) {
		((LinearLayout.LayoutParams) doneView.getLayoutParams()).weight = weight;
		((LinearLayout.LayoutParams) leftView.getLayoutParams()).weight = 100 - weight;
		// Both views must sit in a LinearLayout for the casts to work. Changing the weights means
		// the parent must measure again. For example, weight 30 gives the done view 30 and the
		// left view 70.
		leftView.getParent().requestLayout();
	}

	/**
	 * Finds the signed (non-pending) log for the given day string and driver. It returns null when
	 * no row matches.
	 */
	public static DailyLog getDailyLog(String mToday, long currentUserId) throws SQLException {
		return DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()
			.where().ne("pending", true).and().eq("day", mToday).and().eq("idDriver", currentUserId).queryForFirst();

	}

	public static void addNoteToCurrentDrivingState(
			String location,
			final String notes,
			final DailyLog log,
			boolean isManual) throws SQLException
	{

		// The note is tied to the given log, and every call inserts a new row, so repeated calls
		// add duplicate notes.
		DailyLogNote note = new DailyLogNote(log, null);
		note.setLocation(location);
		note.setNote(notes);

		// logging minutes from beginning of day for current date
		Calendar c = RulesHolder.getInstance().getCalendar();
		long minutes = RulesHolder.getMinutes(c);
		note.setNoteTime(minutes);
		DatabaseProvider.getInstance().getDailyLogNoteDao().create(note);
	}

	/**
	 * Update driver state
	 */
	public static void updateCurrentDailyLogEntryOrCreateNew(final String location,
															 final String notes,
															 final HashMap<DriverStateModifier, Boolean> modifiers,
															 final DailyLog log,
															 final Context context,
															 final DriverState state,
															 boolean isManual) throws SQLException {
		// The entries are copied before sorting so the log's own collection keeps its order. The
		// last element in natural order is taken as the previous entry, and the log must have at
		// least one entry because getLast throws NoSuchElementException on an empty list.
		LinkedList<DailyLogEntry> dailyLogEntries = new LinkedList<>(log.getEntries());
		Collections.sort(dailyLogEntries);
        DailyLogEntry pe = dailyLogEntries.getLast();

        DailyLogEntry nde = new DailyLogEntry(log);

        // The new entry has zero length: its start and end both equal the previous entry's end
        // time, so it continues the timeline without a gap.
        long startEntryTime = pe.getEndTime();

        // A null state keeps the previous entry's duty status.
        nde.setDriverStatus(state == null ? (pe != null ? pe.getDriverState() : DriverState.OffDuty) : state);
        nde.setMetadata("DrivingFragmentHelper", "updateCurrentDailyLogEntryOrCreateNew", 147);

        nde.setStartTime(startEntryTime);
        nde.setEndTime(startEntryTime);
        nde.setLocation(location);
        nde.setNote(notes);

        // The map must hold a value for every modifier read here. ADVERSE_DRIVING_CONDITION is
        // unboxed in the if below, where a missing key throws NullPointerException.
        nde.setPersonalUse(modifiers.get(DriverStateModifier.DRIVING_PERSONAL_USE));
        nde.setYardMoves(modifiers.get(DriverStateModifier.DRIVING_YARD_MOVES));
        nde.setOilFieldWaiting(modifiers.get(DriverStateModifier.OIL_FIELD_EXEMPTION));
        nde.setAGExemption(modifiers.get(DriverStateModifier.AG_EXEMPTION));
        nde.setAdverseDrivingCondition(modifiers.get(DriverStateModifier.ADVERSE_DRIVING_CONDITION));

        // Adverse-driving entries are marked as coming from the ELD and as read-only.
        if (modifiers.get(DriverStateModifier.ADVERSE_DRIVING_CONDITION))
        {
            nde.setFromEld(true);
            nde.setReadOnly(true);
        }

        nde.setmNonDotTripEnabled(modifiers.get(DriverStateModifier.NON_DOT_TRIP));
        nde.setmVehicleId(RulesHolder.getInstance().getCurrentVehicleId());
        // Engine hours and odometer are copied from the last ELD reading stored for this context.
        final EldData eldData = EldService.getLastData(context);
        nde.setEngineHours(eldData.getEngineHours());
        nde.setOdometer(eldData.getOdometer());

        if (new PreferencesHelper(context).getIsAOBRD())
            nde.setmIsAOBRDEdit(true);

        // An active positioning malfunction wins over isManual. The PCM tag is applied even for
        // automatic changes.
        if (RulesHolder.getInstance().getAlertsForMalfunctions().containsKey(ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION))
            nde.setLocationEntryType(LocationEntryType.PCM.toString());
        else if (isManual) {
            nde.setLocationEntryType(LocationEntryType.MANUALLY.toString());
        }

        // A failed insert is only printed, so the condition-change step below still runs even when
        // the entry was not saved.
        try
        {
            DatabaseProvider.getInstance().getDailyLogEntryDao().create(nde);
        }
        catch (Exception e)
        {
			e.printStackTrace();
        }


		// Compares the chosen modifiers against the previous entry and hands the detected change,
		// with the log, to RulesHolder to record as a daily-log value.
		RulesHolder.getInstance().indicateConditionChangeDailyLogValue(RulesHolder.detectConditionChange(log, pe,
                modifiers.get(DriverStateModifier.DRIVING_PERSONAL_USE), modifiers.get(DriverStateModifier.DRIVING_YARD_MOVES),
                modifiers.get(DriverStateModifier.OIL_FIELD_EXEMPTION), modifiers.get(DriverStateModifier.ADVERSE_DRIVING_CONDITION),
                modifiers.get(DriverStateModifier.NON_DOT_TRIP), modifiers.get(DriverStateModifier.AG_EXEMPTION), context, isManual), log, context, isManual);
    }

	/**
	 * Same lookup as getDailyLog, but with today's date from the RulesHolder calendar and the
	 * current user.
	 */
	public static DailyLog getCurrentDailyLog() throws SQLException {
		String mToday = DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar());

		return DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()
                .where().ne("pending", true).and().eq("day", mToday).and().eq("idDriver", RulesHolder.getInstance().getCurrentUserId()).queryForFirst();
	}

    /**
     * Only Driving or OnDuty with a non-null result sets the break alarm, and other states leave
     * any existing alarm as it is. The fixed request code with FLAG_UPDATE_CURRENT lets a repeat
     * call reuse the same pending intent and replace its extras.
     */
    public static void setOrResetBreakExpirationAlert(DriverState state, Context context, final int minutes, final RulesFullResult result)
	{

        if ((state == DriverState.Driving) || (state == DriverState.OnDuty))
        {
            if (result != null)
            {
                TimeMessage triggerTime = AlarmManager.getAlertTriggerTimeForBreak(result, new TimeMessage(), context);
                AlarmManager.setAlarm(context, AlarmManager.BREAK_ALARM_REQUEST_CODE, triggerTime, PendingIntent.FLAG_UPDATE_CURRENT, result);
            }
        }

	}

	/**
	 * Builds an android.resource URI to the bundled sound from the package name. Any exception
	 * while loading or playing is logged and swallowed, so callers never see it.
	 */
	public static void alertUserWithSound(Context context)
	{
		try
		{
			Uri notification = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
					+ context.getPackageName() + "/" + R.raw.notification_sound);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();
		}
		catch (Exception e)
		{
			Log.d("ERROR", "Exception in playing alert sound");
		}
	}

	/**
	 * Same as alertUserWithSound but plays the nagging sound resource.
	 */
	public static void alertUserWithNaggingSound(Context context) {
		try
		{
			Uri notification = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
					+ context.getPackageName() + "/" + R.raw.notification_sound_nagging);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();
		}
		catch (Exception e)
		{
			Log.d("ERROR", "Exception in playing alert sound");
		}
	}

	/**
	 * True only when today's log exists, is not pending (a null flag counts as not pending) and
	 * has no external id. A missing log or a database error gives false.
	 */
	public static Boolean isLogForTodayNotSigned()
	{
		Boolean logForTodayNotSigned = false;

		try
		{
			DailyLog dailyLogForToday = getCurrentDailyLog();
			if (dailyLogForToday != null)
			{
				logForTodayNotSigned = ((dailyLogForToday.isPending() == null || !dailyLogForToday.isPending()) && dailyLogForToday.getExternalId() == null);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return logForTodayNotSigned;
	}

	public enum States
	{
		DRIVING, BREAK;
	}

	/**
	 * Sets the driving alarm only for the Driving state with a result present. Other states leave
	 * any earlier alarm untouched.
	 */
	public static void setOrResetDrivingExpirationAlert(DriverState state, Context context, final RulesFullResult result)
	{
        if ((state != null) && (state == DriverState.Driving))
        {
			if (result != null)
			{
				TimeMessage triggerTime = AlarmManager.getAlertTriggerTime(result, new TimeMessage(), context);
				AlarmManager.setAlarm(context, AlarmManager.DRIVING_ALARM_REQUEST_CODE, triggerTime, PendingIntent.FLAG_UPDATE_CURRENT, result);
			}
		}
    }

    /**
	 * Shows the remaining time and progress for the selected tab (0 - break, 1 - cycle, 2 - on duty)
	 */
	public static void updateTab(Context context, int currentTab, DriverState mSelectedState, RulesFullResult result, View progressDone, View progressLeft,
								 TextView txtLeft, TextView txtTab, View layoutLeft)
    {
        // Without a result nothing is updated, so the views keep their previous values.
        if (result == null) {
			return; }
        int minutesleft = 0;
        String text;

		int fullLength;
		switch (currentTab)
        {
            // Showing the break tab also re-arms the driving alarm each time.
            case 0:
                minutesleft = result.getUnrestMainLeft();
				fullLength = result.getUnrestLength();
                text = context.getString(R.string.remaining_break);
				setOrResetDrivingExpirationAlert(mSelectedState, context, result);
                break;
            case 1:
                // Negative cycle time is clamped to zero, while the other tabs show their raw
                // value.
                minutesleft = Math.max(0, result.getCycleLeftForToday());
				fullLength = result.getFullCycleLength();
                text = context.getString(R.string.remaining_cycle);
                break;
            case 2:
                minutesleft = result.getOnDutyLeftMain();
				fullLength = result.getOnDutyLength();
                text = context.getString(R.string.remaining_onduty);
                break;
            // An unknown tab leaves minutesleft at 0 and clears the label.
            default:
                text = "";
                fullLength = 0;
                break;
        }

		// For example, 135 minutes left shows 2:15.
		txtLeft.setText(getLeftTabText(minutesleft / MINUTES_IN_HOUR, minutesleft % MINUTES_IN_HOUR));
		// The done share is the used fraction in percent, with integer division: full 660 and left
		// 165 give 495 * 100 / 660 = 75, so done weight 75 and left weight 25.
		createLinearProgress((fullLength - minutesleft) * 100 / fullLength, progressDone, progressLeft);
		txtTab.setText(text);
	}

    /**
     * Fills the three remaining-time labels for the selected duty state. When a state is given,
     * result must not be null, because each case reads from it.
     */
    public static void updateUpperAndCollapsed(Context context, View view, DriverState mSelectedState, RulesFullResult result)
    {
        if (mSelectedState == null) {
			return; }

        TextView txtBottom = (TextView) view.findViewById(R.id.txt_left_main);
        TextView txtTop = (TextView) view.findViewById(R.id.txt_left);
        TextView txtCollapsed = (TextView) view.findViewById(R.id.txt_left_collapsed);

        int minutesLeft = 0;
        int maxTime = 0;

        switch(mSelectedState) {
            case OnDuty:
                minutesLeft = result.getOnDutyLeftMain();
				maxTime = result.getOnDutyLength();
                break;
			case Driving:
				// Driving shows the smallest of drive, on-duty and cycle time left, floored at
				// zero. For example, drive 300, on-duty 120 and cycle 500 give 120.
				minutesLeft = Math.max(0, Math.min(Math.min(result.getDriveLeftMain(), result.getOnDutyLeftMain()), result.getCycleLeftForToday()));
				maxTime = result.getDriveLength();
				break;
			case SleepingBerth:
                minutesLeft = result.getSbLeftMain();
				maxTime = result.getSbToResetLength();
                break;
			case OffDuty:
                minutesLeft = result.getOffDutyLeftmain();
				maxTime = result.getOffDutyToResetLength();
 				break;
        }

        if (minutesLeft < 0) {
			minutesLeft = 0; }

        // The labels show only while today's log is unsigned, and a signed or missing log hides
        // all three. Each call runs a database query.
        if (isLogForTodayNotSigned())
        {
            int minutesleft1 = minutesLeft;
            int leftHours = (minutesleft1) / MINUTES_IN_HOUR;
            // Equivalent to minutes modulo 60: 125 gives 2 h and 5 min.
            int leftMinutes = (minutesleft1) - leftHours * MINUTES_IN_HOUR;
            txtBottom.setText(getLeftTabText(leftHours, leftMinutes));
            txtCollapsed.setText(getLeftTabText(leftHours, leftMinutes));
            txtBottom.setVisibility(View.VISIBLE);
            txtCollapsed.setVisibility(View.VISIBLE);
            txtTop.setVisibility(View.VISIBLE);


        }
        else
        {
            txtBottom.setVisibility(View.GONE);
            txtCollapsed.setVisibility(View.GONE);
            txtTop.setVisibility(View.GONE);
        }
    }

    /**
     * Records one ELD malfunction or diagnostic event (active) or its clearing (inactive) in
     * today's log. A null code does nothing, and database errors are printed and swallowed.
     */
    public static void logMalfunctionEvent(EldMalfunctionCode malfunction, boolean active, Context context)
    {
        if (malfunction != null)
        {
            try
            {
                DailyLog todayLog = RulesHolder.getInstance().getDailyLogForToday();

                if (todayLog == null)
                {
                    // When today has no log yet, initDay runs first so the new value has a log to
                    // attach to.
                    RulesHolder.getInstance().initDay();
                    todayLog = RulesHolder.getInstance().getDailyLogForToday();
                }

                DailyLogValue lastMalfunctionEntry = RulesHolder.getInstance().getLastDailyLogValueWithMalfunctionCode(malfunction);
                // MalfunctionsAnalyzer judges from the last stored value for this code whether
                // another set or clear event is needed. Returning here avoids writing the same
                // event twice.
                if (!MalfunctionsAnalyzer.shouldAddNewMalfunctionEvent(lastMalfunctionEntry, malfunction, active))
                {
                    Log.d("MALFUNCTION", malfunction.toString() + (active ? " NEW" : " CLEAR") + " entry already present in dailyLog");
                    return;
                }

                DailyLogValue mDailyLogValue = new DailyLogValue(todayLog);
                // An active event is stored as a malfunction code, and an inactive one as a
                // cleared code. Both carry the malfunction's code as the value.
                mDailyLogValue.setType(active ? DailyLogValueType.ELD_MALFUNCTION_CODE : DailyLogValueType.ELD_MALFUNCTION_CLEARED_CODE);
                mDailyLogValue.setValue(malfunction.getCode());

                long minutes = RulesHolder.getMinutes(RulesHolder.getInstance().getCalendar());
                mDailyLogValue.setValueTime(minutes);

                // ELD meta info is attached only when getPC() is false.
                if (!RulesHolder.getInstance().getPC())
                    EldMetaInfoSetter.setMetaInfo(context, mDailyLogValue);

                Log.d("MALFUNCTION","adding malfunction " + mDailyLogValue.getEventId() + ":" + mDailyLogValue.getType() + ":" + mDailyLogValue.getValue() +
							" date=" + todayLog.getDay());

                // The latest entry by sort order receives the event flag, so today's log needs at
                // least one entry. Refresh reloads that entry from the database so the update
                // below writes current fields.
                LinkedList<DailyLogEntry> ldle = new LinkedList<>(todayLog.getEntries());
                Collections.sort(ldle);

                DailyLogEntry mDailyLogEntry = ldle.get(ldle.size()-1);
                DatabaseProvider.getInstance().getDailyLogEntryDao().refresh(mDailyLogEntry);

                // Diagnostic codes set the data-diagnostic flag, and all other codes set the
                // malfunction flag.
                if (malfunction.isDataDiagnostic())
                    mDailyLogEntry.setDataDiagnosticEventOccurred(true);
                else
                    mDailyLogEntry.setMalfunctionEventOccurred(true);

                // The entry is updated before the value is created, so an exception in the update
                // skips creating the value.
                DatabaseProvider.getInstance().getDailyLogEntryDao().update(mDailyLogEntry);
                DatabaseProvider.getInstance().getDailyLogValueDao().create(mDailyLogValue);
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Raises a data transfer malfunction when the last transfer is 3 or more days old,
     * otherwise a data transfer diagnostic event.
     */
    public static void checkDataTransferMalfunction(Context context, String lastSentDate)
    {
        // Compares the last sent date with today in the same formatted form. At 3 or more days a
        // compliance malfunction is raised, logged, sent and written to the daily log, so sent 5
        // days ago gives a malfunction. From 0 to 2 days an orange diagnostic event is added
        // instead, and a negative count does nothing.
        String today = DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar());

        if (GorillaDateUtil.getDaysBetweenDates(lastSentDate, today) >= 3L)
        {
            RulesHolder.getInstance().addMalfunctionViolation(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION);
            MalfunctionLog.d(MalfunctionLogType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION, "FMCSA last sent date", lastSentDate);
            sendDataTransferMalfunctionToServer(context);
            Log.i("Malfunction", "added Data Transfer Malfunction Event");
            logMalfunctionEvent(EldMalfunctionCode.DATA_TRANSFER_COMPLIANCE_MALFUNCTION, true, context);
        }
        else if (GorillaDateUtil.getDaysBetweenDates(lastSentDate, today) >= 0L)
        {
            RulesHolder.getInstance().addDataDiagnosticEvent(ViolationType.DATA_TRANSFER_DATA_DIAGNOSTIC, AlertSeverity.ORANGE);
            Log.i("DD", "added Data Transfer Diaganostic Event");
            logMalfunctionEvent(EldMalfunctionCode.DATA_TRANSFER_DATA_DIAGNOSTIC, true, context);
        }
    }

    /**
     * Clears whichever of the diagnostic event and the compliance malfunction is active and writes
     * a cleared event for each. Events that are not present are left alone.
     */
    public static void clearDataTransferMalfuncitonIfExists(Context context)
    {
        if (RulesHolder.getInstance().getDataDiagnosticEvents().containsKey(ViolationType.DATA_TRANSFER_DATA_DIAGNOSTIC))
        {
            RulesHolder.getInstance().removeDataDiagnosticEvent(ViolationType.DATA_TRANSFER_DATA_DIAGNOSTIC);
            Log.i("DD", "Cleared Data Transfer Diaganostic Event");
            logMalfunctionEvent(EldMalfunctionCode.DATA_TRANSFER_DATA_DIAGNOSTIC, false, context);
        }

        if (RulesHolder.getInstance().getAlertsForMalfunctions().containsKey(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION))
        {
            RulesHolder.getInstance().removeMalfunctionViolation(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION);
            Log.i("Malfunction", "Cleared Data Transfer Malfunction Event");
            logMalfunctionEvent(EldMalfunctionCode.DATA_TRANSFER_COMPLIANCE_MALFUNCTION, false, context);
        }
    }

    /**
     * Skips sending when the date stored in preferences already equals today. The stored date must
     * not be null for the equals call.
     */
    private static void sendDataTransferMalfunctionToServer(Context context)
    {
        String today = DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar());
        PreferencesHelper preferences = new PreferencesHelper(context);
        if (!preferences.getDataTransferMalfunctionSentDate().equals(today))
            RulesHolder.getInstance().sendMalfunctionToServer(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION, context);
    }
}
