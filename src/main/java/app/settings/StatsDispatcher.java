/*
 * Sends playback statistics from the SQLite "stat" table to the server in batches. send claims
 * unclaimed rows by writing this instance's processingTag into their processing column, then reads
 * the claimed rows back in fromdt order. It renders them as <stat> elements inside <log>, one per
 * row or merged per hour or day according to AppSettings.aggregationLevel, submits the XML and
 * deletes the claimed rows. On failure it releases the claim by resetting processing to 0, so a
 * later run can pick the rows up again. run respects the back-off time in XmdsBase.statsRetryAt,
 * and when repeatSend is set it calls send three times with 10-second pauses.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;

import app.apk.DatabaseHelper;
import app.apk.ErrorMessages;
import app.apk.Engagement;
import app.apk.LogWriter;
import app.apk.StatCounter;
import app.apk.StatRecord;
import app.zalsanex.XmdsBase;
import app.zalsanex.XmdsClientFactory;
import network.NetworkStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import com.google.gson.Gson;

/**
 * The stats task.
 */
public final class StatsDispatcher implements Runnable {
  public final Context context;
  /**
   * When true, send uses larger batch limits and run sends three times.
   */
  public final boolean repeatSend;
  /**
   * nextInt(600) gives 0–599, so tags fall in the range 20–619 and are never 0, the value the
   * claim query treats as unclaimed.
   */
  public final int processingTag = new Random().nextInt(600) + 20;
  /**
   * Stored fromdt and todt values are parsed, and the cutoffs are written, with this pattern, so
   * database timestamps must match it.
   */
  public final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

  public StatsDispatcher(Context context) {
    this.context = context;
    this.repeatSend = false;
  }

  public StatsDispatcher(Context context, boolean repeat) {
    this.context = context;
    this.repeatSend = repeat;
  }

