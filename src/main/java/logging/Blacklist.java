package logging;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.joda.time.LocalDateTime;

import app.diagnostics.ErrorStatus;
import app.drawable.LocalDateTimeAdapter;

/**
 * The display's current faults, each under a key (a uri, a file, a resource or the source of the
 * fault): media listed here is not played, and the list is reported to the CMS as the display's
 * faults. A fault with an expiry holds until then; one without holds until the next refresh. The
 * list is saved in the preferences file "FAULTS" under "faults", which the Player loads at start.
 */
public final class Blacklist {
    public static Blacklist instance;

    public Map<String, ErrorStatus> entries = new HashMap<>();

    /** Writes the expiry dates as "yyyy-MM-dd HH:mm:ss", both in the saved list and in the CMS report. */
    public final Gson gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter()).create();

    public static synchronized Blacklist getInstance() {
        if (instance == null) {
            instance = new Blacklist();
        }
        return instance;
    }

    public static void add(String key, int code, int ttlSeconds, String reason) {
        ErrorStatus status = new ErrorStatus(code, reason, new LocalDateTime().plusSeconds(ttlSeconds), 0);
        if (key != null) {
            status.key = key;
        }
        add(status);
    }

    public static void add(ErrorStatus status) {
        Blacklist list = getInstance();
        synchronized (list) {
            list.entries.put(status.key, status);
        }
    }

    /** Whether a fault that still holds is listed under this key. */
    public static boolean isBlacklisted(String key) {
        Blacklist list = getInstance();
        synchronized (list) {
            list.dropExpired(false);
            return key != null && list.entries.containsKey(key);
        }
    }

    public static boolean hasEntries() {
        Blacklist list = getInstance();
        synchronized (list) {
            list.dropExpired(false);
            return !list.entries.isEmpty();
        }
    }

    /** One line a fault: key, code, reason and expiry. */
    public static String getSummary() {
        Blacklist list = getInstance();
        StringBuilder summary = new StringBuilder();
        synchronized (list) {
            for (ErrorStatus status : list.entries.values()) {
                if (summary.length() > 0) {
                    summary.append("\n");
                }
                summary.append(status.key).append(": ").append(status.code).append(" ").append(status.reason);
                if (status.expiry != null) {
                    summary.append(" (until ").append(status.expiry.toString("yyyy-MM-dd HH:mm:ss")).append(")");
                }
            }
        }
        return summary.toString();
    }

    /** Drops the faults that no longer hold: the expired ones and those without an expiry. */
    public static void refresh() {
        Blacklist list = getInstance();
        synchronized (list) {
            list.dropExpired(true);
        }
    }

    /** Drops the expired faults and saves the rest where the Player loads them from. */
    public static void save(Context context) {
        Blacklist list = getInstance();
        String json;
        synchronized (list) {
            list.dropExpired(false);
            json = list.gson.toJson(list.entries);
        }
        context.getSharedPreferences("FAULTS", 0).edit().putString("faults", json).apply();
    }

    private void dropExpired(boolean alsoUntilRefresh) {
        LocalDateTime now = new LocalDateTime();
        for (Iterator<ErrorStatus> it = entries.values().iterator(); it.hasNext(); ) {
            ErrorStatus status = it.next();
            if (status.expiry == null ? alsoUntilRefresh : !status.expiry.isAfter(now)) {
                it.remove();
            }
        }
    }
}
