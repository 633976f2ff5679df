package app.schedule;

import app.layout.ScheduledScene;

/**
 * Mutable holder, so the scene reference can be replaced after construction.
 */
public final class ScheduleRef {
    public ScheduledScene item;

    public ScheduleRef(ScheduledScene item) {
        this.item = item;
    }
}
