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

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.layout.Bounds;
import logging.Blacklist;
import logging.Log2;
import app.settings.Settings2;
import app.tasks.CreateViewTask;
import app.timers.DeadlineTask;

import uk.org.galrivio.player.Xibo;

/**
 * Video media played with ExoPlayer
 */
public abstract class ExoVideoMedia extends MediaWidget {

    public boolean preloadCalled = false;
    public boolean viewCreatedEarly = false;
    public boolean viewCreated = false;
    public boolean started = false;
    public boolean videoStarted = false;
    public boolean prepared = false;

    public boolean prepareFailed = false;
    public int duration3 = 0;

    public Uri uri;
    public Bounds bounds;

    public Handler expiryHandler;
    public Handler startHandler;
    public final DeadlineTask startDeadline = new DeadlineTask(this, 1);
    public final ExpiryCheck startVideoTask = new ExpiryCheck(this);


    /**ExoPlayer mode*/
    public ExoPlayer player2;
    public SurfaceView surfaceView;
    public TextureView textureView;


    // retry on timeout
    public Boolean retryOnTimeout = false;
    public long seekPosition = 0;

    public final Player.Listener playbackListener = new Player.Listener() {

        @Override
        public final void onPlaybackStateChanged(int state) {
            try {
                Log2.tag("XFA:ExoVideoMedia").info("onPlaybackStateChanged: %s. state: %s", getDescription(), state);

                if (state == 4) {
                    // ended
                    if (duration > 0 && options.getOption("loop", "0").equals("1")) {
                        // loop: restart from the beginning
                        player2.seekTo(0L);
                        if (!player2.isPlaying()) {
                            applyMute(ExoVideoMedia.this);
                            player2.play();
                        }
                    } else if (duration == 0) {
                        // no duration set, move to the next widget when the video is finished
                        player.runOnUiThread(durationElapsedTask);
                    }
                } else if (state == 3) {
                    // ready
                    if (!isReady()) return;

                    // Any later ready report returns here, so bounds are not recomputed and
                    // playback is not started a second time.
                    if (prepared) {
                        Log2.tag("XFA:ExoVideoMedia").warn("onPlaybackStateChanged: %s, prepare has already run", getDescription());
                        return;
                    }

                    // get the view
                    View view = getView();
                    if (view == null) throw new Exception("VideoView is null");

                    // width/height as set in options
                    int optWidth = width;
                    int optHeight = height;
                    int optTop = top;
                    int optLeft = left;

                    // video duration from the player
                    duration3 = (int)player2.getDuration();

                    applyMute(ExoVideoMedia.this);

                    // set scaleType
                    String scaleType = options.getOption("scaleType", "aspect");

                    if (scaleType.equals("aspect")) {
                        // adjust for playing aspect
                        Format videoFormat = player2.getVideoFormat();
                        if (videoFormat == null) {
                            throw new Exception("No video playing");
                        }

                        // Example: a 1920x1080 video gives videoRatio 1.777; in an 800x800 region
                        // optRatio is 1.0, so the first branch sets optHeight to 800 / 1.777 = 450
                        // and "middle" moves it down by (800 - 450) / 2 = 175.
                        float videoRatio = ((float) videoFormat.width / videoFormat.height);
                        float optRatio = (float) optWidth / (float) optHeight;


                        if (videoRatio > optRatio) {
                            // we will compress height based on the width
                            optHeight = (int) ((float)width / videoRatio);

                            // place based on the valign
                            String valign = options.getOption("valign", "middle");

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
                            if (align.equals("center")) {
                                // centre horizontally
                                optLeft += (width-optWidth)/2;

                            } else if (align.equals("right")) {
                                // place on the right (allowing for the difference between optWidth and scaledVideoWidth
                                optLeft += width - optWidth;
                            }
                        }
                    }

                    bounds = new Bounds(optTop, optLeft, optWidth, optHeight);
                    prepared = true;
                    Log2.tag("XFA:ExoVideoMedia").info("onPlaybackStateChanged: %s, prepare finished with dimensions [%s]", getDescription(), bounds.describe());

                    // With multiple decoders, preparation can finish during preload, before
                    // start2; playback then waits, and start2 starts it itself once it sees
                    // prepared.
                    if (!Settings2.isMultipleVideoDecodersEnabled() || started) {
                        startVideoAfterDelay(view);
                    }
                }
            } catch (Exception e) {
                Log2.tag("XFA:ExoVideoMedia").warn("onPlaybackStateChanged: %s, state: %s, e: %s", getDescription(), state, e.getMessage());
                // Only a failure while handling the ready state ends the widget, after one second,
                // so it moves on instead of staying blank.
                if (state == 3) {
                    if (player != null && durationElapsedTask != null) {
                        handler.postDelayed(durationElapsedTask, 1000);
                    }
                }
            }
        }

        @Override
        public final void onPlayerError(PlaybackException error) {

            // Set first so that a start2 arriving after this error expires the widget at once.
            prepareFailed = true;

            try {
                Log2.tag("XFA:ExoVideoMedia").warn("mOnErrorListener: %s", getDescription());

                // get error info
                String detailedError;
                // Only errors that point at the media itself, and are not a spared timeout, can be
                // blacklisted.
                boolean suspectCorruptMedia = true;
                boolean blacklist = true;
                int errorType = ((ExoPlaybackException) error).type;
                int errorCode = 300;

                if (errorType == 0) {
                    Throwable sourceEx = error.getCause();
                    sourceEx.getClass();
                    detailedError = ((IOException)sourceEx).getMessage();

                    if (retryOnTimeout) {
                        Throwable cause2 = error.getCause();
                        cause2.getClass();
                        // A socket timeout avoids the blacklist only when retryOnTimeout is set.
                        if (((IOException)cause2) instanceof SocketTimeoutException) {
                            blacklist = false;
                        }
                    }
                } else if (errorType == 1) {
                    Throwable rendererEx = error.getCause();
                    rendererEx.getClass();
                    detailedError = ((Exception)rendererEx).getMessage();
                } else if (errorType == 2) {
                    Throwable unexpectedEx = error.getCause();
                    unexpectedEx.getClass();
                    detailedError = ((RuntimeException)unexpectedEx).getMessage();
                    suspectCorruptMedia = false;
                } else if (errorType == 3) {
                    detailedError = "Remote";
                    suspectCorruptMedia = false;
                } else {
                    // An unrecognised error type is recorded with code 60 instead of 300.
                    errorCode = 60;
                    detailedError = "Unknown";
                }

                Log2.tag("XFA:ExoVideoMedia").error(
                    "Cannot display video: %s, Uri=%s. Error=%s. Underlying Error=%s.",
                        getDescription(), uri, error.getMessage(), detailedError);

                if (suspectCorruptMedia && blacklist && Settings2.blacklistVideo) {
                    Blacklist.add(
                        options.getOptionValue("uri"),
                            2001,
                            errorCode,
                            "Unsupported Video. Error: "+error.getMessage()+", Detail: "+detailedError+"."
                    );
                }

                sendErrorUrls();

                // If start2 has not run yet, it will see prepareFailed and expire on its own.
                if (started) {
                    // trigger the video end
                    handler.postDelayed(durationElapsedTask, 1000);
                }
            } catch (Exception e) {
                Log2.tag("XFA:ExoVideoMedia").warn("Exception in onError: %s", e.getMessage());
            }
        }
    };

