package app.schedule;

import java.util.UUID;

import org.joda.time.LocalDateTime;

import logging.Log2;

public final class LayoutChangeAction {
    public boolean wasServiced = false;
    public int regionId;
    public int offsetSeconds;
    public boolean repeating;
    public String layoutName;
    public String uuid;
    public LocalDateTime createdAt;
    public int serviceCount;

    // region Constructors

    public LayoutChangeAction(String layout, int region, int offset, boolean loopMode) {
        this.regionId = region;
        this.offsetSeconds = offset;
        this.repeating = loopMode;
        this.layoutName = layout;
        // Each instance gets a random uuid and records its creation time, which the offset check
        // uses.
        this.uuid = UUID.randomUUID().toString();
        this.createdAt = new LocalDateTime();
    }

    // endregion

    public boolean isServiced() {
        // With no offset, the action counts as serviced once serviceCount is positive. wasServiced
        // is not consulted here.
        if (offsetSeconds == 0)
            return serviceCount > 0;

        try {
            LocalDateTime now = new LocalDateTime();
            LocalDateTime eligibleTime = createdAt.plusSeconds(offsetSeconds);
            Log2.forTag("LayoutChangeAction").debug("Comparing %s with %s", eligibleTime.toString(), now.toString());
            return now.isAfter(eligibleTime);
        } catch (Exception e) {
            Log2.forTag("LayoutChangeAction").error("Unable to calculate isServiced, e: %s", e.getMessage());
            // Any failure in the time comparison reports the action as serviced rather than
            // leaving it pending.
            return true;
        }
    }
}
