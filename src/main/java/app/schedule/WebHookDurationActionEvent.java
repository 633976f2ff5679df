package app.schedule;

/**
 * The constructor takes widgetId, duration, type, which differs from the field declaration order.
 */
public final class WebHookDurationActionEvent {
    public final int widgetId;
    public final String type;
    public final int duration;

    public WebHookDurationActionEvent(int widgetId, int duration, String type) {
        this.widgetId = widgetId;
        this.type = type;
        this.duration = duration;
    }
}
