package app.schedule;

/**
 * Immutable wrapper around a single slot number.
 */
public final class NextScheduleEvent {
    public final int slot;

    public NextScheduleEvent(int slot) {
        this.slot = slot;
    }
}