    @Override
    public final void start2(int duration) {
        Log2.tag("XFA:ExoVideoMedia").info("start: Video %s start on position %s", getDescription(), 0);

        resetState();

        started = true;

        if (prepareFailed) {
            Log2.tag("XFA:ExoVideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", getDescription());
            handler.postDelayed(durationElapsedTask, 1000);
            return;
        }

        // Playback always begins from the start on a fresh start2.
        this.seekPosition = 0;

        // Without an early view the player is created here; an early view that is already prepared
        // starts now, otherwise the ready callback starts it.
        if (!viewCreatedEarly) {
            createView();
        } else if (prepared && !videoStarted) {
            // the video has been prepared and we haven't started
            startVideoAfterDelay(getView());
        } else {
            // video has been created (by preload)
            Log2.tag("XFA:ExoVideoMedia").info("start: Waiting for onPrepare to finish: %s", getDescription());
        }

        // schedule a follow-up check in five seconds
        expiryHandler = new Handler();
        // Follow-up check five seconds after start; destroyView cancels it.
        expiryHandler.postDelayed(startDeadline, 5000);
    }

    @Override
    public final void stop() {
        Log2.tag("XFA:ExoVideoMedia").info("stop: %s", getDescription());

        // All flags are cleared so the next preload begins from a clean state, and the player is
        // released before the base class stops.
        preloadCalled = false;
        started = false;
        viewCreatedEarly = false;
        viewCreated = false;
        videoStarted = false;
        prepared = false;
        prepareFailed = false;

        this.destroyView();
        super.stop();
    }

