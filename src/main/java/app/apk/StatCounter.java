package app.apk;

import android.content.Context;
import android.database.DatabaseUtils;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import q4.c_2;

import app.settings.ErrorReporter;
import app.settings.Settings2;

public final class StatCounter {
	public static u4.a_2 formatter = org.joda.time.format.a_2
			.a("yyyy-MM-dd HH:mm:ss");
	public static LocalDateTime lastCheck;

	public static LocalDateTime getLastCheck() {
		if (lastCheck == null) {
			lastCheck = new LocalDateTime().t(1);
		}
		return lastCheck;
	}

	public static long countStatsForPeriod(Context context) {
		// aggregationLevel is read outside the try, so it must be non-null.
		String level = Settings2.aggregationLevel;
		// Individual aggregation counts every stored stat regardless of time.
		if (level.equalsIgnoreCase("individual")) {
			return countAllStats(context);
		}

		c_2 to;
		if (level.equalsIgnoreCase("daily")) {
            to = new DateTime().o();
		}
		else {
			DateTime to2 = new DateTime();
			to2 = to2
					.n(to2.getChronology().C().J(0, to2.b()));
			to = to2
					.n(to2.getChronology().H().J(0, to2.b()));
		}

		// todt is stored as "yyyy-MM-dd HH:mm:ss" text, which compares in time order, so "todt <
		// ?" counts stats ending before the cutoff.
		String[] whereClauseArgs = new String[] { to.d(formatter) };

		long numberStats = 0;
		try {
			// Database readable
			DatabaseHelper dbh = DatabaseHelper.getInstance(context);
			// On failure the error is logged through ErrorReporter and 0 is returned.
			numberStats = DatabaseUtils.queryNumEntries(dbh.getDatabase(),
					"stat", "todt < ?", whereClauseArgs);
		} catch (Exception ex) {
			ErrorReporter.report(new LogWriter(context, "Stat - getTotalRecorded",
					ErrorMessages.appendExceptionMessage(ex, new StringBuilder("Exception getting total recorded stats. E = "))), true);
		}
		return numberStats;
	}

	public static long countAllStats(Context context) {

		long numberStats = 0;
		try {
			// Database readable
			DatabaseHelper dbh = DatabaseHelper.getInstance(context);
			numberStats = DatabaseUtils.queryNumEntries(dbh.getDatabase(),
					"stat");
		} catch (Exception ex) {
			ErrorReporter.report(new LogWriter(context, "Stat - getTotalRecorded",
					ErrorMessages.appendExceptionMessage(ex, new StringBuilder("Exception getting total recorded stats. E = "))), true);
		}
		return numberStats;
	}
}
