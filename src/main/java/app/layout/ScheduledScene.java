/*
 * Describes one schedulable layout entry with its time window, play limits, overlay and
 * share-of-voice settings, geofence and child scenes. Factory methods build ready-made default and
 * splash entries. getDuration fills a missing duration lazily from FileManager's layout durations,
 * matchesLocation caches the geofence result per position, and getKey builds the cached identity
 * string that equals and hashCode both rely on.
 */
package app.layout;

import android.content.Context;

import com.cocoahero.android.geojson.Point;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

import geo.GeoFence;
import org.json.JSONException;

public final class ScheduledScene {
    public String type;
    public boolean isCurrent;
    public boolean isDefault;
    public boolean isOverlay;
    public int layoutId;
    public int scheduleId;
    public int playCount;
    public String groupKey;
    public boolean isOverride;
    /**
     * Cache for getKey; null means the key is rebuilt from the current fields on the next call.
     */
    public String cacheKey = null;
    public String fileName = null;
    public ArrayList<String> dependents = null;
    public int suffixCode;
    public int shareOfVoice;
    public int durationSeconds;
    public String variant;
    public boolean isSyncEvent;
    /**
     * Geofence definition passed to GeoFence.contains; inside caches its last result and starts
     * out true.
     */
    public String geoFence;
    public boolean inside;
    public boolean isAdspace;
    public boolean cyclePlayback;
    public org.joda.time.LocalDateTime startTime;
    public org.joda.time.LocalDateTime endTime;
    public boolean useLocation;
    /**
     * Position the inside flag was last computed for; null until matchesLocation first evaluates a
     * fix.
     */
    public Point lastLocation;
    public int priority;
    public ArrayList<ScheduledScene> children;
    public boolean valid;
    public int maxPlaysPerHour;
    public int scheduledSeconds;

    /**
     * Leaves type, fileName, times and ids unset; valid starts false, so a bare instance reports
     * invalid until a caller marks it.
     */
    public ScheduledScene() {
        this.suffixCode = 0;
        this.shareOfVoice = 0;
        this.durationSeconds = 0;
        this.variant = "0";
        this.isSyncEvent = false;
        this.geoFence = "";
        this.inside = true;
        this.isAdspace = false;
        this.cyclePlayback = false;
        this.groupKey = "";
        this.playCount = 0;
        this.children = new ArrayList<ScheduledScene>();
        this.maxPlaysPerHour = 0;
        this.valid = false;
        this.scheduledSeconds = 0;
    }

    /**
     * Defaults for a plain layout: file "<layoutId>.xlf" (42 gives "42.xlf"), 10 seconds, isDefault,
     * isCurrent and valid.
     */
    public static ScheduledScene createLayout(int layoutId) {
        ScheduledScene scheduledScene = new ScheduledScene();

        scheduledScene.type = "layout";
        scheduledScene.layoutId = layoutId;
        scheduledScene.scheduleId = 0;
        scheduledScene.fileName = layoutId + ".xlf";
        scheduledScene.isOverride = false;
        scheduledScene.isOverlay = false;
        scheduledScene.priority = 0;
        scheduledScene.isDefault = true;
        scheduledScene.isCurrent = true;
        scheduledScene.durationSeconds = 10;
        // The window runs from midnight today to midnight on the same date next year, both in
        // local time.
        scheduledScene.startTime = (new LocalDateTime()).withTime(0, 0, 0, 0);
        scheduledScene.endTime = (new LocalDateTime()).withTime(0, 0, 0, 0).plusYears(1);
        scheduledScene.valid = true;

        return scheduledScene;
    }

    /**
     * Same values as createLayout(0) except that type is "splash", which also gives it a different
     * key.
     */
    public static ScheduledScene createSplash() {
        ScheduledScene scheduledScene = new ScheduledScene();

        scheduledScene.type = "splash";
        scheduledScene.layoutId = 0;
        scheduledScene.scheduleId = 0;
        scheduledScene.fileName = "0.xlf";
        scheduledScene.isOverride = false;
        scheduledScene.isOverlay = false;
        scheduledScene.priority = 0;
        scheduledScene.isDefault = true;
        scheduledScene.isCurrent = true;
        scheduledScene.durationSeconds = 10;
        scheduledScene.startTime = (new LocalDateTime()).withTime(0, 0, 0, 0);
        scheduledScene.endTime = (new LocalDateTime()).withTime(0, 0, 0, 0).plusYears(1);
        scheduledScene.valid = true;

        return scheduledScene;
    }

    public final int getDuration(Context context) {
        // A non-positive duration is resolved from layoutDurations for this layoutId, defaulting to 60
        // when there is no entry or a null is hit, then cached. A stored count of 0 leaves it at
        // 0, so it is resolved again on the next call.
        if (this.durationSeconds <= 0) {
            FileManager library = FileManager.getInstance(context);
            int id = this.layoutId;
            int duration = 60;
            try {
                if (library.layoutDurations.containsKey(id)) {
                    duration = library.layoutDurations.get(id).intValue();
                }
            } catch (NullPointerException e) {}
            this.durationSeconds = duration;
        }

        return this.durationSeconds;
    }

    /**
     * Returns true when location is not used, false until LocationTracker has a fix, and otherwise
     * the geofence result, recomputed only when the fix differs from lastLocation; two calls at
     * the same point run GeoFence.contains once.
     */
    public final boolean matchesLocation() throws JSONException {
        if (!this.useLocation) {
            return true;
        } else if (!LocationTracker.locationUpdated) {
            return false;
        } else {
            // The comparison point is built from LocationTracker.scheduleLocation, including its
            // altitude.
            com.cocoahero.android.geojson.Point point = new com.cocoahero.android.geojson.Point(LocationTracker.scheduleLocation.getLatitude(), LocationTracker.scheduleLocation.getLongitude(), LocationTracker.scheduleLocation.getAltitude());

            if (this.lastLocation == null || !this.lastLocation.equals(point)) {
                this.inside = GeoFence.contains(point, this.geoFence);
                this.lastLocation = point;
            }

            return this.inside;
        }
    }

    /**
     * Any positive shareOfVoice counts; zero and negative values do not.
     */
    public final boolean hasShareOfVoice() {
        return shareOfVoice > 0;
    }

    public final boolean isValid() {
        return valid;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ScheduledScene)) {
            return false;
        } else {
            ScheduledScene other = (ScheduledScene) o;
            // Scenes with equal keys are equal even when groupKey, priority, dependents or children differ.
            return other.getKey().equals(this.getKey());
        }
    }

    /**
     * Consistent with equals because both use getKey; since the key is cached, the hash stays
     * fixed after the first call even if fields change, until cacheKey is cleared.
     */
    @Override
    public final int hashCode() {
        return getKey().hashCode();
    }

    public final String getKey() {
        // Built once and cached, so later changes to these fields are not reflected until cacheKey
        // is reset to null. ScheduleId 3, type "layout", layoutId 42, isDefault, shareOfVoice 0 and variant
        // "0" give "3layout42true" + startTime + endTime + "0_0"; overlay scenes append "_" +
        // suffixCode.
        if (this.cacheKey == null) {
            this.cacheKey = this.scheduleId + this.type + this.layoutId + this.isDefault + this.startTime + this.endTime + this.shareOfVoice + "_" + this.variant;
            if (this.isOverlay) {
                this.cacheKey = this.cacheKey + "_" + this.suffixCode;
            }
        }

        return this.cacheKey;
    }

    /**
     * Gives the same answer as hasShareOfVoice and does not read the priority field.
     */
    public final boolean hasPriority() {
        return hasShareOfVoice();
    }
}