    /**
     * Only acts when the "mute" option is "1"; it runs both when the video becomes ready and when
     * a loop restarts it.
     */
    public static void applyMute(ExoVideoMedia m) {
        // set mute status
        if (m.options.getOption("mute", "0").equals("1")) {
            m.player2.setVolume(0.0F);
        }
    }

    public final void createView() {
        Log2.tag("XFA:ExoVideoMedia").info("createViewVideo: %s", getDescription());

        if (!isReady()) {
            Log2.tag("XFA:ExoVideoMedia").warn("createViewVideo: %s, Media no longer initialised", getDescription());
            return;
        }

        // Only logged; the player is still built again.
        if (viewCreated) {
            Log2.tag("XFA:ExoVideoMedia").warn("createViewVideo: %s, already finished", getDescription());
        }

        ensureHandler();

        Context context = player.getApplicationContext();
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
        String scaleType = options.getOption("scaleType", "aspect");
        if (scaleType.equals("aspect")) {
            builder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } else {
            builder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }

        // create ExoPlayer instance
        player2 = builder.build();
        // A surface view is placed at the host's off-screen position until it is shown; a texture
        // view is not.
        if (Settings2.useSurfaceVideoView) {
            surfaceView = new SurfaceView(player.getApplicationContext());
            player2.setVideoSurfaceView(surfaceView);
            positionOffScreen(region.getBounds());
        } else {
            textureView = new TextureView(player.getApplicationContext());
            player2.setVideoTextureView(textureView);
        }
        player2.setPlayWhenReady(false);
        player2.addListener(playbackListener);

        // build the media item for our uri
        MediaItem mediaItem = MediaItem.fromUri(uri);

        // replace the player's playlist with this item
        player2.setMediaItem(mediaItem);

        player2.prepare();

        // The view joins the scene only after the player has been attached to it.
        addViewToScene();

        // Not set when the media is no longer ready, since that case returns early.
        viewCreated = true;
    }

    public final CreateViewTask createViewTask = new CreateViewTask(this, 1);

    public final void destroyView() {
        Log2.tag("XFA:ExoVideoMedia").info("destroyView: %s", getDescription());
        try {
            // Pending deadline and end-of-video callbacks are cancelled so neither fires on a
            // destroyed widget.
            if (expiryHandler != null) {
                expiryHandler.removeCallbacks(startDeadline);
                expiryHandler = null;
            }

            if (startHandler != null) {
                startHandler.removeCallbacks(startVideoTask);
                startHandler = null;
            }

            if (player2 != null) {
                // The listener is removed before playback is torn down, so the teardown does not
                // report state changes back into this widget.
                player2.removeListener(playbackListener);

                // stop playback
                player2.stop();

                player2.release();
                removeViewFromScene();
                // Clearing player2 makes a repeated destroyView skip the release; exceptions are
                // logged only, so stop and destroy still reach the base class.
                player2 = null;
            }

            if (surfaceView != null) {
                surfaceView = null;
            }

            if (textureView != null) {
                textureView = null;
            }

        } catch (Exception e) {
            Log2.tag("XFA:ExoVideoMedia").error("destroyView: %s, error: %s", getDescription(), e.getMessage());
        }
    }

