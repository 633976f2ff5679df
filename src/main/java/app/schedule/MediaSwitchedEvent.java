package app.schedule;

/**
 * Posted when a region has switched to its next media; DisplayManager brings the overlays back on
 * top.
 */
public final class MediaSwitchedEvent {
}
