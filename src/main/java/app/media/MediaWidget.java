/*
 * Base of every playable media widget, holding its placement in a region and scene, its options,
 * its timing and its impression state. start() resets the flags, records a widget_start event,
 * posts a DurationElapsedTask on the widget's Handler for the remaining duration and starts the
 * first child audio; scheduleExpiry and setDuration repost that task later. stop() reports the
 * play to tracking URLs and a widget_end event, removes pending tasks, stops the playing child and
 * may queue a preload. createWidget maps a source type to a concrete subclass, and initialize
 * fills in the placement fields before use.
 */
package app.media;

import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsoluteLayout;

import app.apk.ErrorMessages;
import app.apk.LogWriter;
import app.layout.Bounds;
import app.layout.Layout;
import app.layout.LocationTracker;
import app.layout.Region;
import app.layout.SceneLayout;
import app.schedule.SessionState;
import app.settings.AppStatus;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;

import adspace.exchange.Creative;
import adspace.exchange.ImpressionDispatcher;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import uk.org.galrivio.player.Player;

public abstract class MediaWidget {

    /**
     * Created by ensureHandler on the thread that calls start when none was set; the expiry task
     * is posted on it.
     */
    public Handler handler;
    public Player player;
    public Region region;
    public SceneLayout scene;
    public String widgetType;
    public String mediaId;
    public String logTag = "XFA:Media";
    public String sourceId;

    /**
     * Random, from 20 to 10019, and used to tell instances apart in logs and view tags.
     */
    public final int instanceId = new Random().nextInt(10000) + 20;

    public int regionId;
    /**
     * Play time in seconds; start() turns 0 into 10.
     */
    public int duration;
    /**
     * Guards ready for isReady and setReady.
     */
    public final Object stateLock = new Object();

    public boolean ready = false;
    public boolean usesHandler = false;
    public boolean finished = false;

    // Expiry
    public final Object elapsedLock = new Object();
    /**
     * startUptimeMillis and endUptimeMillis are SystemClock.uptimeMillis values in ms, set by
     * start() and setDuration.
     */
    public long startUptimeMillis = 0;
    public long endUptimeMillis = 0;
    /**
     * DurationElapsedTask expires the widget only at or after this uptime; only scheduleExpiry
     * sets it.
     */
    public long expireAtMillis = 0;
    public long lastTickMillis = 0;
    /**
     * Set once expiry has run; resetState clears it for the next start.
     */
    public boolean durationElapsed = false;
    public boolean expiredWithoutDelay = false;
    /**
     * True once a sync follower's single grace period has been used or skipped; see
     * DurationElapsedTask.
     */
    public boolean expiryDelayed = false;
    public boolean syncFollower = false;

    public boolean suspended = false;

    public boolean preloadRequested = false;

    public int width = 0;
    public int height = 0;
    public int left = 0;
    public int top = 0;

    public DateTime startDateTime, stopDateTime;
    public MediaOptions options;

    /**
     * Index of the playing child in childWidgets; -1 before the first child starts and after
     * stop().
     */
    public int childIndex = -1;

    public boolean statsEnabled = true;

    // Impression stats
    public LocalDateTime statStartTime;
    /**
     * Extra tags copied into the widget_end event.
     */
    public final ArrayList<String> statInfo = new ArrayList<>();
    /**
     * Location captured at start for impressions, only when start URLs exist and geolocation
     * recording is on.
     */
    public Location location = null;

    public PreloadRunnable preloadRunnable = new PreloadRunnable(this);
    public DurationElapsedTask durationTask = new DurationElapsedTask(this);
    // The names the widgets, their listeners and the region use for durationTask and logTag
    public final DurationElapsedTask expiryRunnable = durationTask;
    public final DurationElapsedTask elapsedTask = durationTask;
    public final DurationElapsedTask durationElapsedTask = durationTask;
    public final DurationElapsedTask expiryTask = durationTask;
    /**
     * Copied once at construction, so it keeps "XFA:Media" even if logTag is reassigned later;
     * likewise the aliases above keep the first durationTask object.
     */
    public final String logPrefix = logTag;
    // Posted again 500 ms after a deferred start fails.
    public final StartDelayRunnable retryTask = new StartDelayRunnable(this);

