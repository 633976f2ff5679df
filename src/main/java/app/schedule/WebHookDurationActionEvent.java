package app.schedule;

/**
 * The constructor takes code, index, label, which differs from the field declaration order.
 */
public final class WebHookDurationActionEvent {
    public final int code;
    public final String label;
    public final int index;

    public WebHookDurationActionEvent(int code, int index, String label) {
        this.code = code;
        this.label = label;
        this.index = index;
    }
}
