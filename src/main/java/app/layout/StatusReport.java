/*
 * Builds a long, newline-separated text report of the player's state from settings, status flags,
 * counters, the display controller and the local log table, and also gives a one-line registration
 * or licence error. getStatus first fetches a device report and the display bounds, then appends
 * its sections in a fixed order: general information, CMS status, schedule status, blacklist,
 * recent log messages and install service. getContent only delegates to getStatus, so every call
 * rebuilds the text. getRecentLogs is static and reads the newest rows of the "log" table through
 * DatabaseHelper. Static fields of AppStatus and FileManager are read under the AppStatus class
 * lock or the FileManager locks.
 */
package app.layout;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import com.google.common.base.Strings;
import com.signage.jaesggaklo.R;

import java.util.Iterator;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;

import app.apk.DatabaseHelper;
import app.apk.LogCounter;
import app.apk.LogWriter;
import app.apk.StatCounter;
import app.settings.AppStatus;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;
import logging.Blacklist;
import timber.log.Timber;
import network.NetworkStatus;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormat;
import uk.org.galrivio.player.Xibo;

/**
 * Builds the plain-text status report and licence message shown by InfoScreenDialog.
 */
public final class StatusReport {
    /**
     * Used for string resources, the connectivity system service, the log database and every
     * settings or counter call that takes a context.
     */
    public Context context;
    /**
     * Shared timestamp format for every date in the report.
     */
    public final DateTimeFormatter dateFormat = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Supplies the display bounds, sync status, last heartbeat, schedule lists, next schedule
     * check, ad manager and missing-files flag for the report.
     */
    public DisplayManager controller;

    public StatusReport(Context context, DisplayManager controller) {
        this.context = context;
        this.controller = controller;
    }

