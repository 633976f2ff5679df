/*
 * Plays one video widget with ExoPlayer inside a layout region, from preload through start to
 * teardown. markFinished resets the lifecycle flags. When multiple decoders are enabled it builds
 * the player early on the UI thread; otherwise start builds it through createView. Once the player
 * reports READY, playbackListener computes aspect-fitted bounds and hands off to
 * startVideoAfterDelay and startVideo, which position the view and call play. start, the listener
 * and onPlayerError all read started, prepared and prepareFailed, so whichever of them runs second
 * finishes the hand-off. stop and destroy release the player and cancel the deadline and playing
 * checks.
 */
package app.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.io.IOException;
import java.net.SocketTimeoutException;

import app.layout.Bounds;
import logging.Blacklist;
import timber.log.Timber;
import app.settings.AppSettings;
import app.tasks.ExoCreateViewTask;
import app.timers.DeadlineTask;

/**
 * Video media played with ExoPlayer
 */
public abstract class ExoVideoMedia extends MediaWidget {

    /**
     * Guards markFinished: a second preload returns early until stop clears this flag.
     */
    public boolean preloadCalled = false;
    /**
     * Set by markFinished when multiple decoders are enabled, telling start that a player already
     * exists and must not be built again.
     */
    public boolean viewCreatedEarly = false;
    public boolean viewCreated = false;
    /**
     * Read by the READY handler to decide whether to begin playback, and by onPlayerError to
     * decide whether to end the widget itself.
     */
    public boolean started = false;
    public boolean videoStarted = false;
    /**
     * Set once the READY handler has computed bounds; any later READY, such as after a loop seek,
     * returns early.
     */
    public boolean prepared = false;

    public boolean prepareFailed = false;
    /**
     * Milliseconds from exoPlayer.getDuration(), narrowed to int; used for the playing check and
     * the end time.
     */
    public int videoDuration = 0;

    public Uri uri;
    /**
     * Computed by the READY handler and consumed by startVideo for the transition and the layout
     * params.
     */
    public Bounds bounds;

    public Handler expiryHandler;
    public Handler startHandler;
    /**
     * Posted 5 s after start on expiryHandler and removed in destroyView.
     */
    public final DeadlineTask startDeadline = new DeadlineTask(this, 1);
    /**
     * Posted by startVideo only when duration is 0, as a fallback end if STATE_ENDED never
     * arrives.
     */
    public final ExpiryCheck playingCheck = new ExpiryCheck(this);


    /**ExoPlayer mode*/
    public ExoPlayer exoPlayer;
    /**
     * createView fills only one of these two fields, chosen by AppSettings.useSurfaceVideoView;
     * getView returns the matching one.
     */
    public SurfaceView surfaceView;
    public TextureView textureView;


    // retry on timeout
    public Boolean retryOnTimeout = false;
    /**
     * start resets this to 0; startVideo seeks to it and subtracts it when computing the end time.
     */
    public long seekPosition = 0;

