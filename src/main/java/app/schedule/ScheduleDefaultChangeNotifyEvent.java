/*
 * Holds one ScheduledScene in a mutable field, set as passed at construction.
 */
package app.schedule;

import app.layout.ScheduledScene;

public final class ScheduleDefaultChangeNotifyEvent {
    public ScheduledScene item;

    public ScheduleDefaultChangeNotifyEvent(ScheduledScene item) {
        this.item = item;
    }
}
