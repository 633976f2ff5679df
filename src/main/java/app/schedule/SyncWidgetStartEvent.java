package app.schedule;

/**
 * A sync follower's copy of the lead's StartSequence message; region is the region sync key.
 * DisplayManager moves that region of the current layout to the sequence.
 */
public final class SyncWidgetStartEvent {
    public final int scheduleId;
    public final int sequence;
    public final String region;
    public final long tick;
    public final long videoPauseTick;

    public SyncWidgetStartEvent(int scheduleId, int sequence, String region, long tick, long videoPauseTick) {
        this.scheduleId = scheduleId;
        this.sequence = sequence;
        this.region = region;
        this.tick = tick;
        this.videoPauseTick = videoPauseTick;
    }
}
