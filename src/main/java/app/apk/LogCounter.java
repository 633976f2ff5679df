/*
 * Counts the rows in the log table and holds the time of the last send check. LogWriter reads and
 * updates that time under its LOCK.
 */
package app.apk;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.joda.time.LocalDateTime;
import timber.log.Timber;

public final class LogCounter {
    public static LocalDateTime lastCheck;

    public static LocalDateTime getLastCheck() {
        if (lastCheck == null) {
            // Starts a year in the past, so the first check after start-up always counts as stale.
            lastCheck = new LocalDateTime().minusYears(1);
        }
        return lastCheck;
    }

    public static long countLogEntries(Context context) {
        SQLiteDatabase db = null;
        long count = 0;
        try {
            DatabaseHelper dbh = DatabaseHelper.getInstance(context);
            db = dbh.getDatabase();


            // On failure the error is logged and the count stays 0, which LogWriter treats as
            // nothing to send.
            count = DatabaseUtils.queryNumEntries(db, "log");
        } catch (Exception ex) {
            Timber.tag("LogStatus").e("getTotalRecorded: %s", ex.getMessage());
        }

        return count;
    }
}
