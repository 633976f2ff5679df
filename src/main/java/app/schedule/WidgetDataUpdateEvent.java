package app.schedule;

/**
 * The two-argument constructor keeps serviceCount, ignores leadTimeMillis and leaves flagged
 * false. The one-argument constructor stores leadTimeMillis and sets flagged true.
 */
public final class WidgetDataUpdateEvent {
    public int value;
    public boolean flagged;

    public WidgetDataUpdateEvent(int serviceCount, int leadTimeMillis) {
        this.value = serviceCount;
        this.flagged = false;
    }

    public WidgetDataUpdateEvent(int leadTimeMillis) {
        this.value = leadTimeMillis;
        this.flagged = true;
    }
}