    // Child audio for this widget.
    public ArrayList<AudioMedia> childWidgets = new ArrayList<>();

    // Reference to any parent widget.
    public MediaWidget parentWidget;
    // Child audio: its parent's description and region (its own region stays null)
    public String description;
    public Region parentRegion;

    /**
     * Impression URLs sent at stop(); errorTrackingUrls are sent by sendErrorUrls.
     */
    public final ArrayList<String> startTrackingUrls = new ArrayList<>();
    public final ArrayList<String> errorTrackingUrls = new ArrayList<>();

    /**
     * delay is the ms already played and is taken off the timer only when time is left to run:
     * duration 10 and delay 3000 post expiry after 7000 ms, while delay 12000 keeps the full 10000
     * ms.
     */
    public void start(int delay) {
        Timber.tag(logTag).i("start: %s", this.getDescription());

        // Clears finished and the expiry flags so a restarted widget can expire again.
        resetState();
        ensureHandler();

        // Sets statStartTime, which stop() later needs to send impressions and the widget_end
        // event.
        sendStartStats();

        if (duration == 0) {
            // Default to 10s when no duration is set.
            duration = 10;
        }

        startUptimeMillis = SystemClock.uptimeMillis();
        int milliseconds = duration * 1000;
        int remainingDuration = milliseconds - delay;
        if (remainingDuration > 0)
            milliseconds = remainingDuration;

        endUptimeMillis = startUptimeMillis + milliseconds;
        Timber.tag(logTag).i("start: %s, remainingDuration: %s, start: %s, end: %s", this.getDescription(), milliseconds, startUptimeMillis, endUptimeMillis);
        handler.postDelayed(durationTask, milliseconds);

        // Relies on childIndex being -1, as stop() leaves it, so the first child at index 0 plays.
        startNextChildAudio();
    }

    /**
     * Ends play. Impressions and widget_end are sent only if start stats were recorded and the
     * widget has a region with a layout, so child audio sends none.
     */
    public void stop() {

        Timber.tag(logTag).i("stop: %s", this.getDescription());

        if (statStartTime != null && region != null && region.layout != null) {
            if (startTrackingUrls.size() > 0) {
                for (String url : startTrackingUrls) {
                    ImpressionDispatcher dispatcher = null;
                    // Geo-tagged impressions carry both the current last location and the one
                    // captured at start.
                    if (AppSettings.recordGeoLocationOnProofOfPlay && LocationTracker.locationUpdated) {
                        dispatcher = new ImpressionDispatcher(player.getApplicationContext(), url, statStartTime, new LocalDateTime(), LocationTracker.lastLocation, location);
                    } else {
                        dispatcher = new ImpressionDispatcher(player.getApplicationContext(), url, statStartTime, new LocalDateTime());
                    }
                    TaskDispatcher.instance.executor.execute(dispatcher);
                }
            }

            // Cleared before posting so a second stop() does not report the same play again.
            statStartTime = null;
            boolean hasInfo = statInfo.size() > 0;
            SessionState sessionState = new SessionState("widget_end", statsEnabled);
            // The label is W followed by getDescription(), matching widget_start.
            String label = new StringBuilder().append("W").append(getDescription()).toString();
            Layout layout = region.layout;
            int index = layout.layoutInfo.scheduleId;
            int count = layout.layoutId;
            String tag = mediaId;
            sessionState.label = label;
            sessionState.scheduleId = index;
            sessionState.layoutId = count;
            sessionState.mediaId = tag;
            if (hasInfo) {
                for (String info : statInfo) {
                    sessionState.tags.add(info);
                }
            }
            EventBus.getDefault().post(sessionState);
        }

        // Clear any handler task.
        if (usesHandler  && handler != null) {
            // Only a Handler made by ensureHandler has its tasks removed here.
            handler.removeCallbacks(durationTask);
            handler.removeCallbacks(retryTask);
        }

        // The bounds check skips stopping when no child has started or when advanceChildAudio has
        // moved past the last one.
        if (childIndex > -1 && childIndex < childWidgets.size()) {
            childWidgets.get(childIndex).setReady(false);
            childWidgets.get(childIndex).stop();
        }
        // The next start plays the children from the first again
        childIndex = -1;

        setSuspended(false);

        finished = false;

        // A pending preload is answered by posting preloadRunnable 500 ms later on a new Handler
        // for this thread. That later marks the widget finished on the UI thread, after the reset
        // above.
        if (preloadRequested) {
            Timber.tag(logTag).i("stop: preload is requested, queuing preload.");
            preloadRequested = false;
            try {
                new Handler().postDelayed(preloadRunnable, 500);
            } catch (Exception e) {
                Timber.tag(logTag).e("stop: queued preload failed.");
            }
        }
    }