    /**
     * Registered in createView and removed in destroyView before the player is stopped.
     */
    public final Player.Listener playbackListener = new Player.Listener() {

        @Override
        public final void onPlaybackStateChanged(int state) {
            try {
                Timber.tag("XFA:ExoVideoMedia").i("onPlaybackStateChanged: %s. state: %s", getDescription(), state);

                if (state == Player.STATE_ENDED) {
                    // ended
                    if (duration > 0 && options.getOption("loop", "0").equals("1")) {
                        // loop: restart from the beginning
                        exoPlayer.seekTo(0L);
                        // A loop restart re-applies mute and calls play only when the seek left
                        // the player paused.
                        if (!exoPlayer.isPlaying()) {
                            applyMute(ExoVideoMedia.this);
                            exoPlayer.play();
                        }
                    } else if (duration == 0) {
                        // no duration set, move to the next widget when the video is finished
                        player.runOnUiThread(durationElapsedTask);
                    }
                } else if (state == Player.STATE_READY) {
                    // ready
                    if (!isReady()) return;

                    // READY is reported again after seeks and rebuffering; this flag makes the
                    // bounds computation and the start happen once per preparation.
                    if (prepared) {
                        Timber.tag("XFA:ExoVideoMedia").w("onPlaybackStateChanged: %s, prepare has already run", getDescription());
                        return;
                    }

                    // get the view
                    View view = getView();
                    // Throwing jumps to the catch below, which ends the widget after 1 s.
                    if (view == null) throw new Exception("VideoView is null");

                    // width/height as set in options
                    int optWidth = width;
                    int optHeight = height;
                    int optTop = top;
                    int optLeft = left;

                    // video duration from the player
                    videoDuration = (int)exoPlayer.getDuration();

                    applyMute(ExoVideoMedia.this);

                    // set scaleType
                    String scaleType = options.getOption("scaleType", "aspect");

                    // Example with a box of 800x800 (optRatio 1.0) and a 1920x1080 video
                    // (videoRatio 1.778): optHeight = 800/1.778 = 450, and a middle valign adds
                    // (800-450)/2 = 175 to optTop. Any other scaleType keeps the option box
                    // unchanged, and the player crops to fill it.
                    if (scaleType.equals("aspect")) {
                        // adjust for playing aspect
                        Format videoFormat = exoPlayer.getVideoFormat();
                        if (videoFormat == null) {
                            throw new Exception("No video playing");
                        }

                        // A video's own aspect ratio is compared with the option box's ratio to
                        // pick which dimension shrinks.
                        float videoRatio = ((float) videoFormat.width / videoFormat.height);
                        float optRatio = (float) optWidth / (float) optHeight;


                        // Example of the other branch, with a box of 1920x1080 and a 4:3 video:
                        // optWidth = 1080*1.333 = 1440, and a center align adds (1920-1440)/2 =
                        // 240 to optLeft.
                        if (videoRatio > optRatio) {
                            // we will compress height based on the width
                            optHeight = (int) ((float)width / videoRatio);

                            // place based on the valign
                            String valign = options.getOption("valign", "middle");

                            // A valign of top, or any unrecognised value, leaves optTop at the
                            // option's top.
                            if (valign.equals("middle")) {
                                // centre vertically
                                optTop += (height-optHeight)/2;
                            } else if (valign.equals("bottom")) {
                                // we need to place at the bottom (allowing for the difference between optHeight and scaledVideoHeight
                                optTop += height - optHeight;
                            }

                        } else {
                            // we will compress width based on the height
                            optWidth = (int) ((float)height * videoRatio);

                            // place based on the align
                            String align = options.getOption("align", "center");
                            // An align of left, or any unrecognised value, leaves optLeft at the
                            // option's left.
                            if (align.equals("center")) {
                                // centre horizontally
                                optLeft += (width-optWidth)/2;

                            } else if (align.equals("right")) {
                                // place on the right (allowing for the difference between optWidth and scaledVideoWidth
                                optLeft += width - optWidth;
                            }
                        }
                    }

                    // Bounds takes its arguments in the order top, left, width, height.
                    bounds = new Bounds(optTop, optLeft, optWidth, optHeight);
                    prepared = true;
                    Timber.tag("XFA:ExoVideoMedia").i("onPlaybackStateChanged: %s, prepare finished with dimensions [%s]", getDescription(), bounds.describe());

                    // With multiple decoders, preparation can finish during preload, before
                    // start; playback then waits, and start begins it itself once it sees
                    // prepared.
                    if (!AppSettings.isMultipleVideoDecodersEnabled() || started) {
                        startVideoAfterDelay(view);
                    }
                }
            } catch (Exception e) {
                // Only a READY failure ends the widget here, after a 1 s delay and only when the
                // player and the task still exist; exceptions in other states are just logged.
                Timber.tag("XFA:ExoVideoMedia").w("onPlaybackStateChanged: %s, state: %s, e: %s", getDescription(), state, e.getMessage());
                if (state == Player.STATE_READY) {
                    if (player != null && durationElapsedTask != null) {
                        handler.postDelayed(durationElapsedTask, 1000);
                    }
                }
            }
        }

        @Override
        public final void onPlayerError(PlaybackException error) {

            // Set first so that a start arriving after this error expires the widget at once.
            prepareFailed = true;

            try {
                Timber.tag("XFA:ExoVideoMedia").w("mOnErrorListener: %s", getDescription());

                // get error info
                String detailedError;
                // A blacklist entry needs both flags true and AppSettings.blacklistVideo.
                // Unexpected and remote errors clear suspectCorruptMedia, and a socket timeout
                // with retryOnTimeout set clears blacklist.
                boolean suspectCorruptMedia = true;
                boolean blacklist = true;
                // A ClassCastException here, like any other exception in this block, lands in the
                // outer catch, which only logs.
                int errorType = ((ExoPlaybackException) error).type;
                int ttlSeconds = 300;

                if (errorType == ExoPlaybackException.TYPE_SOURCE) {
                    Throwable sourceEx = error.getCause();
                    // getClass() throws NullPointerException when the error has no cause; the
                    // outer catch handles it.
                    sourceEx.getClass();
                    detailedError = ((IOException)sourceEx).getMessage();

                    if (retryOnTimeout) {
                        if (error.getCause() instanceof SocketTimeoutException) {
                            blacklist = false;
                        }
                    }
                } else if (errorType == ExoPlaybackException.TYPE_RENDERER) {
                    Throwable rendererEx = error.getCause();
                    rendererEx.getClass();
                    detailedError = ((Exception)rendererEx).getMessage();
                } else if (errorType == ExoPlaybackException.TYPE_UNEXPECTED) {
                    Throwable unexpectedEx = error.getCause();
                    unexpectedEx.getClass();
                    detailedError = ((RuntimeException)unexpectedEx).getMessage();
                    suspectCorruptMedia = false;
                } else if (errorType == ExoPlaybackException.TYPE_REMOTE) {
                    detailedError = "Remote";
                    suspectCorruptMedia = false;
                } else {
                    // An unrecognised error type is blacklisted for 60 s instead of 300.
                    ttlSeconds = 60;
                    detailedError = "Unknown";
                }

                Timber.tag("XFA:ExoVideoMedia").e(
                    "Cannot display video: %s, Uri=%s. Error=%s. Underlying Error=%s.",
                        getDescription(), uri, error.getMessage(), detailedError);

                // The URI is stored with the fixed code 2001 and ttlSeconds, which is 300, or 60
                // for an unrecognised error type.
                if (suspectCorruptMedia && blacklist && AppSettings.blacklistVideo) {
                    Blacklist.add(
                        options.getOptionValue("uri"),
                            2001,
                            ttlSeconds,
                            "Unsupported Video. Error: "+error.getMessage()+", Detail: "+detailedError+"."
                    );
                }

                sendErrorUrls();

                // If start has not run yet, it will see prepareFailed and expire on its own.
                if (started) {
                    // trigger the video end
                    handler.postDelayed(durationElapsedTask, 1000);
                }
            } catch (Exception e) {
                Timber.tag("XFA:ExoVideoMedia").w("Exception in onError: %s", e.getMessage());
            }
        }
    };

