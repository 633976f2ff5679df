/*
 * Sends one tracking URL after filling its bracketed macros with times, duration and locations. If
 * the send fails with an IOException, the filled URL is stored in the SQLite table adspaceex
 * instead. After a send that didn't throw, the dispatcher drains up to 50 stored URLs. It claims
 * them with a random marker, deletes each row once its request returns, and puts the rest back in
 * the queue if one throws.
 */
package adspace.exchange;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import app.apk.DatabaseHelper;

import app.settings.AppStatus;

import timber.log.Timber;

import dates.TimeConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

public final class ImpressionDispatcher implements Runnable {
    public final Context context;
    public final String url;
    public final LocalDateTime startTime;
    public final LocalDateTime endTime;
    public final Location location;
    public final Location startLocation;
    // Random marker that claims queued impressions for this dispatcher's batch.
    public final int claimMarker;
    public final boolean simple;

    /**
     * Marks the dispatcher as simple and sets endTime to startTime. run then fills only the
     * timestamp and location macros and leaves [DURATION] and [ACTUAL_IMP] in the URL as they are.
     */
    public ImpressionDispatcher(final Context context, final String url, final LocalDateTime startTime) {
        this.claimMarker = new Random().nextInt(600) + 20;
        this.context = context;
        this.url = url;
        this.startTime = startTime;
        this.endTime = startTime;
        this.location = null;
        this.startLocation = null;
        this.simple = true;
    }

    /**
     * Timed form: run fills [DURATION] from startTime to endTime and removes [ACTUAL_IMP]. No
     * location macros are filled.
     */
    public ImpressionDispatcher(final Context context, final String url, final LocalDateTime startTime, final LocalDateTime endTime) {
        this.claimMarker = new Random().nextInt(600) + 20;
        this.context = context;
        this.url = url;
        this.startTime = startTime;
        this.endTime = endTime;
        this.location = null;
        this.startLocation = null;
        this.simple = false;
    }

    /**
     * Timed form that also fills [LAT]/[LNG] from location and [LAT_START]/[LNG_START] from
     * startLocation, whenever each is non-null.
     */
    public ImpressionDispatcher(final Context context, final String url, final LocalDateTime startTime, final LocalDateTime endTime, final Location location, final Location startLocation) {
        this.claimMarker = new Random().nextInt(600) + 20;
        this.context = context;
        this.url = url;
        this.startTime = startTime;
        this.endTime = endTime;
        this.location = location;
        this.startLocation = startLocation;
        this.simple = false;
    }

