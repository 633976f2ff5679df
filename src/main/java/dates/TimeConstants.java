package dates;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/** Date formats shared by the ad exchange's callbacks. */
public final class TimeConstants {
    /** The [TIMESTAMP] macro of ad tracking URLs: ISO 8601 local time with milliseconds. */
    public static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
}