  /**
   * Merges rows into groups keyed by type, schedule, layout, tag, media and time bucket. Each
   * group's count is its number of rows, and its duration is the sum of their seconds.
   */
  public void appendAggregatedStats(StringBuilder payload, Cursor cursor, boolean daily) {
    HashMap<String, StatRecord> stats = new HashMap<>();

    // The cursor must already sit on the first row; the loop consumes every row to the end.
    while (!cursor.isAfterLast()) {
      String fromDt = cursor.getString(cursor.getColumnIndex("fromdt"));
      String toDt = cursor.getString(cursor.getColumnIndex("todt"));
      String type = cursor.getString(cursor.getColumnIndex("type"));
      int scheduleId = cursor.getInt(cursor.getColumnIndex("scheduleid"));
      int layoutId = cursor.getInt(cursor.getColumnIndex("layoutid"));
      String mediaId = cursor.getString(cursor.getColumnIndex("mediaid"));
      String tag = cursor.getString(cursor.getColumnIndex("tag"));

      String engagements = cursor.getString(cursor.getColumnIndex("engagements"));

      LocalDateTime fromDate = dateFormatter.parseLocalDateTime(fromDt);
      LocalDateTime toDate = dateFormatter.parseLocalDateTime(toDt);
      int duration = Seconds.secondsBetween(fromDate, toDate).getSeconds();

      LocalDateTime timeKey = fromDate;
      LocalDateTime toTimeKey;

      if (daily) {
        timeKey = timeKey.withTime(0, 0, 0, 0);
        toTimeKey = fromDate.plusDays(1).withTime(0, 0, 0, 0);
      } else {
        // In hourly mode, a row from 10:15:00 to 10:40:00 falls into the bucket 10:00:00 to
        // 11:00:00; daily mode uses midnight to midnight in the same way.
        timeKey = timeKey.withMinuteOfHour(0).withSecondOfMinute(0);
        toTimeKey = fromDate.plusHours(1).withMinuteOfHour(0).withSecondOfMinute(0);
      }

      // A row that runs past its bucket, such as 10:50 to 11:05, keeps its own start and end as
      // the key, so it forms a separate group.
      if (toDate.isAfter(toTimeKey)) {
        timeKey = fromDate;
        toTimeKey = toDate;
      }

      // Time key to date string
      String timeKeyString = timeKey.toString(dateFormatter);
      String toTimeKeyString = toTimeKey.toString(dateFormatter);

      // Combine the type and object ID to use as a hash key
      String statKey = type + scheduleId + "_" + layoutId + tag + mediaId + timeKeyString + toTimeKeyString;

      StatRecord stat = null;

      // Extract the existing record
      if (stats.containsKey(statKey)) {
        stat = stats.get(statKey);
      }

      // Do we have an existing stat record to update?
      if (stat == null) {
        // Layout and media rows keep their ids; any other type is recorded by its tag.
        if (type.equals("layout")) {
          stat = new StatRecord(context, scheduleId, layoutId);
        } else if (type.equals("media")) {
          stat = new StatRecord(context, scheduleId, layoutId, mediaId);
        } else {
          stat = new StatRecord(context, tag);
        }

        // Set from and to
        stat.fromTime = timeKey;
        stat.toTime = toTimeKey;

        // Add this on to the stats array
        stats.put(statKey, stat);
      }

      // Update this record
      stat.count += 1;
      stat.duration += duration;

      if (!Strings.isNullOrEmpty(engagements)) {
        try {
          // Incoming engagements are merged by text, with code and level summed into the existing
          // entry. For example, an existing {a, code 5, level 1} and an incoming {a, code 3, level
          // 2} become code 8, level 3; unmatched engagements are appended.
          ArrayList<Engagement> existingEngagements =
              new Gson()
                  .fromJson(engagements, new AggregatedEngagementsType().getType());

          for (Engagement engagement : existingEngagements) {
            boolean found = false;

            for (Engagement l : stat.engagements) {
              // Have we found a match?
              if (l.text.equals(engagement.text)) {
                // We have
                l.code += engagement.code;
                l.level += engagement.level;

                found = true;
              }
            }

            // If not found then add the new record
            if (!found) {
              stat.engagements.add(engagement);
            }
          }
        } catch (Exception e) {
          // A malformed engagements value is reported at level 2, but the row still counts toward
          // the group's count and duration.
          TaskDispatcher.report(
              new LogWriter(
                  context,
                  2,
                  "XFA:StatsDispatch",
                  ErrorMessages.appendExceptionMessage(
                      e, new StringBuilder("Error processing engagements: "))),
              true);
        }
      }

      // Get the next item
      cursor.moveToNext();
    }

    // Aggregate all of the stats records into a single string.
    for (Map.Entry<String, StatRecord> item : stats.entrySet()) {
      StatRecord stat = item.getValue();
      DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

      StringBuilder engagementsXml = new StringBuilder("<engagements>");
      for (Engagement engagement : stat.engagements) {
        // An engagement's level is written as its count and its code as its duration.
        engagementsXml.append(
            "<engagement tag=\""
                + engagement.text
                + "\" count=\""
                + engagement.level
                + "\" duration=\""
                + engagement.code
                + "\"></engagement>");
      }
      engagementsXml.append("</engagements>");

      // Groups are emitted in HashMap iteration order, not time order.
      payload.append(
          "<stat type=\""
              + stat.type
              + "\" fromdt=\""
              + stat.fromTime.toString(formatter)
              + "\" todt=\""
              + stat.toTime.toString(formatter)
              + "\" layoutid=\""
              + stat.layoutId
              + "\" scheduleid=\""
              + stat.scheduleId
              + "\" mediaid=\""
              + stat.mediaId
              + "\" tag=\""
              + stat.tag
              + "\" duration=\""
              + stat.duration
              + "\" count=\""
              + stat.count
              + "\" >"
              + (stat.engagements.size() > 0 ? engagementsXml.toString() : "")
              + "</stat>");
    }

    stats.clear();
  }