    /**
     * Sends a GET with a 10-second connect timeout. A non-2xx status is only logged, so callers
     * count it as sent. Only an IOException reaches the caller.
     */
    public static void reportUrl(final String url) throws IOException {
        final Response response = AppStatus.newHttpClientBuilder().connectTimeout(10L, TimeUnit.SECONDS).build().newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Failed to report impression. Error code: ");
            sb.append(response.code());
            Timber.tag("ImpressionDispatch").e(sb.toString());
        }
        if (response.body() != null) {
            response.body().close();
        }
    }

    public final void dispatchBatch() {
        final ContentValues contentValues = new ContentValues();
        // Holds the marker written into processing to claim rows. The "50" below binds to the
        // LIMIT placeholder.
        contentValues.put("processing", this.claimMarker);
        final ArrayList<String> list = new ArrayList<String>();
        list.add("50");
        final SQLiteDatabase database = DatabaseHelper.getInstance(this.context).getDatabase();
        // Claims up to 50 unclaimed rows, oldest first, by stamping them with claimMarker. Returns when
        // nothing was claimed.
        if (database.update("adspaceex", contentValues, "_id IN (SELECT _id FROM adspaceex WHERE ifnull(processing, 0) = 0  ORDER BY _id LIMIT ?)", list.toArray(new String[0])) <= 0) {
            Timber.tag("ImpressionDispatch").d("run %s. No impressions to dispatch", this.claimMarker);
            return;
        }
        try {
            // Reads back only the rows this marker claimed, oldest _id first.
            final String[] selectionArgs = { "" + this.claimMarker };
            final Cursor cursor = database.rawQuery("SELECT url, _id FROM adspaceex" + " WHERE processing" + " = ?" + " ORDER BY _id ASC", selectionArgs);
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    reportUrl(cursor.getString(cursor.getColumnIndex("url")));
                    // Deletes each row right after its request returns, so an exception later in
                    // the batch never resends rows already sent.
                    database.delete("adspaceex", "_id = ?", new String[] { "" + id });
                    cursor.moveToNext();
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        catch (Exception ex) {
            // Returns every row still carrying this marker to the queue. For example, if 50 are
            // claimed and the 31st send throws, 30 rows are gone and 20 go back to processing 0.
            try {
                final ContentValues resetValues = new ContentValues();
                resetValues.put("processing", 0);
                database.update("adspaceex", resetValues, "processing = ?", new String[] { "" + this.claimMarker });
            }
            catch (Exception resetError) {
                Timber.tag("ImpressionDispatch").e("Exception setting processing flag to 0 on errored impressions: %s", resetError.getMessage());
            }
        }
    }

    /**
     * Inserts only the url. processing stays null, which the claim query's ifnull counts as
     * unclaimed. A failed insert is logged and the URL is not kept.
     */
    public final void queueUrl(final String url) {
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("url", url);
            DatabaseHelper.getInstance(this.context).getWritableDatabase().insert("adspaceex", null, contentValues);
        }
        catch (Exception ex) {
            Timber.tag("ImpressionDispatch").e("Error queuing impression URL: %s", url);
        }
    }

    @Override
    public final void run() {
        try {
            String filledUrl = this.url;
            // [UNIX_TIMESTAMP] gets endTime as epoch milliseconds, read in the default time zone
            // by toDate.
            if (filledUrl.contains("[UNIX_TIMESTAMP]")) {
                final StringBuilder sb = new StringBuilder();
                sb.append(this.endTime.toDate().getTime());
                filledUrl = filledUrl.replace("[UNIX_TIMESTAMP]", sb.toString());
            }
            if (filledUrl.contains("[TIMESTAMP]")) {
                filledUrl = filledUrl.replace("[TIMESTAMP]", this.endTime.toString(TimeConstants.TIMESTAMP_FORMAT));
            }
            if (!this.simple) {
                // Example: a start of 10:00:00 and an end of 10:00:30 put "30" in place of
                // [DURATION].
                if (this.startTime != null && filledUrl.contains("[DURATION]")) {
                    final StringBuilder sb2 = new StringBuilder();
                    sb2.append(Seconds.secondsBetween(this.startTime, this.endTime).getSeconds());
                    filledUrl = filledUrl.replace("[DURATION]", sb2.toString());
                }
                filledUrl = filledUrl.replace("[ACTUAL_IMP]", "");
            }
            if (this.location != null) {
                // The "[LAT]" pattern ends with a bracket, so it leaves "[LAT_START]" for the next
                // step.
                filledUrl = filledUrl.replace("[LAT]", "" + this.location.getLatitude()).replace("[LNG]", "" + this.location.getLongitude());
            }
            if (this.startLocation != null) {
                filledUrl = filledUrl.replace("[LAT_START]", "" + this.startLocation.getLatitude()).replace("[LNG_START]", "" + this.startLocation.getLongitude());
            }
            try {
                Timber.tag("ImpressionDispatch").d("run: %s", filledUrl);
                reportUrl(filledUrl);
            }
            catch (IOException ex) {
                // The URL queued is the filled one, so a later batch sends it with the times and
                // places captured now.
                Timber.tag("ImpressionDispatch").w("run: %s. e = %s", this.url, ex.getMessage());
                this.queueUrl(filledUrl);
                return;
            }
            try {
                // Drains the queue only after this send returned without an IOException. The
                // failure path above returns first.
                this.dispatchBatch();
            }
            catch (Exception ex) {
                Timber.tag("ImpressionDispatch").e("run: %s. batch send failed.", this.claimMarker);
            }
        }
        catch (Exception ex) {
            Timber.tag("ImpressionDispatch").e("run: unknown error. e = %s", ex.getMessage());
        }
    }
}
