/*
 * Turns a device location into an engagement record whose text is "LOCATION:" followed by the
 * coordinates, with code 0 and level 1, either singly or as a one-item list.
 */
package app.apk;

import android.location.Location;

import java.util.Collections;
import java.util.List;

public final class Engagement {
    public static final String LOCATION = "LOCATION";

    public String text;
    public int code;
    public int level;

    /**
     * Builds text like "LOCATION:51.5,-0.12"; StatRecord.appendLocation finds these entries by
     * that prefix.
     */
    public static Engagement fromLocation(Location location) {
        Engagement record = new Engagement();
        record.text = LOCATION + ":" + formatCoordinates(location);
        record.code = 0;
        record.level = 1;

        return record;
    }

    public static String formatCoordinates(Location location) {
        // Latitude comes first, then a comma, then longitude, each in Java's default
        // double-to-string form.
        return location.getLatitude() + "," + location.getLongitude();
    }

    public static List<Engagement> listFromLocation(Location location) {
        // Collections.singletonList gives a fixed-size list, so callers cannot add to it or remove
        // from it.
        return Collections.singletonList(fromLocation(location));
    }
}
