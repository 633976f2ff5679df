/*
 * on defaults to false; the int constructor ignores intervalMs and sets on to true.
 */
package app.schedule;

public final class SyncConfigureEvent {
    public boolean on = false;

    public SyncConfigureEvent() {
    }

    public SyncConfigureEvent(int intervalMs) {
        this.on = true;
    }
}