    @Override
    public final void start(int position) {
        Timber.tag("XFA:ExoVideoMedia").i("start: Video %s start on position %s", getDescription(), 0);

        resetState();

        // Set before the prepareFailed check, so a READY or an error that arrives later can see
        // that start has run.
        started = true;

        // This early return also skips scheduling startDeadline.
        if (prepareFailed) {
            Timber.tag("XFA:ExoVideoMedia").w("start: %s, prepare has already failed, so expire forthwith", getDescription());
            handler.postDelayed(durationElapsedTask, 1000);
            return;
        }

        // Playback always begins from the beginning on a fresh start.
        this.seekPosition = 0;

        // There are three paths. Without an early view, the player is built now and its READY
        // starts playback because started is true. If the player is already prepared but not
        // started, playback begins here. Otherwise the early player is still preparing, and its
        // READY will start playback.
        if (!viewCreatedEarly) {
            createView();
        } else if (prepared && !videoStarted) {
            // the video has been prepared and we haven't started
            startVideoAfterDelay(getView());
        } else {
            // video has been created (by preload)
            Timber.tag("XFA:ExoVideoMedia").i("start: Waiting for onPrepare to finish: %s", getDescription());
        }

        // schedule a follow-up check in five seconds
        expiryHandler = new Handler();
        // startDeadline runs 5000 ms after start unless destroyView removes it first.
        expiryHandler.postDelayed(startDeadline, 5000);
    }

    @Override
    public final void stop() {
        Timber.tag("XFA:ExoVideoMedia").i("stop: %s", getDescription());

        // Clearing every flag means the next markFinished performs a full preload instead of
        // returning early.
        preloadCalled = false;
        started = false;
        viewCreatedEarly = false;
        viewCreated = false;
        videoStarted = false;
        prepared = false;
        prepareFailed = false;

        // The player and views are torn down before the base class stop runs.
        this.destroyView();
        super.stop();
    }

    /**
     * Called on READY and on each loop restart. Only the value "1" changes the volume, to 0, and
     * nothing here sets it back.
     */
    public static void applyMute(ExoVideoMedia m) {
        // set mute status
        if (m.options.getOption("mute", "0").equals("1")) {
            m.exoPlayer.setVolume(0.0F);
        }
    }

