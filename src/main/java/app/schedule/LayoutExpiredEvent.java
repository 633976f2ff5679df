package app.schedule;

import app.layout.ScheduledScene;

/**
 * Immutable index, scene and label triple, all set once in the constructor.
 */
public final class LayoutExpiredEvent {
    public final int index;
    public final ScheduledScene item;
    public final String label;

    public LayoutExpiredEvent(int index, ScheduledScene item, String label) {
        this.index = index;
        this.item = item;
        this.label = label;
    }
}
