package app.schedule;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

import app.layout.ScheduledScene;

/**
 * Pairs a scene list with a timestamp and whether files are missing.
 */
public final class TimedItems {
    public ArrayList<ScheduledScene> items;
    public boolean filesMissing;
    public LocalDateTime timestamp;

    public TimedItems(ArrayList<ScheduledScene> items, boolean filesMissing, LocalDateTime timestamp) {
        this.items = items;
        this.filesMissing = filesMissing;
        this.timestamp = timestamp;
    }
}
