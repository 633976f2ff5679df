/*
 * on defaults to false; the int constructor ignores intervalMs and sets on to true.
 */
package app.schedule;

public final class UpdateScheduleEvent {
    public boolean on = false;

    public UpdateScheduleEvent() {
    }

    public UpdateScheduleEvent(int intervalMs) {
        this.on = true;
    }
}