  /**
   * Emits one <stat> per row with count 1 and a duration computed from fromdt to todt; fromdt and
   * todt are passed through as stored.
   */
  public void appendIndividualStats(StringBuilder payload, Cursor cursor) {
    while (!cursor.isAfterLast()) {
      boolean hasEngagements = false;
      StringBuilder engagements = new StringBuilder();

      // Handle engagements
      try {
        String engagementsString = cursor.getString(cursor.getColumnIndex("engagements"));

        if (!Strings.isNullOrEmpty(engagementsString)) {
          engagements.append("<engagements>");

          // Decode the engagements string
          ArrayList<Engagement> engagementContent =
              new Gson()
                  .fromJson(engagementsString, new IndividualEngagementsType().getType());

          for (Engagement engagement : engagementContent) {
            // Append
            engagements.append(
                "<engagement tag=\""
                    + engagement.text
                    + "\" count=\""
                    + engagement.level
                    + "\" duration=\""
                    + engagement.code
                    + "\"></engagement>");
          }

          engagements.append("</engagements>");
          hasEngagements = true;
        }
      } catch (Exception e) {
        // If the engagements fail to parse, the error is reported and the row is still emitted,
        // with no engagements element.
        TaskDispatcher.report(
            new LogWriter(
                context,
                1,
                "XFA:StatsDispatch",
                ErrorMessages.appendExceptionMessage(
                    e, new StringBuilder("Error processing engagements: "))),
            true);
      }

      // Record
      String fromDt = cursor.getString(cursor.getColumnIndex("fromdt"));
      String toDt = cursor.getString(cursor.getColumnIndex("todt"));

      // Duration in seconds
      LocalDateTime fromDate = dateFormatter.parseLocalDateTime(fromDt);
      LocalDateTime toDate = dateFormatter.parseLocalDateTime(toDt);
      int duration = Seconds.secondsBetween(fromDate, toDate).getSeconds();

      payload.append(
          "<stat type=\""
              + cursor.getString(cursor.getColumnIndex("type"))
              + "\" fromdt=\""
              + fromDt
              + "\" todt=\""
              + toDt
              + "\" layoutid=\""
              + cursor.getInt(cursor.getColumnIndex("layoutid"))
              + "\" scheduleid=\""
              + cursor.getInt(cursor.getColumnIndex("scheduleid"))
              + "\" mediaid=\""
              + cursor.getString(cursor.getColumnIndex("mediaid"))
              + "\" tag=\""
              + cursor.getString(cursor.getColumnIndex("tag"))
              + "\" duration=\""
              + duration
              + "\" count=\"1\">"
              + (hasEngagements ? engagements.toString() : "")
              + "</stat>");

      // Get the next item
      cursor.moveToNext();
    }
  }