    // Most recent log entries, newest first
    public static String getRecentLogs(Context context, int limit) {
        try {
            StringBuilder sb = new StringBuilder();
            // Only these two columns are read. Each row becomes one line of the form "Method: x.
            // Message: y. ".
            String[] columns = {"method", "message"};
            // Newest rows first, and limit becomes the SQL LIMIT clause. The cursor is closed by
            // try-with-resources, and an empty table yields an empty string.
            try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().query("log", columns, null, null, null, null, "dt DESC", "" + limit)) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    sb.append("Method: ");
                    // The column index is looked up again for every row, and the string is
                    // appended as returned.
                    sb.append(cursor.getString(cursor.getColumnIndex("method")));
                    sb.append(". Message: ");
                    sb.append(cursor.getString(cursor.getColumnIndex("message")));
                    sb.append(". \n");
                    cursor.moveToNext();
                }
            }
            return sb.toString();
        } catch (NullPointerException e) {
            // The exception message returned here may be null.
            return e.getMessage();
        }
    }

    /**
     * Registration is checked before the licence, so an unregistered display shows only the
     * register error. Returns an empty string when both checks pass.
     */
    public final String getLicenceError() {
        Boolean registered;
        // registered is read under the AppStatus class lock, as in getStatus.
        synchronized (AppStatus.class) {
            registered = AppStatus.registered;
        }
        // The Boolean is unboxed here, and this method has no catch, so any exception goes to the
        // caller.
        if (!registered) {
            return context.getResources().getString(R.string.infoscreen_dialog_register_error);
        }
        // isLicensed is evaluated only after registration passes, and its result is unboxed by the
        // negation.
        if (!AppStatus.isLicensed(context)) {
            return context.getResources().getString(R.string.infoscreen_dialog_licence_error);
        }
        return "";
    }

    /**
     * Builds the full report text. Each section heading comes from a string resource, so the
     * labels follow the device language while the values are raw.
     */
    public final String getStatus() {
        // Any exception below is reported and the whole report becomes an empty string, so one
        // failing getter blanks every line.
        try {
            // Read once at the start. Its LAN IP, free-space percent and memory fields feed lines
            // further down, and displayBounds feeds the screen size line.
            DeviceReport fullReport = DeviceReport.getFullReport(context);
            Bounds displayBounds = controller.getDisplayBounds();
            StringBuilder sb = new StringBuilder();
            sb.append(context.getString(R.string.status_general_information));
            sb.append("\n");
            sb.append(context.getString(R.string.status_date));
            sb.append(": ");
            sb.append(DateTime.now().toString(dateFormat));
            sb.append("\n");
            sb.append(context.getString(R.string.status_version));
            sb.append(": ");
            sb.append(AppStatus.getVersionName(context));
            sb.append("\n");
            sb.append(context.getString(R.string.status_code_version));
            sb.append(": ");
            // The version code is followed by a fixed string literal on the same line.
            sb.append(AppStatus.getVersionCode(context));
            sb.append(" - ");
            sb.append("5a96c8a2");
            long buildTime = AppStatus.getBuildTime(context);
            // A build time of 0 is treated as unknown and left out.
            if (buildTime != 0) {
                sb.append(" (");
                // DateTime(long) treats the build time as milliseconds since the epoch and prints
                // it with the shared pattern.
                sb.append(new DateTime(buildTime).toString(dateFormat));
                sb.append(") ");
            }
            sb.append("\n");
            sb.append(context.getString(R.string.status_content_management_system));
            sb.append(": ");
            // The XMDS URL is followed by XMR details in parentheses, or by "XMR N/A" when XMR is
            // off.
            sb.append(AppSettings.getXmdsUrl());
            sb.append(" (");
            if (AppSettings.isXmrEnabled()) {
                // Elapsed time from the last XMR heartbeat to now, printed with an "ago" suffix.
                Period period = new Period(Xibo.getLastXmrHeartbeat(), DateTime.now());
                sb.append(AppSettings.getXmrNetworkAddress());
                sb.append(" - ");
                // The heartbeat is fetched again here rather than reused from the period.
                // PeriodFormat prints English words, e.g. a gap of 2 minutes 5 seconds reads "2
                // minutes and 5 seconds ago".
                sb.append(Xibo.getLastXmrHeartbeat().toString(dateFormat));
                sb.append(" - ");
                sb.append(PeriodFormat.getDefault().print(period));
                sb.append(" ago");
            } else {
                sb.append("XMR N/A");
            }
            sb.append(") ");
            sb.append("\n");
            sb.append("LAN IP: ");
            sb.append(fullReport.lanIpAddress);
            sb.append("\n");
            boolean onWifi;
            try {
                // Type 1 is ConnectivityManager.TYPE_WIFI. No active network, or a null pointer
                // while asking, counts as not on Wi-Fi.
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
                onWifi = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            } catch (NullPointerException e) {
                onWifi = false;
            }
            if (onWifi) {
                // A failure here is only logged, so the rest of the report still builds. The
                // newline is added even when no Wi-Fi info comes back.
                try {
                    WifiInfo wifiInfo = NetworkStatus.getWifiInfo(context);
                    if (wifiInfo != null) {
                        sb.append("WIFI: rssi = ");
                        // RSSI and frequency are appended exactly as WifiInfo returns them, with
                        // no unit conversion.
                        sb.append(wifiInfo.getRssi());
                        sb.append(", Hz = ");
                        sb.append(wifiInfo.getFrequency());
                    }
                    sb.append("\n");
                } catch (Exception e) {
                    Timber.tag("XFA:InfoScreen").w("getStatus: unable to get wifi info, e = %s", e.getMessage());
                }
            }
            // Comes from the display controller and is printed as its own line.
            String syncStatus = controller.getSyncStatus();
            // The sync status line is skipped when null or empty.
            if (!Strings.isNullOrEmpty(syncStatus)) {
                sb.append(syncStatus);
                sb.append("\n");
            }
            // Heartbeat age is shown only once a heartbeat has been recorded.
            if (controller.lastHeartBeat != null) {
                sb.append(context.getString(R.string.status_heartbeat));
                sb.append(": ");
                // Both ends are LocalDateTime values, so this gap is in local time, unlike the XMR
                // period, which uses DateTime instants.
                Period period2 = new Period(controller.lastHeartBeat, LocalDateTime.now());
                sb.append(PeriodFormat.getDefault().print(period2));
                sb.append(" ago.");
                sb.append("\n");
            }
            sb.append(context.getString(R.string.status_storage_selected));
            sb.append(": ");
            sb.append(FileManager.storageName());
            sb.append(". ");
            // The free-space percent comes from the device report captured at the start, after the
            // storage name.
            sb.append(fullReport.freeSpacePercent);
            sb.append("%");
            sb.append("\n");
            sb.append(context.getString(R.string.status_display_name));
            sb.append(": ");
            sb.append(AppSettings.getDisplayName());
            sb.append("\n");
            sb.append(context.getString(R.string.status_licenced));
            sb.append(": ");
            sb.append(AppStatus.isLicensed(context).toString());
            sb.append(" (");
            // licenceType is appended first and then has equals called on it, so a null value
            // throws here and the outer catch returns an empty report.
            String n = AppStatus.licenceType;
            sb.append(n);
            // Days remaining appear only for a "trial" licence.
            if (n.equals("trial")) {
                sb.append(", ");
                // The resource string is used as a format pattern with the remaining trial days as
                // its integer argument, formatted in the default locale.
                sb.append(String.format(context.getString(R.string.status_trial_days_remaining), new Object[]{Integer.valueOf(AppStatus.getTrialDaysRemaining(context))}));
            }
            sb.append(")");
            sb.append("\n");
            sb.append(context.getString(R.string.status_registered));
            sb.append(": ");
            Boolean registered;
            // Same lock and read as in getLicenceError. The value is unboxed again by toString, so
            // it must be set.
            synchronized (AppStatus.class) {
                registered = AppStatus.registered;
            }
            sb.append(registered.toString());
            sb.append("\n");
            sb.append(context.getString(R.string.status_current_layout));
            sb.append(": ");
            sb.append(AppStatus.currentLayoutId);
            sb.append("\n");
            sb.append(context.getString(R.string.status_screen_size));
            sb.append(": ");
            // Printed as width then height, e.g. "1920 x 1080".
            sb.append(displayBounds.getWidth());
            sb.append(" x ");
            sb.append(displayBounds.getHeight());
            sb.append("\n");
            sb.append(context.getString(R.string.status_memory_limit));
            sb.append(": ");
            // Both memory figures are appended as the device report holds them, each followed by "
            // MB".
            sb.append(fullReport.maxMemory);
            sb.append(" MB");
            sb.append("\n");
            sb.append(context.getString(R.string.status_memory_allocation));
            sb.append(": ");
            sb.append(fullReport.totalMemory);
            sb.append(" MB");
            sb.append("\n");
            sb.append(context.getString(R.string.status_memory_image_cache));
            sb.append(": ");
            // Two decimals in the default locale, e.g. a ratio of 0.8567 prints "0.86", with a
            // comma separator under some locales.
            sb.append(String.format("%.2f", new Object[]{Double.valueOf(ImageCache.hitRatio())}));
            sb.append("\n");
            sb.append(context.getString(R.string.status_screen_shot_request_interval));
            sb.append(": ");
            sb.append(AppSettings.getScreenShotRequestInterval());
            sb.append("\n");
            sb.append(context.getString(R.string.status_use_surface_view));
            sb.append(": ");
            sb.append(AppSettings.isUseSurfaceVideoView());
            sb.append("\n");
            sb.append(context.getString(R.string.status_video_engine));
            sb.append(": ");
            // The engine name is picked from the settings flag only, not from a running player.
            sb.append(AppSettings.usesExoPlayer() ? "ExoPlayer" : "MediaPlayer");
            sb.append("\n");
            sb.append(context.getString(R.string.status_is_use_multi_decoders));
            sb.append(": ");
            sb.append(AppSettings.isMultipleVideoDecodersEnabled());
            sb.append("\n");
            sb.append(context.getString(R.string.status_stats_backlog));
            sb.append(": ");
            // With aggregated stats, the count for the current period comes before the overall
            // total, e.g. "12 / 40".
            if (!AppSettings.getAggregationLevel().equals("Individual")) {
                // The comparison with "Individual" is case-sensitive, so any other level,
                // including different casing, adds the period count.
                sb.append(StatCounter.countStatsForPeriod(context));
                sb.append(" / ");
            }
            sb.append(StatCounter.countAllStats(context));
            sb.append(" - ");
            // The time of the counter's last check is printed in the shared pattern.
            sb.append(StatCounter.getLastCheck().toString(dateFormat));
            sb.append("\n");
            sb.append(context.getString(R.string.status_logs_backlog));
            sb.append(": ");
            sb.append(LogCounter.countLogEntries(context));
            sb.append(" - ");
            sb.append(LogCounter.getLastCheck().toString(dateFormat));
            // The double newline ends the general section and leaves a blank line before the CMS
            // status heading.
            sb.append("\n\n");
            sb.append(context.getString(R.string.status_cms_status));
            sb.append("\n");
            sb.append(context.getString(R.string.status_register));
            sb.append(": ");
            sb.append(AppStatus.registerStatus);
            sb.append("\n");
            sb.append(context.getString(R.string.status_schedule));
            sb.append(": ");
            sb.append(AppStatus.scheduleStatus);
            sb.append("\n");
            sb.append(context.getString(R.string.status_required_files));
            sb.append(" (");
            sb.append(AppSettings.getClientVersion());
            sb.append("): ");
            sb.append(AppStatus.requiredFilesStatus);
            sb.append(". ");
            int knownFiles;
            // Shows completed/total, where completed is the known files minus the pending ones.
            // Each count is read under its own lock, and the total is read a second time.
            synchronized (FileManager.class) {
                knownFiles = FileManager.downloads.size();
            }
            int pendingFiles;
            synchronized (FileManager.lock) {
                pendingFiles = FileManager.pendingCount;
            }
            // Example: 10 known downloads with 3 pending print "7/10".
            sb.append(knownFiles - pendingFiles);
            sb.append("/");
            int total;
            synchronized (FileManager.class) {
                total = FileManager.downloads.size();
            }
            sb.append(total);
            sb.append("\n");
            sb.append(context.getString(R.string.status_network_pending));
            sb.append(" - F: ");
            // F is the file queue's running plus waiting tasks, N is the reporter's pending count,
            // and HTTP lists pooled then idle connections.
            int size = TaskDispatcher.instance.executor.getActiveCount();
            // Example: 2 running tasks and 5 waiting in the queue print "F: 7".
            sb.append(TaskDispatcher.instance.executor.getQueue().size() + size);
            sb.append(" / N: ");
            sb.append(TaskDispatcher.getPendingCount());
            sb.append(". HTTP: ");
            OkHttpClient httpClient = AppStatus.httpClient;
            // The pool's connection count includes idle connections, so the first number is at
            // least the second.
            sb.append(httpClient.connectionPool().connectionCount());
            sb.append(" / Idle: ");
            sb.append(httpClient.connectionPool().idleConnectionCount());
            sb.append("\n");
            sb.append(context.getString(R.string.count_failed_xmds_connection));
            sb.append(": ");
            // The count of failed XMDS connections is printed as held in AppStatus.
            sb.append(AppStatus.failureCount);
            sb.append("\n");
            sb.append("\n");
            StringBuilder allLayouts = new StringBuilder();
            StringBuilder scheduledLayouts = new StringBuilder();
            StringBuilder validLayouts = new StringBuilder();
            StringBuilder invalidLayouts = new StringBuilder();
            // Markers: "*" not current, (D) isDefault, (A) isOverride, (O) isOverlay, (I) has shareOfVoice.
            // Valid layouts go to the valid list and other current ones to the invalid list.
            // The rest appear only in the full list.
            Iterator<ScheduledScene> it = controller.nextScheduleLayouts.iterator();
            while (it.hasNext()) {
                ScheduledScene next = it.next();
                // Every entry ends with ", ", so a non-empty list keeps a trailing separator.
                // Example: a non-current default layout 12 prints "12* (D), ".
                allLayouts.append(next.layoutId);
                allLayouts.append(next.isCurrent ? "" : "*");
                allLayouts.append(next.isDefault ? " (D)" : "");
                allLayouts.append(next.isOverride ? " (A)" : "");
                allLayouts.append(next.isOverlay ? " (O)" : "");
                allLayouts.append(next.hasShareOfVoice() ? " (I)" : "");
                allLayouts.append(", ");
                // Validity is tested first, so a valid layout lands in the valid list whether or
                // not it is current.
                if (next.isValid()) {
                    validLayouts.append(next.layoutId);
                    validLayouts.append(", ");
                } else if (next.isCurrent) {
                    invalidLayouts.append(next.layoutId);
                    invalidLayouts.append(", ");
                }
            }
            // Currently scheduled layouts carry only the (O) and (I) markers.
            Iterator<ScheduledScene> it2 = controller.layoutManager.getScheduledLayouts().iterator();
            while (it2.hasNext()) {
                ScheduledScene next2 = it2.next();
                scheduledLayouts.append(next2.layoutId);
                scheduledLayouts.append(next2.isOverlay ? " (O)" : "");
                scheduledLayouts.append(next2.hasShareOfVoice() ? " (I)" : "");
                scheduledLayouts.append(", ");
            }
            // One heading, then four lines for all, scheduled, valid and invalid layouts, each
            // possibly empty.
            sb.append(context.getString(R.string.status_schedule_status));
            sb.append("\n");
            sb.append(context.getString(R.string.status_all_layouts));
            sb.append(": ");
            sb.append(allLayouts.toString());
            sb.append("\n");
            sb.append(context.getString(R.string.status_scheduled_layouts));
            sb.append(": ");
            sb.append(scheduledLayouts.toString());
            sb.append("\n");
            sb.append(context.getString(R.string.status_valid_layouts));
            sb.append(": ");
            sb.append(validLayouts.toString());
            sb.append("\n");
            sb.append(context.getString(R.string.status_invalid_layouts));
            sb.append(": ");
            sb.append(invalidLayouts.toString());
            sb.append("\n");
            sb.append(context.getString(R.string.status_next_schedule_update));
            sb.append(": ");
            // No newline follows this line, so each optional line after it starts with its own
            // "\n".
            sb.append(controller.nextScheduleCheck.toString(dateFormat));
            // The ad exchange line appears only when external storage is set, and reads N/A while
            // there is no manager.
            if (AppSettings.isExternalStorage()) {
                sb.append("\n");
                sb.append("Adspace Exchange: ");
                // The manager is fetched again for each value. The line prints share of voice, ad
                // count and duration in seconds, e.g. "sov 10, #3, 30s".
                if (controller.getAdspaceManager() == null) {
                    sb.append("N/A");
                } else {
                    sb.append("sov ");
                    sb.append(controller.getAdspaceManager().getShareOfVoice());
                    sb.append(", #");
                    sb.append(controller.getAdspaceManager().getAdCount());
                    sb.append(", ");
                    sb.append(controller.getAdspaceManager().getDuration());
                    sb.append("s");
                }
            }
            // A single message line is added when the controller's missing-files flag is set.
            if (controller.filesMissing) {
                sb.append("\n");
                sb.append(context.getString(R.string.status_missing_global_dependencies));
            }
            sb.append("\n\n");
            sb.append(context.getString(R.string.status_blacklist));
            sb.append("\n");
            // The blacklist heading is always printed, and the summary follows only when entries
            // exist.
            if (Blacklist.hasEntries()) {
                sb.append(Blacklist.getSummary());
                sb.append("\n");
            }
            sb.append("\n");
            sb.append(context.getString(R.string.status_log_messages));
            sb.append("\n");
            // The five newest log entries.
            sb.append(getRecentLogs(context, 5));
            sb.append("\n\n");
            sb.append(context.getString(R.string.install_service_status));
            sb.append("\n");
            sb.append(context.getString(R.string.install_service_update_window));
            sb.append(": ");
            // Update window times show hours and minutes only.
            DateTimeFormatter timeFormat = org.joda.time.format.DateTimeFormat.forPattern("HH:mm");
            // Example: update window times print as "02:00 - 04:00".
            sb.append(AppSettings.getUpdateStartTime().toString(timeFormat));
            sb.append(" - ");
            sb.append(AppSettings.getUpdateEndTime().toString(timeFormat));
            sb.append("\n");
            sb.append(context.getString(R.string.install_service_version_information));
            sb.append(": ");
            sb.append(AppSettings.getDisplayTag());
            sb.append("\n");
            // Upgrade window status is added only when non-empty.
            if (!Strings.isNullOrEmpty(AppSettings.getUpgradeWindowStatus())) {
                sb.append(AppSettings.getUpgradeWindowStatus());
                sb.append("\n");
            }
            // The install status comes last, with no trailing newline.
            sb.append(AppSettings.getInstallStatus());
            return sb.toString();
        } catch (Exception e2) {
            // The exception message passed to the log entry may be null.
            TaskDispatcher.report(new LogWriter(context, "InfoScreen - getStatus", e2.getMessage()), true);
            return "";
        }
    }

    /**
     * Returns the same text as getStatus with no caching, so each call rebuilds the whole report.
     */
    public final String getContent() {
        return getStatus();
    }
}
