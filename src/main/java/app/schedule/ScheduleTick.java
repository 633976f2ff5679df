/*
 * Pairs a schedule id with a long tick; both are final once constructed.
 */
package app.schedule;

public final class ScheduleTick {
    public final int scheduleId;
    public final long tick;

    public ScheduleTick(int scheduleId, long tick) {
        this.scheduleId = scheduleId;
        this.tick = tick;
    }
}
