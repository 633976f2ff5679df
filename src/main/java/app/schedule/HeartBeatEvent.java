package app.schedule;

/**
 * Posted by the heartbeat alarm and by a missed-heartbeat interlock; DisplayManager runs the
 * health checks.
 */
public final class HeartBeatEvent {
}