    public final boolean isReady() {
        synchronized (stateLock) {
            return ready;
        }
    }


    /**
     * new Handler() binds to the calling thread's Looper, so call it on a thread that has one,
     * such as the UI thread.
     */
    public final void ensureHandler() {
        if (handler == null) {
            handler = new Handler();
            usesHandler = true;
        }
    }


    /**
     * Records the start time and location for the impressions that stop() sends, then posts
     * widget_start unless the widget has no region layout.
     */
    public final void sendStartStats() {

        statStartTime = new LocalDateTime();

        if (startTrackingUrls.size() > 0) {
            if (AppSettings.recordGeoLocationOnProofOfPlay && LocationTracker.locationUpdated)
                location = LocationTracker.lastLocation;
        }

        if (region == null || region.layout == null) {
            Timber.tag(logTag).i("startStat: skipping stats as there is no region. Probably child audio.");
        } else {
            SessionState sessionState = new SessionState("widget_start", statsEnabled);
            String label = new StringBuilder().append("W").append(getDescription()).toString();
            Layout layout = region.layout;
            int index = layout.layoutInfo.scheduleId;
            int count = layout.layoutId;
            String tag = this.mediaId;
            sessionState.label = label;
            sessionState.scheduleId = index;
            sessionState.layoutId = count;
            sessionState.mediaId = tag;
            EventBus.getDefault().post(sessionState);
        }
    }

    /**
     * Each URL gets [ERRORCODE] replaced by 405 in a copy, so the stored list keeps the
     * placeholder for later calls; each copy is dispatched on the shared executor.
     */
    public final void sendErrorUrls() {

        if (errorTrackingUrls.size() > 0) {

            for (String url : errorTrackingUrls) {
                url = url.replace("[ERRORCODE]", "405");
                ImpressionDispatcher dispatcher = new ImpressionDispatcher(player.getApplicationContext(), url, new LocalDateTime());
                TaskDispatcher.instance.executor.execute(dispatcher);
            }
        }

    }

    /**
     * Takes an absolute uptime in ms, not a delay; handler must already be set, as start() does.
     */
    public final void scheduleExpiry(long addUptimeAtMillis) {

        // This is the absolute SystemClock.uptimeMillis at which we expect the duration to elapse.
        expireAtMillis = addUptimeAtMillis;
        // This is the time to the above expiry.
        long time = expireAtMillis - SystemClock.uptimeMillis();

        Timber.tag(logTag).i("expireAt: %s, expire after %s to make tick: %s", getDescription(), time, addUptimeAtMillis);

        // Clear any handler task.
        handler.removeCallbacks(durationTask);

        // Should we start to expire immediately?
        // We can use the system tick time here, rather than the global clock.
        if (time <= 0) {
            // expiryDelayed is set in both branches, so a sync follower expires on the first due
            // run with no 3000 ms grace.
            expiryDelayed = true;
            // Already due: runOnUiThread runs the task at once if called on the UI thread, and
            // otherwise queues it there.
            player.runOnUiThread(durationTask);
        } else {
            expiryDelayed = true;
            // postAtTime uses the same uptime base as expireAtMillis, so the run lands when the
            // due check passes.
            handler.postAtTime(durationTask, addUptimeAtMillis);
        }
    }

