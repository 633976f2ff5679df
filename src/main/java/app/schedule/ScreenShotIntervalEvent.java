package app.schedule;

/**
 * Posted when the screenshot interval setting changes; DisplayManager re-arms or cancels the
 * screenshot alarm.
 */
public final class ScreenShotIntervalEvent {
}
