package app.schedule;

/**
 * Posted when an ad still needs its wrapper resolved; DisplayManager has the wrappers unwrapped.
 */
public final class UnwrapRequestEvent {
}
