package app.schedule;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

/**
 * sessionName, enabled and time are fixed at construction, and time takes the local time
 * then. The other fields stay mutable.
 */
public final class SessionState {
    public int layoutId;
    public final boolean enabled;
    public int scheduleId;
    public String label;
    public final String sessionName;
    public String mediaId;
    public int maxPlaysPerHour = 0;
    public ArrayList<String> tags = new ArrayList<>();
    public final LocalDateTime time = new LocalDateTime();

    public SessionState(String sessionName, boolean enabled) {
        this.sessionName = sessionName;
        this.enabled = enabled;
    }
}
