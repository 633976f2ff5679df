package app.schedule;

import java.util.UUID;

import org.joda.time.LocalDateTime;

import timber.log.Timber;

public final class LayoutChangeAction {
    public boolean isOverlay = false;
    public int layoutId;
    public int duration;
    public boolean downloadRequired;
    public String changeMode;
    public String uuid;
    public LocalDateTime createdAt;
    public int serviceCount;

    // region Constructors

    public LayoutChangeAction(String changeMode, int layoutId, int duration, boolean downloadRequired) {
        this.layoutId = layoutId;
        this.duration = duration;
        this.downloadRequired = downloadRequired;
        this.changeMode = changeMode;
        // Each instance gets a random uuid and records its creation time, which the duration check
        // uses.
        this.uuid = UUID.randomUUID().toString();
        this.createdAt = new LocalDateTime();
    }

    // endregion

    public boolean isServiced() {
        // With no duration, the action counts as serviced once serviceCount is positive. isOverlay
        // is not consulted here.
        if (duration == 0)
            return serviceCount > 0;

        try {
            LocalDateTime now = new LocalDateTime();
            LocalDateTime eligibleTime = createdAt.plusSeconds(duration);
            Timber.tag("LayoutChangeAction").d("Comparing %s with %s", eligibleTime.toString(), now.toString());
            return now.isAfter(eligibleTime);
        } catch (Exception e) {
            Timber.tag("LayoutChangeAction").e("Unable to calculate isServiced, e: %s", e.getMessage());
            // Any failure in the time comparison reports the action as serviced rather than
            // leaving it pending.
            return true;
        }
    }
}
