package app.schedule;

import java.util.ArrayList;

import app.layout.ScheduledScene;

/**
 * Bundles layout, overlay and sync scene lists. The lists are stored as passed, not copied.
 */
public final class ScheduleChangeNotifyEvent {
    public ArrayList<ScheduledScene> layouts;
    public ArrayList<ScheduledScene> overlays;
    public ArrayList<ScheduledScene> syncLayouts;

    public ScheduleChangeNotifyEvent(ArrayList<ScheduledScene> layouts, ArrayList<ScheduledScene> overlays, ArrayList<ScheduledScene> syncLayouts) {
        this.layouts = layouts;
        this.overlays = overlays;
        this.syncLayouts = syncLayouts;
    }
}
