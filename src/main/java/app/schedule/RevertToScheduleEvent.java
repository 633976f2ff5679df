package app.schedule;

/**
 * Posted for the XMR revertToSchedule message; DisplayManager drops the layout change actions.
 */
public final class RevertToScheduleEvent {
}