    /**
     * Empty string when the option is missing or empty.
     */
    public final String getParentWidgetId() {
        return options.getOrDefault("parentWidgetId", "");
    }

    /**
     * An index past the last child throws inside the try and is reported like a failed start.
     */
    public final void startNextChildAudio() {
        if (childWidgets.size() > 0) {
            try {
                childIndex++;
                childWidgets.get(childIndex).start(0);
            } catch (Exception e) {
                TaskDispatcher.report(new LogWriter(this.player.getApplicationContext(), "Media - Start", ErrorMessages.appendExceptionMessage(e, new StringBuilder().append("Unable to start child audio. E = "))), true);

                childIndex = -1;
            }
        }
    }

    public boolean isSuspended() {
        return this.suspended;
    }



    /**
     * newDuration is in seconds, counted from startUptimeMillis and truncated to whole seconds.
     * For example, 30 after 12 s of play reschedules for 18000 ms. When the current duration field
     * minus the progress is zero or less, expiry runs at once instead.
     */
    public final void setDuration(int newDuration) {
        // Whole seconds played; 12.9 s counts as 12.
        int progress = (int) ((SystemClock.uptimeMillis() - startUptimeMillis) / 1000L);

        Timber.tag(logTag).i("setDuration: %s. duration: %s, progress: %s", this.getDescription(), newDuration, progress);

        int remaining = newDuration - progress;
        duration = newDuration;
        // endUptimeMillis moves to the new total, not to progress plus the new value: a start at
        // 100000 and newDuration 30 give 130000.
        endUptimeMillis = startUptimeMillis + newDuration * 1000L;

        // Removes every pending post of the task, including a sync follower's grace repost, so
        // only the new one remains.
        handler.removeCallbacks(durationTask);
        if (remaining <= 0) {
            expiryDelayed = true;
            player.runOnUiThread(durationTask);
        } else {
            handler.postDelayed(durationTask, remaining * 1000L);
        }
    }


    public void markReady() {
        ready = true;
    }

    public abstract boolean isPlayable();

    public abstract boolean isFinished();

    public void markFinished() {
        finished = true;
    }

    public final void setReady(boolean ready) {
        synchronized (stateLock) {
            this.ready = ready;
        }
    }

    /**
     * Called at each start so a widget that expired before can be timed again.
     */
    public final void resetState() {
        finished = false;
        durationElapsed = false;
        expiryDelayed = false;
    }

    public abstract View getView();

    /**
     * With mediaId 12 and instanceId 4521, this ends in ", mediaId: 12(4521)" after widgetType.
     */
    public final String getDescription() {
        return widgetType + ", mediaId: " + mediaId + "(" + instanceId + ")";
    }

    public final void addViewToScene() {
        Timber.tag("Scene").i("addViewToScene: %s, zIndex:%s, startingViewIndex: %s, viewStubIndex: %s, children: %s",
                getDescription(), region.zOrder, region.viewIndex, (region.stub == null) ? region.viewIndex : region.scene.layout.indexOfChild(region.stub), this.scene.getViewCount());

        // Add the view to the relevant scene.
        View view = getView();
        if (view != null) {
            // region.viewIndex is the insertion index. When the scene has fewer views than
            // that, the view is appended, keeping addView's index in range.
            if (this.scene.getViewCount() < region.viewIndex) {
                // For example, with 2 views and viewIndex 4 the view is appended at position 2;
                // with 5 views it is inserted at 4 below.
                view.setTag(getViewTag());
                this.scene.layout.addView(view);
            } else {
                int index = region.viewIndex;
                view.setTag(getViewTag());
                this.scene.layout.addView(view, index);
            }
        } else {
            Timber.tag("Scene").e("addViewToScene: %s, view is null. Widget type is %s.", getDescription(), sourceId);
        }
    }

