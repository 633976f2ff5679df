/*
 * Holds one statistic for a layout, a media item or an event: its time span and its engagement
 * tags. When run, it writes itself as a row in the stat table. After the insert it reads
 * StatCounter's state under the static LOCK, and at most about once a minute it may start a
 * StatsDispatcher on the TaskDispatcher executor. getDurationSeconds and overlapSeconds clip a
 * requested window to the record's own span. A record missing either time is not written.
 */
package app.apk;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import com.google.gson.Gson;

import app.settings.TaskDispatcher;
import app.settings.StatsDispatcher;

import uk.org.galrivio.player.Xibo;

public final class StatRecord implements Runnable {
	public static final Object LOCK = new Object();

	public TaskDispatcher lock;

	public int count = 0;
	public int duration = 0;

	public Context context;
	public String type;
	public String tag;
	public int layoutId;
	public int scheduleId;
	public String mediaId;
	public LocalDateTime fromTime;
	public LocalDateTime toTime;
	public ArrayList<Engagement> engagements;

	/**
	 * Layout record; mediaId and tag stay null.
	 */
	public StatRecord(Context context, int scheduleId, int layoutId) {
        this.context = context;
        type = "layout";
        this.layoutId = layoutId;
        this.scheduleId = scheduleId;
        engagements = new ArrayList<>();
	}

    /**
     * Copies the fields but shares the same engagements list, so tags added through either record
     * appear in both. count and duration are not copied and start at 0.
     */
    public StatRecord(StatRecord statRecord) {
        this.context = statRecord.context;
        this.type = statRecord.type;
        this.tag = statRecord.tag;
        this.layoutId = statRecord.layoutId;
        this.scheduleId = statRecord.scheduleId;
        this.mediaId = statRecord.mediaId;
        this.fromTime = statRecord.fromTime;
        this.toTime = statRecord.toTime;
        engagements = statRecord.engagements;
    }

	public StatRecord(Context context, int scheduleId, int layoutId, String mediaId) {
        this.context = context;
        type = "media";
        this.layoutId = layoutId;
        this.scheduleId = scheduleId;
        this.mediaId = mediaId;
        engagements = new ArrayList<>();
	}

	/**
	 * Event record; layoutId and scheduleId stay 0.
	 */
	public StatRecord(Context context, String tag) {
        this.context = context;
        type = "event";
        this.tag = tag;
        engagements = new ArrayList<>();
	}

    /**
     * Returns the seconds in the overlap of the given window and the record's span; the record's
     * fromTime must be set. For example, a record from 10:00 to 10:05 with a window from 10:02 to
     * 10:10 gives 10:02 to 10:05, which is 180. A null window end uses the record's end. A window
     * that starts after the record ends gives a negative result.
     */
    public final int getDurationSeconds(LocalDateTime fromTime, LocalDateTime toTime) {
        if (!this.fromTime.isBefore(fromTime)) {
            fromTime = this.fromTime;
        }

        if (toTime == null) {
            toTime = this.toTime;
        } else {
            if (this.toTime != null && !this.toTime.isAfter(toTime)) {
                toTime = this.toTime;
            }
        }

        return Seconds.secondsBetween(fromTime, toTime).getSeconds();
    }

	/**
	 * Appends "|value" to every engagement whose text starts with Engagement.LOCATION. With no
	 * such engagement, nothing changes.
	 */
	public final void appendLocation(String value) {
		for (Engagement loc : engagements) {
            if (loc.text.startsWith(Engagement.LOCATION)) {
                loc.text += "|" + value;
            }
        }
	}

	@Override
	public final void run() {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        Thread.currentThread();
		// lock must be non-null. The empty block waits only until the monitor is free.
		synchronized (lock) {}
		if (fromTime != null && toTime != null)
			try {
				// Database writable
				ContentValues values = new ContentValues();
				values.put("type", type);
				values.put("fromdt", fromTime.toString(formatter));
				// Both times use "yyyy-MM-dd HH:mm:ss", so StatCounter's "todt < ?" text
				// comparison keeps time order.
				values.put("todt", toTime.toString(formatter));
				values.put("scheduleid", Integer.valueOf(scheduleId));
				values.put("layoutid", Integer.valueOf(layoutId));
				values.put("mediaid", mediaId);
				// An empty list is stored as an empty string rather than "[]". Otherwise the list
				// is stored as a Gson JSON array.
				values.put("engagements", engagements.size() <= 0 ? "" : new Gson().toJson(engagements));
				values.put("tag", tag);
				DatabaseHelper.getInstance(context).getWritableDatabase()
						.insert("stat", null, values);


				synchronized (LOCK) {
                    LocalDateTime checkTime = new LocalDateTime();
					if (StatCounter.getLastCheck().isBefore(checkTime.minusSeconds(60))) {
                        long totalStatToSend = StatCounter.countStatsForPeriod(context);
						// The thresholds match LogWriter's. For example, 600 waiting rows send at
						// once with the flag true, while 10 rows wait until the last check is more
						// than five minutes old.
						if (totalStatToSend >= 500 || (totalStatToSend > 0 && StatCounter
								.getLastCheck().isBefore(new LocalDateTime().minusMinutes(5)))) {
							StatsDispatcher statDispatcher = new StatsDispatcher(context,
									totalStatToSend >= 500);
							if (Xibo.isXmdsAvailable()) {
								TaskDispatcher.instance.executor.execute(statDispatcher);
							}
							// Moves forward even when XMDS is unavailable, so the next attempt
							// waits at least another minute.
							StatCounter.lastCheck = new LocalDateTime();
						}
					}
				}
			} catch (Exception ignored) {}
	}

	/**
	 * Same result as getDurationSeconds for the same window.
	 */
	public final int overlapSeconds(LocalDateTime fromTime, LocalDateTime toTime) {
		return getDurationSeconds(fromTime, toTime);
	}

	/**
	 * Adds to the list that copies made with the copy constructor also share.
	 */
	public final void addTags(List<Engagement> tags) {
		engagements.addAll(tags);
	}
}
