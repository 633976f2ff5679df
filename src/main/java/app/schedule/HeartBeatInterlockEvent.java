package app.schedule;

/**
 * Posted on every layout start; DisplayManager checks that the heartbeat alarm has not been missed.
 */
public final class HeartBeatInterlockEvent {
}
