package app.schedule;

import app.layout.ScheduledScene;

/**
 * Immutable layout id, scene and label triple, all set once in the constructor.
 */
public final class LayoutExpiredEvent {
    public final int layoutId;
    public final ScheduledScene layoutInfo;
    public final String label;

    public LayoutExpiredEvent(int layoutId, ScheduledScene layoutInfo, String label) {
        this.layoutId = layoutId;
        this.layoutInfo = layoutInfo;
        this.label = label;
    }
}
