package app.schedule;

/**
 * A sync follower's copy of the lead's StartSequence message: layoutId is its scheduleId,
 * regionId its sequence, widgetName its region sync key, startTime its tick and endTime its
 * videoPauseTick. DisplayManager moves that region of the current layout to the sequence.
 */
public final class SyncWidgetStartEvent {
    public final int layoutId;
    public final int regionId;
    public final String widgetName;
    public final long startTime;
    public final long endTime;

    public SyncWidgetStartEvent(int scheduleId, int sequence, String region, long tick, long videoPauseTick) {
        this.layoutId = scheduleId;
        this.regionId = sequence;
        this.widgetName = region;
        this.startTime = tick;
        this.endTime = videoPauseTick;
    }
}
