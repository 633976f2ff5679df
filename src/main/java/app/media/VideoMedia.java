/*
 * Plays a video in a region through either a SurfaceView-based VideoView or a texture view, and
 * moves it through preload, prepare, start and teardown. markFinished resets the flags and, with
 * multiple decoders, creates the view early; start then either creates the view or, if preparation
 * has already finished, begins playback. PreparedListener computes scaled bounds and calls
 * startVideoAfterDelay, which waits for lastTickMillis when that time is still ahead, then
 * startVideo positions, seeks and plays. The shared boolean flags make playback start only after
 * both start and onPrepared have run; errors and failures schedule elapsedTask to expire the
 * media.
 */
package app.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

import app.apk.ErrorMessages;
import app.apk.LogWriter;
import app.async.DeferredAction;
import app.layout.Bounds;
import logging.Blacklist;
import timber.log.Timber;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.XiboTextureVideoView;

public abstract class VideoMedia extends MediaWidget {
    /**
     * Set by markFinished and cleared only by stop, so a second preload request before stopping is
     * ignored.
     */
    public boolean preLoaded = false;
    /**
     * Records the failure in prepareFailed first, so a start that follows a failed preload expires
     * at once instead of waiting for playback.
     */
    class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            prepareFailed = true;
            try {
                Timber.tag("XFA:VideoMedia").d("mOnErrorListener: %s", getDescription());

                String whatIdentifier;
                // MEDIA_ERROR_UNKNOWN and any unlisted code share the default label; only a server
                // death gets its own.
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        whatIdentifier = "Media Server Died";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    default:
                        whatIdentifier = "Unknown Error";
                        break;
                }

