/*
 * Counts rows in the stat table for StatRecord's send check, and holds that check's lastCheck
 * time. countStatsForPeriod follows AppSettings.aggregationLevel. "individual" counts every row.
 * Any other level counts only rows whose todt falls before the start of the current day ("daily")
 * or the current hour. Query errors are reported as LogWriter errors through TaskDispatcher and
 * give 0.
 */
package app.apk;

import android.content.Context;
import android.database.DatabaseUtils;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;


import app.settings.TaskDispatcher;
import app.settings.AppSettings;

public final class StatCounter {
	public static org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat
			.forPattern("yyyy-MM-dd HH:mm:ss");
	public static LocalDateTime lastCheck;

	public static LocalDateTime getLastCheck() {
		if (lastCheck == null) {
			// Starts a year in the past, so StatRecord's first check always counts as stale.
			lastCheck = new LocalDateTime().minusYears(1);
		}
		return lastCheck;
	}

	public static long countStatsForPeriod(Context context) {
		String level = AppSettings.aggregationLevel;
		if (level.equalsIgnoreCase("individual")) {
			return countAllStats(context);
		}

		DateTime to;
		if (level.equalsIgnoreCase("daily")) {
            to = new DateTime().withTimeAtStartOfDay();
		}
		else {
			// Covers every level other than "individual" and "daily". For example, 14:37:52.300
			// becomes 14:00:00.300. The formatter then drops the milliseconds, giving a cutoff of
			// "14:00:00".
			DateTime to2 = new DateTime();
			to2 = to2
					.withMinuteOfHour(0);
			to = to2
					.withSecondOfMinute(0);
		}

		// The cutoff is compared as text with todt, which StatRecord writes in the same pattern,
		// so string order matches time order.
		String[] whereClauseArgs = new String[] { to.toString(formatter) };

		long numberStats = 0;
		try {
			// Database readable
			DatabaseHelper dbh = DatabaseHelper.getInstance(context);
			// On failure the error is logged through TaskDispatcher and 0 is returned.
			numberStats = DatabaseUtils.queryNumEntries(dbh.getDatabase(),
					"stat", "todt < ?", whereClauseArgs);
		} catch (Exception ex) {
			TaskDispatcher.report(new LogWriter(context, "Stat - getTotalRecorded",
					ErrorMessages.appendExceptionMessage(ex, new StringBuilder("Exception getting total recorded stats. E = "))), true);
		}
		return numberStats;
	}

	public static long countAllStats(Context context) {

		long numberStats = 0;
		try {
			// Database readable
			DatabaseHelper dbh = DatabaseHelper.getInstance(context);
			// Counts every stat row whatever its todt. A failure is reported the same way as in
			// countStatsForPeriod and leaves 0.
			numberStats = DatabaseUtils.queryNumEntries(dbh.getDatabase(),
					"stat");
		} catch (Exception ex) {
			TaskDispatcher.report(new LogWriter(context, "Stat - getTotalRecorded",
					ErrorMessages.appendExceptionMessage(ex, new StringBuilder("Exception getting total recorded stats. E = "))), true);
		}
		return numberStats;
	}
}