    public final void startVideo(View view) {
        Log2.tag("XFA:ExoVideoMedia").info("startVideo called: %s", getDescription());

        videoStarted = true;

        if (duration == 0) {
            // safety check in case the end of the video is never reported
            startHandler = new Handler();
            Date lastActivity = Xibo.lastActivityTime;
            // Fallback end for duration 0: the video length plus 23000 ms, so a 60000 ms video is
            // ended after 83000 ms if its end is never reported.
            startHandler.postDelayed(startVideoTask, (duration3 + 20000) + 3000L);
        }

        // transition in
        boolean result = false;
        // When there is no transition, or it fails to start, the layout is set directly below.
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

        Log2.tag("XFA:ExoVideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", getDescription(), this.seekPosition, duration3);
        long seekPosition = this.seekPosition;
        // A saved position past the end of the video plays from the start instead.
        if (seekPosition > 0 && seekPosition > duration3) {
            Log2.tag("XFA:ExoVideoMedia").info(
                "startVideoView: %s, reset seekTo greater than video duration",
                    getDescription()
            );
            seekPosition = 0;
        }

        if (! view.isInLayout()) {
            view.requestLayout();
        }

        // seek to beginning/saved position
        if (seekPosition > 0) {
            player2.seekTo(seekPosition);
        }
        player2.play();

        // With duration 0 the end time comes from the video length, e.g. start uptime 1000 and a
        // 30000 ms video give an end of 31000; otherwise the base class times the widget.
        if (duration == 0) {
            startUptimeMillis = SystemClock.uptimeMillis();
            endUptimeMillis = startUptimeMillis + duration3 - this.seekPosition;
            sendStartStats();
            startNextChildAudio();
        } else {
            super.start2((int) this.seekPosition);
        }
    }

    public final void startVideoAfterDelay(final View view) {
        // Start is held while lastTickMillis is still ahead of the uptime clock;
        // otherwise it starts at once.
        if (lastTickMillis > 0 && lastTickMillis > SystemClock.uptimeMillis()) {
            Log2.tag("XFA:ExoVideoMedia").info(
                    "startVideoAfterDelay: %s, delay start until %s",
                    getDescription(),
                    lastTickMillis
            );
            handler.postAtTime(new DelayedVideoStart(this, view), lastTickMillis);
        } else {
            startVideo(view);
        }
    }

    // region View Handling

    @Override
    public final View getView() {
        // Returns the same kind of view that createView built for the current setting.
        return Settings2.useSurfaceVideoView ? surfaceView : textureView;
    }

    // endregion

    // region Preload / Activation

    @Override
    public final boolean isFinished() {
        // Counts as finished once a view exists.
        return getView() != null;
    }

    @Override
    public void markReady() {
        ready = true;

        // if we're showFullScreen then calculate width and height
        if (options.getOption("showFullScreen", "0").equals("1")) {
            Bounds bounds = region.layout.getBounds();
            this.top = bounds.y;
            this.left = bounds.x;
            this.width = bounds.width;
            this.height = bounds.height;
        }
    }

    @Override
    public final void destroy() {
        Log2.tag("XFA:ExoVideoMedia").info("preDestroy: %s", getDescription());
        this.destroyView();
        super.destroy();
    }

    @Override
    public final void markFinished() {
        Log2.tag("XFA:ExoVideoMedia").info("preLoad: %s", getDescription());

        // update flags
        if (suspended) {
            // While still stopping, the preload is only recorded in preloadRequested and nothing
            // else changes.
            Log2.tag("XFA:ExoVideoMedia").info("preLoad: still stopping %s", getDescription());
            preloadRequested = true;
            return;
        }

        // Preload runs once until stop clears preloadCalled.
        if (preloadCalled) {
            Log2.tag("XFA:ExoVideoMedia").info("preLoad: has already been called. %s", getDescription());
            return;
        } else {
            started = false;
            viewCreatedEarly = false;
            viewCreated = false;
            videoStarted = false;
            prepared = false;
            prepareFailed = false;
            preloadCalled = true;
        }

        // With multiple decoders the view is created on the UI thread now, and viewCreatedEarly
        // stops start2 from creating it again.
        if (Settings2.isMultipleVideoDecodersEnabled()) {
            // we're going to attempt to prepare this video.
            viewCreatedEarly = true;
            Log2.tag("XFA:ExoVideoMedia").info("preLoad: use multiple decoders, calling create video. %s", getDescription());
            player.runOnUiThread(createViewTask);
        } else {
            Log2.tag("XFA:ExoVideoMedia").info("preLoad: do not use multiple decoders. %s", getDescription());
        }

        // Set even when the view is left for start2 to create.
        this.finished = true;
    }

    // endregion
}
