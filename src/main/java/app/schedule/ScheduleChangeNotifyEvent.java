package app.schedule;

import java.util.ArrayList;

import app.layout.ScheduledScene;

/**
 * Bundles start, stop and sequence scene lists. The lists are stored as passed, not copied.
 */
public final class ScheduleChangeNotifyEvent {
    public ArrayList<ScheduledScene> startItems;
    public ArrayList<ScheduledScene> stopItems;
    public ArrayList<ScheduledScene> sequenceItems;

    public ScheduleChangeNotifyEvent(ArrayList<ScheduledScene> items, ArrayList<ScheduledScene> stopItems, ArrayList<ScheduledScene> sequenceItems) {
        this.startItems = items;
        this.stopItems = stopItems;
        this.sequenceItems = sequenceItems;
    }
}
