package app.schedule;

/**
 * Subscribed by DisplayManager, whose handler body was lost. Nothing posts it.
 */
public final class ViewStateEvent {
}