    /**
     * Sets the same tag as addViewToScene before removing the view.
     */
    public final void removeViewFromScene() {
        Timber.tag("Scene").i("removeViewFromScene: %s, children: %s", getDescription(), this.scene.getViewCount());
        View view = getView();
        if (view != null) {
            view.setTag(getViewTag());
            this.scene.layout.removeView(view);
        }
    }

    /**
     * For example, regionId 3, instanceId 4521 and sourceId image give "3_4521_image".
     */
    public final String getViewTag() {
        return regionId + "_" + instanceId + "_" + sourceId;
    }

    /**
     * A spacer is a BlankMedia that fills the whole region for 2 seconds with stats off; its
     * mediaId is passed in and its sourceId is "spacer".
     */
    public static MediaWidget createSpacer(Player player, SceneLayout scene, Region region, String mediaId) {

        MediaWidget widget = MediaWidget.createWidget("native", "spacer");
        widget.player = player;
        widget.scene = scene;
        Bounds bounds = region.getBounds();
        MediaOptions options = new MediaOptions();
        widget.initialize(region, mediaId, "spacer", bounds.width, bounds.height, bounds.y, bounds.x, 2, false, options);
        return widget;
    }

    /**
     * Builds a widget for an exchange creative: the creative's content type picks the class, its
     * file name becomes the uri option, its impression and error URLs fill the tracking lists, and
     * the mediaId is the fixed "axe".
     */
    public static MediaWidget createNativeWidget(Player player, SceneLayout scene, Region region, Creative creative) {
        MediaWidget widget = createWidget("native", creative.contentType);
        widget.player = player;
        widget.scene = scene;

        String customInfo = "id: " + creative.name + "," + "adId:" + (String) null + "," + "creativeId:" + creative.adId;

        widget.statInfo.add(customInfo);

        widget.startTrackingUrls.addAll(creative.impressionUrls);
        widget.errorTrackingUrls.addAll(creative.errorUrls);

        Bounds bounds = region.getBounds();
        MediaOptions options = new MediaOptions();
        options.setOption("uri", creative.getFileName());
        int duration = Creative.parseDuration(creative.duration);
        // initialize takes top before left, hence bounds.y and then bounds.x.
        widget.initialize(region, "axe", creative.contentType, bounds.width, bounds.height, bounds.y, bounds.x, duration, false, options);
        return widget;
    }

    /**
     * Chooses by sourceId first; widgetType matters only for html when no sourceId matched. An
     * unmatched pair throws "Unknown Type", passed on unchecked by rethrow.
     */
    public static MediaWidget createWidget(String widgetType, String sourceId)
    {
        MediaWidget widget = null;
        try {

            if (sourceId.equals("image")) {
                widget = new StaticImage();
            } else if (sourceId.equals("video")) {
                // video and localvideo choose their class by AppSettings.usesExoPlayer().
                if (AppSettings.usesExoPlayer()) {
                    widget = new FileMedia();
                } else {
                    widget = new LocalVideoMedia();
                }
            } else if (sourceId.equals("localvideo")) {
                if (AppSettings.usesExoPlayer()) {
                    widget = new UriMedia();
                } else {
                    widget = new UriItem();
                }
            } else if (sourceId.equals("hls")) {
                widget = new HlsMedia();
            } else if (sourceId.equals("text")) {
                widget = new TextMedia();
            } else if (sourceId.equals("webpage")) {
                widget = new WebPageMedia();
            } else if (sourceId.equals("flash")) {
                widget = new FlashMedia();
            } else if (sourceId.equals("ticker")) {
                widget = new PreNavigateMedia();
            } else if (sourceId.equals("embedded")) {
                widget = new EmbedMedia();
            } else if (sourceId.equals("datasetview")) {
                widget = new DataSetViewMedia();
            } else if (sourceId.equals("shellcommand")) {
                widget = new ShellCommandWidget();
            } else if (sourceId.equals("audio")) {
                widget = new AudioMedia();
            } else if (sourceId.equals("htmlpackage")) {
                widget = new HtmlPackageWidget();
            } else if (sourceId.equals("videoin") && AppStatus.isVideoInSupported()) {
                widget = new VideoInWidget();
            } else if (sourceId.equals("videoin") && AppStatus.isTelevision) {
                widget = new TvMedia();
            } else if (sourceId.equals("spacer")) {
                widget = new BlankMedia();
            } else if (sourceId.equals("ssp")) {
                widget = new AdMedia();
            } else if (widgetType.equals("html")) {
                // global gives PreNavigateMedia(true); any other html source gives false.
                if (sourceId.equals("global")) {
                    widget = new PreNavigateMedia(true);
                } else {
                    widget = new PreNavigateMedia(false);
                }
            } else {
                throw new Exception("Unknown Type");
            }
        } catch (Throwable th)
        {
            throw rethrow(th);
        }
        return widget;
    }

