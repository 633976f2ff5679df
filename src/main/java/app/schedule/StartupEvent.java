package app.schedule;

/**
 * Posted by StartupEventsTask a little after the display starts. Nothing subscribes to it.
 */
public final class StartupEvent {
}
