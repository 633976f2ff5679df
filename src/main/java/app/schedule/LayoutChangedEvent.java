package app.schedule;

/**
 * Posted when LayoutManager drops the prepared next layout; DisplayManager prepares it again.
 */
public final class LayoutChangedEvent {
}
