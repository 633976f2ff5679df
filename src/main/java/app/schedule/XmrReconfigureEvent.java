/*
 * on starts true; the int constructor ignores interval, while the no-argument constructor clears
 * on.
 */
package app.schedule;

public final class XmrReconfigureEvent {
    public boolean on = true;

    public XmrReconfigureEvent(int interval) {
    }

    public XmrReconfigureEvent() {
        this.on = false;
    }
}