    /**
     * widgetType comes from the region's log name, not from a parameter, and regionId from
     * region.layoutInstanceId.
     */
    public final void initialize(Region region, String mediaId, String sourceId, int width, int height, int top, int left, int duration, boolean statsEnabled, MediaOptions options) {
        this.widgetType = region.getLogName();
        this.regionId = region.layoutInstanceId;
        this.mediaId = mediaId;
        this.sourceId = sourceId;
        this.region = region;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.duration = duration;
        this.statsEnabled = statsEnabled;
        this.options = options;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Stops the child at parentWidget.childIndex, so that index must name the playing child. Past
     * the last child nothing starts, and childIndex equals the list size, which the bounds check
     * in stop() then skips.
     */
    public static void advanceChildAudio(MediaWidget parentWidget) {

        if (parentWidget.childWidgets != null && parentWidget.childWidgets.size() != 0) {
            parentWidget.childWidgets.get(parentWidget.childIndex).stop();
            parentWidget.childIndex++;
            if (parentWidget.childIndex < parentWidget.childWidgets.size()) {
                // Start the next one.
                parentWidget.childWidgets.get(parentWidget.childIndex).start(0);
            }
        }
    }

    /**
     * Children are destroyed before the list is nulled. Afterwards player is null, so a pending
     * PreloadRunnable does nothing.
     */
    public void destroy() {
        Timber.tag(this.logTag).i("preDestroy: %s - %s", this.mediaId, this.sourceId);

        // Marking the widget not ready first makes isReady false for any StartRunnable that runs
        // after this.
        setReady(false);

        if (options != null) {
            options.options.clear();
            options.options = null;
        }

        if (this.childWidgets != null) {
            for (AudioMedia media : this.childWidgets) {
                media.destroy();
            }
            this.childWidgets.clear();
            this.childWidgets = null;
        }

        options = null;
        region = null;
        player = null;
        scene = null;
        handler = null;
    }

    /**
     * Places the view just outside the layout, not the region, on the side its transIn fly would
     * enter from. With a 1920 x 1080 layout and direction N, top becomes 1080 and the view sits
     * below. E, an empty or multi-letter direction, or no transIn all move the view left to -1920.
     */
    public final void positionOffScreen(Bounds bounds) {
        int w = bounds.width;
        int h = bounds.height;
        int t = bounds.y;
        int l = bounds.x;

        String transDirect = this.options.getOrDefault("transInDirection", "");

        boolean hasTransIn = options.hasTransition("transIn");

        if (hasTransIn) {
            switch (transDirect) {
                case "N":
                    t = this.region.layout.bounds.height;
                    break;
                case "S":
                    t = this.region.layout.bounds.height * -1;
                    break;
                case "W":
                    l = this.region.layout.bounds.width;
                    break;
                default:
                    l = this.region.layout.bounds.width * -1;
                    break;
            }
        } else {
            l = this.region.layout.bounds.width * -1;// No transition in, move off to the left.
        }

        // Keeps the width and height from bounds; only the position changes.
        this.getView().setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, l, t));
        Timber.tag(this.logTag).i("positionOffScreen: %s, w=%s, h=%s, l=%s, t=%s", this.getDescription(), w, h, l, t);
    }

    /**
     * The same unchecked rethrow as in MediaOptions, used by createWidget.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
