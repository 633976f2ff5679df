package app.schedule;

/**
 * Tells a sync follower to leave synced playback (the lead's NormalSchedule message, or a stale
 * sync message when a region's media expires); DisplayManager returns to the normal schedule.
 */
public final class ScheduleRevertEvent {
}