  /**
   * Steps must run in this order: claim, read, submit, delete. The processing tag ties them
   * together so that only this instance's batch is read and deleted.
   */
  public void send() {
    // Bail if we are offline.
    if (!NetworkStatus.isConnected(context)) {
      // When offline, send returns without touching any rows.
      return;
    }

    try {
      String processingTagString = String.valueOf(processingTag);
      ContentValues cv = new ContentValues();
      cv.put("processing", processingTag);

      String aggregationLevel = AppSettings.aggregationLevel;
      // A row with a null or 0 processing value counts as unclaimed.
      String whereClause =
          "_id IN (SELECT _id FROM stat WHERE ifnull(processing, 0) = 0 ";
      String limit = "86400";
      ArrayList<String> positionalArguments = new ArrayList<>();

      // Individual mode takes up to 50 rows, or 300 when repeating, with no time filter. Daily
      // mode takes only rows whose todt is before today's midnight, up to 86400. Any other level
      // takes rows whose todt is before the start of the current hour, up to 3600, or 86400 when
      // repeating.
      if (aggregationLevel.equalsIgnoreCase("individual")) {
        limit = repeatSend ? "300" : "50";
      } else if (aggregationLevel.equalsIgnoreCase("daily")) {
        whereClause = "_id IN (SELECT _id FROM stat WHERE ifnull(processing, 0) = 0  AND todt < ? ";

        DateTime start = new DateTime().withTimeAtStartOfDay();

        positionalArguments.add(start.toString(dateFormatter));
      } else {
        limit = repeatSend ? "86400" : "3600";

        whereClause = "_id IN (SELECT _id FROM stat WHERE ifnull(processing, 0) = 0  AND todt < ? ";

        DateTime start = new DateTime();

        start = start.withMinuteOfHour(0);
        start = start.withSecondOfMinute(0);

        // At 14:37:22, the hourly cutoff becomes "… 14:00:00", so rows ending in the current hour
        // are held back.
        positionalArguments.add(start.toString(dateFormatter));
      }

      // The limit is always the last bound argument, after the optional todt cutoff.
      whereClause += " ORDER BY _id LIMIT ?)";
      positionalArguments.add(limit);

      // Update the table with our batch
      SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
      // The update's return value is the number of rows claimed; zero means nothing is pending.
      int processCount =
          db.update(
              "stat",
              cv,
              whereClause,
              positionalArguments.toArray(new String[0]));

      // If 0 rows are affected then exit the stats dispatcher.
      if (processCount <= 0) {
        return;
      }

      // Query for the batched rows
      String[] selectionArgs = {processingTagString};
      String query =
          "SELECT type, fromdt, todt, layoutid, scheduleid, mediaid, engagements, tag FROM stat WHERE processing = ?";
      query += " ORDER BY fromdt ASC";

      StringBuilder statXml = new StringBuilder();
      statXml.append("<log>");

      // The cursor is closed automatically when the block ends, even if rendering throws.
      try (Cursor cursor = db.rawQuery(query, selectionArgs)) {
        // Move to first
        cursor.moveToFirst();

        if (aggregationLevel.equalsIgnoreCase("individual")) {
          // Process all records
          appendIndividualStats(statXml, cursor);
        } else {
          appendAggregatedStats(statXml, cursor, aggregationLevel.equalsIgnoreCase("daily"));
        }
      }

      // Append closing XML
      statXml.append("</log>");

      // Pass the XML string to the server
      XmdsBase client = XmdsClientFactory.create(context);
      // If submitStats throws, the delete below is skipped and the catch releases the claim.
      client.submitStats(statXml.toString());

      // Delete the stats
      db.delete("stat", "processing = ?", selectionArgs);

      // Record when the stats were last sent.
      StatCounter.lastCheck = new LocalDateTime();
    } catch (Exception e) {
      TaskDispatcher.report(
          new LogWriter(
              context,
              1,
              "XFA:StatsDispatch",
              ErrorMessages.appendExceptionMessage(e, new StringBuilder("send: "))),
          true);

      // Clean up, ready for next time
      try {
        ContentValues values = new ContentValues();
        values.put("processing", 0);

        // Only rows carrying this instance's tag are reset; if the reset itself fails, the error
        // is ignored and those rows stay tagged.
        DatabaseHelper.getInstance(context)
            .getDatabase()
            .update(
                "stat",
                values,
                "processing = ?",
                new String[] {String.valueOf(processingTag)});
      } catch (Exception ignored) {
      }
    }
  }

  @Override
  public void run() {
    // Have we backed off and is it time to retry again?
    LocalDateTime retryAt = XmdsBase.statsRetryAt;

    // A null retryAt is treated as a year ago, meaning no back-off; while retryAt is in the
    // future, the run is logged and skipped.
    if ((retryAt == null ? new LocalDateTime().minusYears(1) : retryAt).isAfter(new LocalDateTime())) {
      LocalDateTime backOffUntil = XmdsBase.statsRetryAt;
      TaskDispatcher.report(
          new LogWriter(
              context,
              2,
              "XFA:StatsDispatch",
              "run: XMDS has told us to back-off until "
                  + (backOffUntil == null ? new LocalDateTime().minusYears(1) : backOffUntil)
                      .toString(dateFormatter)),
          true);

      return;
    }

    // If we have been asked to repeatedly resend, then thats what we'll do.
    if (repeatSend) {
      // Each of the three sends is followed by a 10-second sleep, the last one included; an
      // interrupt ends the loop at once.
      int loop = 3;
      while (loop > 0) {
        try {
          send();

          // Sleep for 10 seconds.
          Thread.sleep(10000);
        } catch (InterruptedException e) {
          // Nothing to do, we will just die as per the error.
          return;
        }

        loop--;
      }
    } else {
      // Process a single send operation.
      send();
    }
  }
}
