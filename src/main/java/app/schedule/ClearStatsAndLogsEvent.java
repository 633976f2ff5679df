package app.schedule;

/**
 * Posted for the XMR clearStatsAndLogs message; DisplayManager, and SettingsFragment while it is
 * shown, purge the stored stats and logs.
 */
public final class ClearStatsAndLogsEvent {
}