    public final void createView() {
        Timber.tag("XFA:ExoVideoMedia").i("createViewVideo: %s", getDescription());

        // A media item that is no longer ready gets no player at all, so start on such an item
        // creates no view.
        if (!isReady()) {
            Timber.tag("XFA:ExoVideoMedia").w("createViewVideo: %s, Media no longer initialised", getDescription());
            return;
        }

        if (viewCreated) {
            Timber.tag("XFA:ExoVideoMedia").w("createViewVideo: %s, already finished", getDescription());
        }

        ensureHandler();

        Context context = player.getApplicationContext();
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
        String scaleType = options.getOption("scaleType", "aspect");
        // The scaling mode matches the READY bounds logic: aspect fits the whole frame, and
        // anything else crops to fill.
        if (scaleType.equals("aspect")) {
            builder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } else {
            builder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }

        // create ExoPlayer instance
        exoPlayer = builder.build();
        if (AppSettings.useSurfaceVideoView) {
            surfaceView = new SurfaceView(player.getApplicationContext());
            exoPlayer.setVideoSurfaceView(surfaceView);
            // Only the surface path positions the view off screen before it is added; the texture
            // view is placed later by the layout params in startVideo.
            positionOffScreen(region.getBounds());
        } else {
            textureView = new TextureView(player.getApplicationContext());
            exoPlayer.setVideoTextureView(textureView);
        }
        // With playWhenReady false, prepare only buffers; playback waits for exoPlayer.play() in
        // startVideo.
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.addListener(playbackListener);

        // build the media item for our uri
        MediaItem mediaItem = MediaItem.fromUri(uri);

        // replace the player's playlist with this item
        exoPlayer.setMediaItem(mediaItem);

        // Preparation is asynchronous, and its outcome reaches playbackListener as READY or as
        // onPlayerError.
        exoPlayer.prepare();

        addViewToScene();

        viewCreated = true;
    }

    /**
     * markFinished runs this task on the UI thread to build the player early.
     */
    public final ExoCreateViewTask createViewTask = new ExoCreateViewTask(this, 1);

    /**
     * Safe to call repeatedly: each resource is released only when present and then nulled.
     */
    public final void destroyView() {
        Timber.tag("XFA:ExoVideoMedia").i("destroyView: %s", getDescription());
        try {
            if (expiryHandler != null) {
                expiryHandler.removeCallbacks(startDeadline);
                expiryHandler = null;
            }

            if (startHandler != null) {
                startHandler.removeCallbacks(playingCheck);
                startHandler = null;
            }

            if (exoPlayer != null) {
                // The listener is removed first, so the state changes caused by stop and release
                // do not run the ended or ready logic.
                exoPlayer.removeListener(playbackListener);

                // stop playback
                exoPlayer.stop();

                exoPlayer.release();
                removeViewFromScene();
                // Clearing exoPlayer makes a repeated destroyView skip the release; exceptions are
                // logged only, so stop and destroy still reach the base class.
                exoPlayer = null;
            }

            if (surfaceView != null) {
                surfaceView = null;
            }

            if (textureView != null) {
                textureView = null;
            }

        } catch (Exception e) {
            Timber.tag("XFA:ExoVideoMedia").e("destroyView: %s, error: %s", getDescription(), e.getMessage());
        }
    }

    public final void startVideo(View view) {
        Timber.tag("XFA:ExoVideoMedia").i("startVideo called: %s", getDescription());

        // Set first, so a later start does not begin playback a second time.
        videoStarted = true;

        if (duration == 0) {
            // safety check in case the end of the video is never reported
            startHandler = new Handler();
            // The delay is videoDuration plus 23 s; for a 60000 ms video the check runs after
            // 83000 ms.
            startHandler.postDelayed(playingCheck, (videoDuration + 20000) + 3000L);
        }

        // transition in
        boolean result = false;
        // If there is no transIn option or the transition throws, the view instead gets fixed
        // layout params from bounds.
        if (options.hasOption("transIn")) {
            try {
                options.buildTransition(region.layout.bounds, view, bounds).start();
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }

        // do we need to set the width / height still?
        if (!result) {
            // Position should be actual width / height
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.x, bounds.y));
        }

