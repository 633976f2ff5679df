package app.schedule;

/** The ad exchange's list of ads to prefetch changed. */
public final class AdsUpdatedEvent {
}