                String extraIdentifier;
                // Known extra codes get readable labels; any other value is kept in the text, e.g.
                // extra -5 gives "Device Dependent Error Code -5".
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        extraIdentifier = "Timed out preparing";
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                        extraIdentifier = "I/O Error";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        extraIdentifier = "Unsupported Codec or Container";
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        extraIdentifier = "Malformed Video";
                        break;
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        extraIdentifier = "Not valid for progressive playback";
                        break;
                    default:
                        extraIdentifier = "Device Dependent Error Code " + extra;
                        break;
                }

                Timber.tag("XFA:VideoMedia").e("Cannot display video: %s, Uri=%s. What=%s. Extra=%s", getDescription(), videoUri, whatIdentifier, extraIdentifier);

                // Server deaths are not blacklisted; for other errors, when blacklisting is
                // enabled, the uri option is added with 60 for an unknown error and 300 otherwise,
                // along with a message built from both labels.
                if (what != android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED && AppSettings.blacklistVideo) {
                    Blacklist.add(options.getOption("uri"), 2001, (what == android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN) ? 60 : 300, "Unsupported Video. Error: " + whatIdentifier + ", Detail: " + extraIdentifier + ".");
                }

                sendErrorUrls();

                // expire the media if it has already started
                if (started) {
                    // Only a started media is expired here; an error during preload just leaves
                    // prepareFailed for start to act on.
                    handler.postDelayed(elapsedTask, 1000L);
                }
            } catch (Exception e) {
                TaskDispatcher.report(new LogWriter(player.getApplicationContext(), 2, "XFA:VideoMedia", ErrorMessages.appendExceptionMessage(e, new StringBuilder("Exception in onError: "))), true);
            }
            // Returning true tells the platform the error is handled, so the completion listener
            // is not called for this error.
            return true;
        }
    }

    class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public final void onPrepared(MediaPlayer mp) {
            Timber.tag("XFA:VideoMedia").i("onPrepared: %s, region running: %s", getDescription(), isReady());

            if (!isReady()) {
                // media is no longer initialised
                return;
            }

            // prepared is cleared only by stop and markFinished, so a repeated prepare callback
            // cannot start playback twice.
            if (prepared) {
                Timber.tag("XFA:VideoMedia").d("onPrepared: %s, prepare has already run", getDescription());
                return;
            }

            try {
                View view = getView();
                // The view is held weakly and may be gone by the time preparation ends; throwing
                // sends this case to the catch below, which expires the media.
                if (view == null) {
                    throw new Exception("VideoView is null");
                }

                // Length in milliseconds; startVideo uses it to time playingCheck and the end time
                // when the widget has no fixed duration.
                videoDuration = mp.getDuration();
                mp.setLooping(false);

                // mute if mute option set
                if (options.getOption("mute", "0").equals("1")) {
                    mp.setVolume(0, 0);
                }

                // handle scaling
                int width = VideoMedia.this.width;
                int height = VideoMedia.this.height;
                int top = VideoMedia.this.top;
                int left = VideoMedia.this.left;

                if (options.getOption("scaleType", "aspect").equals("aspect")) {
                    // Float division; a zero video height makes the ratio infinite, so the first
                    // branch sets the height to 0.
                    float ratio = (float) mp.getVideoWidth() / mp.getVideoHeight();

                    // scaleType == aspect
                    if (ratio > (float) VideoMedia.this.width / VideoMedia.this.height) {
                        height = (int)(width / ratio);

                        String valign = options.getOption("valign", "middle");

                        if (valign.equals("middle")) {
                            top = top + (VideoMedia.this.height - height) / 2;
                        } else if (valign.equals("bottom")) {
                            top = top + VideoMedia.this.height - height;
                        }
                    } else {
                        // Video as tall or taller: keep the full height and shrink the width, e.g.
                        // a 720x1280 video in 1000x1000 gives width 562 and, when centred, left +=
                        // 219; left alignment keeps left.
                        width = (int)(height * ratio);

                        String align = options.getOption("align", "center");

                        if (align.equals("center")) {
                            left = left + (VideoMedia.this.width - width) / 2;
                        } else if (align.equals("right")) {
                            left = left + (VideoMedia.this.width - width);
                        }
                    }
                }

                // Only aspect scaling changes these values; any other scale type keeps the
                // widget's own bounds.
                videoBounds = new Bounds(top, left, width, height);

                prepared = true;

                // With multiple decoders the view is prepared during preload, possibly long before
                // start; start checks prepared and starts playback itself, so whichever of the two
                // runs last starts it.
                if (AppSettings.isMultipleVideoDecodersEnabled()) {
                    // with multiple decoders, only start once the media has started
                    if (!started) {
                        return;
                    }
                }

                startVideoAfterDelay(view);

            } catch (Exception e) {
                Timber.tag("XFA:VideoMedia").d("onPrepared: %s, e: %s", getDescription(), e.getMessage());
                // Any failure here expires the media after one second, provided a player and
                // elapsedTask exist.
                if (player != null && elapsedTask != null) {
                    handler.postDelayed(elapsedTask, 1000L);
                }
            }
        }
    }

    /**
     * createView sets only one of these two references; getView and destroyView check both.
     */
    public WeakReference<XiboTextureVideoView> textureViewRef;
    public WeakReference<VideoView> videoViewRef;
    /**
     * Created by startVideo on the calling thread's looper; runs playingCheck when the widget has
     * no fixed duration.
     */
    public Handler startHandler;
    public Handler delayHandler; // handles checking of start()
    /**
     * start always resets this to 0; it is the offset used for seeking, for the end time and for
     * super.start.
     */
    public long seekPosition = 0L;
    public int videoDuration = 0; // in milliseconds in integer
    public Uri videoUri;
    public Bounds videoBounds; // bounds for the video after scaling
    /**
     * Set by markFinished when multiple decoders are enabled; start uses it to skip creating the
     * view, because preload already did.
     */
    public boolean multiDecoder = false;
    public boolean viewCreated = false;
    public boolean started = false;
    /**
     * Set as soon as startVideo runs, so start does not begin playback a second time.
     */
    public boolean playStarted = false;
    public final VideoStartCheck startCheck = new VideoStartCheck(this);
    public final VideoPlayingCheck playingCheck = new VideoPlayingCheck(this);
    public boolean prepared = false;
    public boolean prepareFailed = false;
    public final VideoCompletionListener completionListener = new VideoCompletionListener(this);
    public final ErrorListener errorListener = new ErrorListener();
    public final PreparedListener preparedListener = new PreparedListener();
    public final CreateViewTask createViewTask = new CreateViewTask(this);

    @Override
    public final void start(int position) {
        Timber.tag("XFA:VideoMedia").i("start: Video %s start on position %s", getDescription(), 0);

        resetState();
        started = true;

        // A preload that already failed expires the media after one second; no view is created and
        // no start check is scheduled.
        if (prepareFailed) {
            Timber.tag("XFA:VideoMedia").d("start: %s, prepare has already failed, so expire forthwith", getDescription());
            handler.postDelayed(elapsedTask, 1000L);
            return;
        }

        seekPosition = 0;

        // Without multiple decoders nothing was created at preload, so the view is made now and
        // onPrepared starts playback. With them, playback starts here only if preparation has
        // finished and has not already begun; otherwise onPrepared starts it, because started is
        // now true.
        if (!multiDecoder) {
            createView();
        } else if (prepared && !playStarted) {
            startVideoAfterDelay(getView());
        } else {
            Timber.tag("XFA:VideoMedia").i("start: Waiting for onPrepare to finish: %s", getDescription());
        }

        // set up a handler to check if the video doesn't actually start
        delayHandler = new Handler();
        // new Handler() binds to the current thread's looper; startCheck runs after 5000 ms unless
        // destroyView removes it first.
        delayHandler.postDelayed(startCheck, 5000);
    }

    @Override
    public final void stop() {
        Timber.tag("XFA:VideoMedia").i("stop: %s", getDescription());

        // Clears every lifecycle flag so the next markFinished and start begin from a clean state,
        // then removes the view before the superclass stops.
        preLoaded = false;
        started = false;
        multiDecoder = false;
        viewCreated = false;
        playStarted = false;
        prepared = false;
        prepareFailed = false;

        destroyView();

        super.stop();
    }

    @SuppressWarnings("deprecation")
    public final void createView() {
        // Create the video view and add it to the scene
        Timber.tag("XFA:VideoMedia").i("createViewVideo: %s", getDescription());

        // Guards against a create task, posted to the UI thread, that runs after the media is no
        // longer ready.
        if (!isReady()) {
            Timber.tag("XFA:VideoMedia").d("createViewVideo: %s, Media no longer initialised", getDescription());
            return;
        }

        if (viewCreated) {
            Timber.tag("XFA:VideoMedia").d("createViewVideo: %s, already finished", getDescription());
        }

        // Surface path: a plain VideoView for aspect scaling, a StretchVideoView for anything
        // else.
        if (AppSettings.useSurfaceVideoView) {
            VideoView videoView;

            if (options.getOption("scaleType", "aspect").equals("aspect")) {
                videoView = new VideoView(player.getApplicationContext());
            } else {
                videoView = new StretchVideoView(player.getApplicationContext());
            }

            videoViewRef = new WeakReference<>(videoView);

            ensureHandler();

            videoView.setOnCompletionListener(completionListener);
            videoView.setOnErrorListener(errorListener);
            videoView.setOnPreparedListener(preparedListener);
            // Setting the URI begins asynchronous preparation, so the listeners are attached
            // first; preparedListener carries the flow on from here.
            videoView.setVideoURI(videoUri);

            // Only the surface path passes the region bounds to positionOffScreen; startVideo
            // later gives the view its real layout or transition.
            positionOffScreen(region.getBounds());
        } else {
            // create a texture view
            XiboTextureVideoView textureView = new XiboTextureVideoView(player.getApplicationContext(), null);
            textureViewRef = new WeakReference<>(textureView);

            // Non-aspect scale types turn on the texture view's overridden measuring.
            if (!options.getOption("scaleType", "aspect").equals("aspect")) {
                textureView.setOverrideOnMeasure(true);
            }

            ensureHandler();

            textureView.setOnCompletionListener(completionListener);
            textureView.setOnErrorListener(errorListener);
            textureView.setOnPreparedListener(preparedListener);
            textureView.setVideoURI(videoUri);
        }

        addViewToScene();

        viewCreated = true;
    }

    /**
     * Each reference's view is stopped only if still playing, removed from the scene and cleared,
     * and the pending start and playing checks are cancelled so they cannot fire for a removed
     * view. Exceptions are logged, not rethrown, so stop and destroy go on to their superclass
     * calls.
     */
    public final void destroyView() {
        Timber.tag("XFA:VideoMedia").i("destroyView: %s", getDescription());

        try {
            if (textureViewRef != null) {
                XiboTextureVideoView view = textureViewRef.get();

                if (view != null && view.isPlaying()) {
                    view.stopPlayback();
                }

                removeViewFromScene();

                textureViewRef.clear();
                textureViewRef = null;
            }
            if (videoViewRef != null) {
                VideoView view = videoViewRef.get();

                if (view != null && view.isPlaying()) {
                    view.stopPlayback();
                }

                removeViewFromScene();

                videoViewRef.clear();
                videoViewRef = null;
            }
            if (delayHandler != null) {
                delayHandler.removeCallbacks(startCheck);
                delayHandler = null;
            }
            if (startHandler != null) {
                startHandler.removeCallbacks(playingCheck);
                startHandler = null;
            }
        } catch (Exception e) {
            Timber.tag("XFA:VideoMedia").e("destroyView: %s, error: %s", getDescription(), e.getMessage());
        }
    }

    /**
     * Marks playback as begun before anything else, so a later start does not repeat it.
     */
    public final void startVideo(View view) {
        Timber.tag("XFA:VideoMedia").i("startVideo called: %s", getDescription());

        playStarted = true;

        // no fixed duration: check the video has ended shortly after its expected length
        if (duration == 0) {
            startHandler = new Handler();
            // E.g. a 30000 ms video schedules playingCheck at 30000 + 10000 + 3000 = 43000 ms.
            startHandler.postDelayed(playingCheck, (videoDuration + 10000) + 3000L);
        }

        // Start the transition
        boolean transCreated = false;

        // A failed transition is swallowed, and the view is then placed directly at videoBounds.
        if (options.hasOption("transIn")) {
            try {
                options.createTransition(region.layout.bounds, view, videoBounds).start();
                transCreated = true;
            } catch (Exception e) {
                // fall back to positioning the view without a transition
            }
        }

        if (!transCreated) {
            // position the video view
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(videoBounds.width, videoBounds.height, videoBounds.x, videoBounds.y));
        }

        Timber.tag("XFA:VideoMedia").i("startVideoView: %s, seekTo: %s, video duration: %s", getDescription(), seekPosition, videoDuration);

        // reset seek position if it exceeds the duration of the video
        long seekTo = seekPosition;
        // A seek past the end restarts from 0, e.g. seekPosition 40000 on a 30000 ms video.
        if (seekTo > 0 && seekTo > videoDuration) {
            Timber.tag("XFA:VideoMedia").i("startVideoView: %s, reset seekTo greater than video duration", getDescription());
            seekTo = 0;
        }

        // show the video view
        if (!view.isInLayout()) {
            view.requestLayout();
        }

        // Seeks before starting, and calls start only when the view is not already playing, so a
        // repeated call does not restart playback.
        if (view instanceof VideoView) {
            if (seekTo > 0) {
                ((VideoView) view).seekTo((int) seekTo);
            }

            if (!((VideoView) view).isPlaying()) {
                ((VideoView) view).start();
            }
        } else {
            if (seekTo > 0) {
                ((XiboTextureVideoView) view).seekTo((int) seekTo);
            }

            if (!((XiboTextureVideoView) view).isPlaying()) {
                ((XiboTextureVideoView) view).start();
            }
        }

        // set started
        if (duration == 0) {
            // calculate end time, less the seek position
            long now = SystemClock.uptimeMillis();
            long end = now + videoDuration - seekPosition;
            startUptimeMillis = now;
            endUptimeMillis = end;
            sendStartStats();
            startNextChildAudio();
        } else {
            // Show a defined duration
            super.start((int) seekPosition);
        }
    }

    /**
     * Waits for lastTickMillis when that uptime is still ahead; Handler.postAtTime uses the same
     * uptimeMillis clock, so the comparison and the post agree. Otherwise playback starts now.
     */
    public final void startVideoAfterDelay(View view) {
        if (lastTickMillis > 0 && lastTickMillis > SystemClock.uptimeMillis()) {
            Timber.tag("XFA:VideoMedia").i("startVideoAfterDelay: %s, delay start until %s", getDescription(), lastTickMillis);

            // set to start running the video at a specific time in the future
            handler.postAtTime(new DeferredAction(this, 1, view), lastTickMillis);
        } else {
            startVideo(view);
        }
    }

    @Override
    public final View getView() {
        // we can support two different views
        if (textureViewRef != null) {
            // The texture reference wins if both are set.
            return textureViewRef.get();
        } else if (videoViewRef != null) {
            return videoViewRef.get();
        }

        return null;
    }

    @Override
    public final boolean isFinished() {
        // True whenever a view reference exists, whether or not the referenced view is still
        // alive.
        return (textureViewRef != null || videoViewRef != null);
    }

    @Override
    public void markReady() {
        ready = true;

        // Full screen replaces the widget geometry with the layout bounds, and PreparedListener
        // then scales within those.
        if (options.getOption("showFullScreen", "0").equals("1")) {
            Bounds bounds = region.layout.getBounds();
            left = bounds.x;
            top = bounds.y;
            width = bounds.width;
            height = bounds.height;
        }
    }

    @Override
    public final void destroy() {
        Timber.tag("XFA:VideoMedia").i("preDestroy: %s", getDescription());
        // The view is torn down before the superclass destroy runs.
        destroyView();
        super.destroy();
    }

    @Override
    public final void markFinished() {
        Timber.tag("XFA:VideoMedia").i("preLoad: %s", getDescription());

        // Ensure we are not in the process of stopping
        if (suspended) {
            Timber.tag("XFA:VideoMedia").i("preLoad: still stopping %s", getDescription());

            // request the preload for later
            preloadRequested = true;

            return;
        }

        // If this video has already preloaded, then ignore this (until it stops)
        if (preLoaded) {
            Timber.tag("XFA:VideoMedia").i("preLoad: has already been called. %s", getDescription());
            return;
        }

        // Resets the same flags as stop, except preLoaded, which is set so this preload runs only
        // once.
        started = false;
        multiDecoder = false;
        viewCreated = false;
        playStarted = false;
        prepared = false;
        prepareFailed = false;
        preLoaded = true;

        // Move in to pre-load
        if (AppSettings.isMultipleVideoDecodersEnabled()) {
            multiDecoder = true;
            Timber.tag("XFA:VideoMedia").i("preLoad: use multiple decoders, calling create video. %s", getDescription());
            // Android views are created on the UI thread, so creation is posted there; without
            // multiple decoders, start creates the view instead.
            player.runOnUiThread(createViewTask);
        } else {
            Timber.tag("XFA:VideoMedia").i("preLoad: do not use multiple decoders. %s", getDescription());
        }

        // finished is set even though, with multiple decoders, the view is still being created on
        // the UI thread.
        finished = true;
    }
}
