/*
 * Describes one ad creative through public mutable fields, with defaults set in the constructor.
 * It derives the local cache file name from either the URL or adId and starts a download by
 * handing a CreativeFetcher to TaskDispatcher's executor. The name getFileName returns is also the
 * key the fetcher uses to claim and store the file. parseDuration turns an "H:M:S" or "H:M:S.mmm"
 * string into whole seconds.
 */
package adspace.exchange;

import android.content.Context;
import android.net.Uri;

import com.cocoahero.android.geojson.Point;

import org.joda.time.field.FieldUtils;

import app.layout.FileManager;

import app.settings.TaskDispatcher;

import org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormatterBuilder;

public final class Creative {
    public String adId;
    public String duration;
    public String mimeType;
    public String contentType;
    public String description;
    /**
     * Raised by download each time a fetch is queued, whether or not that fetch later succeeds.
     */
    public int downloadCount;
    public int height;
    public int width;
    public String format;
    public String url;
    public String fileName;
    /**
     * getFileName compares this to "fileName" ignoring case; any other value, including the
     * default, gives the adId-based name.
     */
    public String fileScheme;
    public boolean isWrapper;
    public boolean resolved;
    public boolean visible;
    public boolean resolving;
    public int retryCount;
    public int errorCount;
    public int clickCount;
    public String extendUrl;
    public String httpMethod;
    public boolean geoFenced;
    public String geoFence;
    public boolean insideGeoFence;
    public List<String> trackingUrls;
    public String title;
    public ArrayList<String> impressionUrls;
    public ArrayList<String> errorUrls;
    public Point point;
    // The Ad element's id
    public String name;
    // Wrapper ads: the VAST tag to resolve, how deep in wrappers, and what the resolved ad must meet
    public String wrapperUrl;
    public int wrapperDepth;
    public List<String> validTypes;
    public String validDuration;
    public int maxDuration;
    public boolean openImmediately;
    // The partner serving the ad, and the seconds to wait between its wrapper requests
    public String partner;
    public int rateLimit;

    /**
     * With fileScheme left as "creativeId", getFileName derives the name from adId.
     */
    public Creative() {
        this.isWrapper = false;
        this.resolved = false;
        this.visible = true;
        this.resolving = false;
        this.retryCount = 0;
        this.errorCount = 0;
        this.clickCount = 0;
        this.extendUrl = "";
        this.httpMethod = "GET";
        this.geoFenced = false;
        this.geoFence = "";
        this.insideGeoFence = true;
        this.downloadCount = 0;
        this.impressionUrls = new ArrayList<>();
        this.errorUrls = new ArrayList<>();
        this.fileScheme = "creativeId";
    }

    /**
     * Builds a parser for hour:minute:second, each one or two digits, then measures from midnight
     * to the parsed time. For example, "0:01:30" gives 90. Hours follow Joda's hourOfDay range of
     * 0 to 23, and any text that doesn't match makes parseLocalTime throw
     * IllegalArgumentException.
     */
    public static int parseDuration(final String duration) {
        final DateTimeFormatterBuilder dateTimeFormatterBuilder = new DateTimeFormatterBuilder();
        dateTimeFormatterBuilder.appendDecimal(DateTimeFieldType.hourOfDay(), 1, 2);
        dateTimeFormatterBuilder.appendLiteral(":");
        dateTimeFormatterBuilder.appendDecimal(DateTimeFieldType.minuteOfHour(), 1, 2);
        dateTimeFormatterBuilder.appendLiteral(":");
        dateTimeFormatterBuilder.appendDecimal(DateTimeFieldType.secondOfMinute(), 1, 2);
        // Only strings longer than eight characters, such as "00:00:15.500", get the fractional
        // part. A shorter string with a dot fails to parse.
        if (duration.length() > 8) {
            dateTimeFormatterBuilder.appendLiteral(".");
            dateTimeFormatterBuilder.appendDecimal(DateTimeFieldType.millisOfSecond(), 1, 3);
        }
        final DateTimeFormatter formatter = dateTimeFormatterBuilder.toFormatter();
        final LocalTime origin = LocalTime.MIDNIGHT;
        final LocalTime time = formatter.parseLocalTime(duration);
        // Integer division by 1000 drops the milliseconds, so "00:00:15.500" gives 15000 + 500 =
        // 15500 ms and returns 15.
        return Seconds.seconds(FieldUtils.safeToInt(new Duration(origin.toDateTimeToday(), time.toDateTimeToday()).getMillis() / 1000L)).getSeconds();
    }

    public final void download(final Context context, final boolean force) {
        // Skips the fetch unless force is set or FileManager reports the cached file as invalid.
        if (force || !FileManager.getInstance(context).isFileValid(context, this.getFileName())) {
            ++this.downloadCount;
            // Sets reporter before execution because CreativeFetcher.run synchronizes on it.
            final CreativeFetcher creativeFetcher = new CreativeFetcher(context, this.url, this.getFileName());
            (creativeFetcher.reporter = TaskDispatcher.instance).executor.execute(creativeFetcher);
        }
    }

    /**
     * With fileScheme "fileName", a url ending in "/media/clip.mp4" gives "axeclip.mp4". Otherwise
     * adId "123" gives "axe_123".
     */
    public final String getFileName() {
        if (this.fileScheme.equalsIgnoreCase("fileName")) {
            final StringBuilder sb = new StringBuilder();
            sb.append("axe");
            sb.append(Uri.parse(this.url).getLastPathSegment());
            return sb.toString();
        }
        final StringBuilder sb2 = new StringBuilder();
        sb2.append("axe_");
        sb2.append(this.adId);
        return sb2.toString();
    }

    @Override
    public final String toString() {
        // Returns the fileName field, which getFileName neither reads nor sets.
        return this.fileName;
    }
}
