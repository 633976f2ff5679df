package app.schedule;

/**
 * The two-argument constructor keeps widgetId, ignores unused and leaves force
 * false. The one-argument constructor stores widgetId and sets force true.
 */
public final class WidgetDataUpdateEvent {
    public int widgetId;
    public boolean force;

    public WidgetDataUpdateEvent(int widgetId, int unused) {
        this.widgetId = widgetId;
        this.force = false;
    }

    public WidgetDataUpdateEvent(int widgetId) {
        this.widgetId = widgetId;
        this.force = true;
    }
}
