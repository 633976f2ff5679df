package app.schedule;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

import app.layout.ScheduledScene;

/**
 * Pairs a scene list with a timestamp. flagged takes the constructor's before argument.
 */
public final class TimedItems {
    public ArrayList<ScheduledScene> items;
    public boolean flagged;
    public LocalDateTime timestamp;

    public TimedItems(ArrayList<ScheduledScene> items, boolean before, LocalDateTime timestamp) {
        this.items = items;
        this.flagged = before;
        this.timestamp = timestamp;
    }
}
