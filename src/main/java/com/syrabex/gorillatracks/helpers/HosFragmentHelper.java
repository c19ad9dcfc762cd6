/*
 * Helpers for the hours-of-service screen: the miles driven on a day, formatted to one decimal,
 * and the layout to inflate for the driver's cycle type. Mileage comes from the signed log's
 * stored distance when it has an external id and a positive distance. Otherwise DistanceHelper
 * works it out from the log's driving entries.
 */
package com.syrabex.gorillatracks.helpers;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatracks.services.DistanceHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class HosFragmentHelper
{
	/**
	 * Returns 0 when the day has no signed log for the current driver or the query fails. With
	 * several matches, only the first is used.
	 */
	public static double extractMilesFromLog(final String day)
	{
		double distance = 0;
		try
		{
			List<DailyLog> logs = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()
					.where().ne("pending", true).and().eq("day", day).and().eq("idDriver", RulesHolder.getInstance().getCurrentUserId()).query();
			if (logs != null && logs.size() > 0)
			{
				DailyLog dailyLog = logs.get(0);
				// The stored distance is used only when the log has an external id and a distance
				// above zero. Otherwise the distance is computed.
				if (dailyLog.getExternalId() != null && dailyLog.getDistance() != null && dailyLog.getDistance() > 0)
				{
					distance = dailyLog.getDistance();
					ConnectionLog.d("HosHelper", "Distance is taken from dailyLog distance field.");
				}
				else
				{
					distance = DistanceHelper.getDistance(dailyLog);
					ConnectionLog.d("HosHelper", "Distance is calculated from sum of distance in driving entries.");
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return distance;
	}

	public static String formatMiles(double miles)
	{
		// Locale.US keeps a dot as the decimal mark, so 12.345 gives 12.3.
		return String.format(Locale.US, "%.1f", miles);
	}

	/**
	 * Local-radius cycles get their own layout, and every other cycle type uses the standard one.
	 */
	public static int getLayoutId()
	{
		if (RulesHolder.getInstance().getCycleType().isLocalRadius())
			return R.layout.fragment_hos_local_radius;
		else
			return R.layout.fragment_hos;
	}
}
