package app.schedule;

/**
 * Immutable wrapper around a single schedule id.
 */
public final class NextScheduleEvent {
    public final int scheduleId;

    public NextScheduleEvent(int scheduleId) {
        this.scheduleId = scheduleId;
    }
}
