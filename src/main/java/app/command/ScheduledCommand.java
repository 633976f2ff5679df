package app.command;

import org.joda.time.LocalDateTime;

/**
 * A command the schedule asks to run at a given time; executed is set once it has run.
 */
public final class ScheduledCommand {
    public String code;
    public LocalDateTime time;
    public boolean executed = false;
}
