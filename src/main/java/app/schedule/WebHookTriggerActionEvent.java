package app.schedule;

/**
 * Immutable pair of a name and a count.
 */
public final class WebHookTriggerActionEvent {
    public final String name;
    public final int count;

    public WebHookTriggerActionEvent(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
