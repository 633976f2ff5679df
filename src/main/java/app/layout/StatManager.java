/*
 * Holds statistics state for one context: open stat records keyed by string, a list of record
 * entries, and an integer cache keyed by id. getCachedValue is the only method with logic. It
 * compares lastReset with the start of the current hour, may clear the cache, and then looks up
 * the id.
 */
package app.layout;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.LocalDateTime;

import app.apk.StatRecord;

public final class StatManager {

    /**
     * Static, so every StatManager instance shares this one monitor object.
     */
    public static final Object lock = new Object();
    public final HashMap<String, StatRecord> openRecords = new HashMap<>();
    public final ArrayList<StatRecord> entries = new ArrayList<>();
    public final Context context;
    public final HashMap<Integer, Integer> valueCache;
    public LocalDateTime lastReset;

    public StatManager(Context context) {
        this.context = context;

        this.valueCache = new HashMap<>();
        this.lastReset = new LocalDateTime();
    }

    /**
     * Clears the whole cache when lastReset.isBefore(now.withMinuteOfHour(0)) holds. Missing ids give 0, and a stored
     * null also gives 0 because the unboxing exception is swallowed.
     */
    public final int getCachedValue(int id) {

        LocalDateTime now = new LocalDateTime();
        // Example: with lastReset at 09:40 and now at 10:05, 09:40 is before 10:00, so the cache
        // is cleared. A lastReset of 10:02 keeps it.
        if (this.lastReset.isBefore(now.withMinuteOfHour(0))) {
            this.valueCache.clear();
        }

        int result = 0;
        if (this.valueCache.containsKey(id)) {
            try {
                Integer valueInt = this.valueCache.get(id);
                result = (int) valueInt;
            } catch (NullPointerException ignored) {
                // Ignored.
            }
        }

        return result;
    }
}
