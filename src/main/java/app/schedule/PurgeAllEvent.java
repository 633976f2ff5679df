package app.schedule;

/**
 * Posted for the XMR purgeAll message; DisplayManager empties the library and collects again.
 */
public final class PurgeAllEvent {
}
