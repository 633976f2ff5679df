package app.schedule;

/**
 * Immutable pair of a trigger code and a source id.
 */
public final class WebHookTriggerActionEvent {
    public final String triggerCode;
    public final int sourceId;

    public WebHookTriggerActionEvent(String triggerCode, int sourceId) {
        this.triggerCode = triggerCode;
        this.sourceId = sourceId;
    }
}
