package app.schedule;

/**
 * DisplayManager reports the last known location to the CMS. Nothing posts it.
 */
public final class LocationReportEvent {
}