        Timber.tag("XFA:ExoVideoMedia").i("startVideoView: %s, seekTo: %s, video duration: %s", getDescription(), this.seekPosition, videoDuration);
        long seekPosition = this.seekPosition;
        // A saved position past the end restarts from 0; for example, 90000 on a 60000 ms video
        // becomes 0.
        if (seekPosition > 0 && seekPosition > videoDuration) {
            Timber.tag("XFA:ExoVideoMedia").i(
                "startVideoView: %s, reset seekTo greater than video duration",
                    getDescription()
            );
            seekPosition = 0;
        }

        // Requesting layout makes the new layout params take effect before play.
        if (! view.isInLayout()) {
            view.requestLayout();
        }

        // seek to beginning/saved position
        if (seekPosition > 0) {
            exoPlayer.seekTo(seekPosition);
        }
        exoPlayer.play();

        // With no configured duration the widget's end follows the video. For example, starting at
        // uptime 100000 with a 60000 ms video and seekPosition 0 gives endUptimeMillis 160000.
        // Otherwise super.start handles the timing.
        if (duration == 0) {
            startUptimeMillis = SystemClock.uptimeMillis();
            endUptimeMillis = startUptimeMillis + videoDuration - this.seekPosition;
            sendStartStats();
            startNextChildAudio();
        } else {
            super.start((int) this.seekPosition);
        }
    }

    public final void startVideoAfterDelay(final View view) {
        // Start is held while lastTickMillis is still ahead of the uptime clock;
        // otherwise it starts at once.
        if (lastTickMillis > 0 && lastTickMillis > SystemClock.uptimeMillis()) {
            Timber.tag("XFA:ExoVideoMedia").i(
                    "startVideoAfterDelay: %s, delay start until %s",
                    getDescription(),
                    lastTickMillis
            );
            // Handler.postAtTime uses the uptime clock, the same clock checked above, so the start
            // fires when uptime reaches lastTickMillis.
            handler.postAtTime(new DelayedVideoStart(this, view), lastTickMillis);
        } else {
            startVideo(view);
        }
    }

    // region View Handling

    @Override
    public final View getView() {
        return AppSettings.useSurfaceVideoView ? surfaceView : textureView;
    }

    // endregion

    // region Preload / Activation

    @Override
    public final boolean isFinished() {
        // Reports true once createView has produced a view.
        return getView() != null;
    }

    @Override
    public void markReady() {
        ready = true;

        // if we're showFullScreen then calculate width and height
        if (options.getOption("showFullScreen", "0").equals("1")) {
            // Full screen replaces the option box with the region layout's bounds, which the READY
            // aspect fit then works within.
            Bounds bounds = region.layout.getBounds();
            this.top = bounds.y;
            this.left = bounds.x;
            this.width = bounds.width;
            this.height = bounds.height;
        }
    }

    @Override
    public final void destroy() {
        Timber.tag("XFA:ExoVideoMedia").i("preDestroy: %s", getDescription());
        // The player is released before the base class destroy runs.
        this.destroyView();
        super.destroy();
    }

    @Override
    public final void markFinished() {
        Timber.tag("XFA:ExoVideoMedia").i("preLoad: %s", getDescription());

        // update flags
        if (suspended) {
            Timber.tag("XFA:ExoVideoMedia").i("preLoad: still stopping %s", getDescription());
            preloadRequested = true;
            return;
        }

        if (preloadCalled) {
            Timber.tag("XFA:ExoVideoMedia").i("preLoad: has already been called. %s", getDescription());
            return;
        } else {
            // State left over from an earlier run is cleared so the READY handler and start begin
            // afresh.
            started = false;
            viewCreatedEarly = false;
            viewCreated = false;
            videoStarted = false;
            prepared = false;
            prepareFailed = false;
            preloadCalled = true;
        }

        // With multiple decoders the view is created on the UI thread now, and viewCreatedEarly
        // stops start from creating it again.
        if (AppSettings.isMultipleVideoDecodersEnabled()) {
            // we're going to attempt to prepare this video.
            viewCreatedEarly = true;
            Timber.tag("XFA:ExoVideoMedia").i("preLoad: use multiple decoders, calling create video. %s", getDescription());
            // The view is built on the UI thread through createViewTask, while this method goes on
            // to mark the widget finished.
            player.runOnUiThread(createViewTask);
        } else {
            Timber.tag("XFA:ExoVideoMedia").i("preLoad: do not use multiple decoders. %s", getDescription());
        }

        // Set even when the view is left for start to create.
        this.finished = true;
    }

    // endregion
}
