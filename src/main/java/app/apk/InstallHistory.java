/*
 * Records each APK install as a timestamped row in the history table, and checks whether a given
 * location was the most recent install. Both methods go through the DatabaseHelper singleton.
 * recordInstall drops any failure silently. isLastInstall stores the error message in
 * AppSettings.installStatus and answers false.
 */
package app.apk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.settings.AppSettings;

public final class InstallHistory {
	public Date date;
	public String apkLocation;

	public InstallHistory(Context context) {}

	public static void recordInstall(Context context, String apkLocation) {
		InstallHistory installHistory = new InstallHistory(context);

		// Set location and date
        installHistory.apkLocation = apkLocation;
        installHistory.date = new Date();

        try {
			// Database writable
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.getDefault());
			// The date is stored as "yyyy-MM-dd HH:mm:ss" text, which sorts correctly as a string;
			// isLastInstall's "installdt DESC" ordering relies on this.
			ContentValues content = new ContentValues();
			content.put("apklocation", installHistory.apkLocation);
			content.put("installdt",
					sdf.format(installHistory.date));
			DatabaseHelper.getInstance(context).getWritableDatabase().insert("history", null,
					content);
		} catch (Exception ignored) {
		}
	}

	public static boolean isLastInstall(Context context, String apkLocation) {

		try {
			// Database readable
			DatabaseHelper dbh = DatabaseHelper.getInstance(context);
			// Only the newest row by installdt is read. An empty table, or a different location in
			// that row, gives false.
			try (Cursor c = dbh.getDatabase().query("history",
					new String[] { "apklocation" }, null, null, null, null,
					"installdt DESC", "1")) {
				// Find the location
				if (c.moveToFirst()) {
					// If the stored location is null, this call throws, and the catch below turns
					// it into false.
					if (c.getString(0).equals(apkLocation))
						return true;
				}
			}

			return false;
		} catch (Exception ex) {
			// Errors are kept in AppSettings.installStatus and reported as false.
			AppSettings.installStatus = ex.getMessage();
			return false;
		}
	}
}
