package app.schedule;

/**
 * Posted when new ads have arrived; DisplayManager has the ad manager prefetch them.
 */
public final class AdsUpdatedEvent {
}
