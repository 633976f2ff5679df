package app.schedule;

/**
 * Posted when the collect interval setting changes; DisplayManager re-arms the collect alarm.
 */
public final class CollectIntervalChanged {
}
