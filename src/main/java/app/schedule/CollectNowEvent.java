package app.schedule;

/**
 * Asks for a collection now (the collect alarm, a regained network, XMR collectNow, a purge or a
 * layout change action); DisplayManager starts XmdsService.
 */
public final class CollectNowEvent {
}
