package app.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.google.common.base.Strings;

import java.io.File;

import app.layout.FileManager;
import timber.log.Timber;

public final class AudioMedia extends MediaWidget {
    public Uri mediaUri;
    public MediaPlayer mediaPlayer;

    @Override
    public final void start(int position) {
        // position is not used, and playback always starts at the beginning.
        Timber.tag("XFA:Audio").d("start: Audio %s start on position %s", getDescription(), 0);

        // Without a region, take the parent widget's duration if we are set to loop
        if (region == null && parentWidget != null && options.getIntOrDefault(0, "loop") == 1) {
            // Looping audio with no region takes the parent widget's duration.
            duration = parentWidget.duration;
        }

        // Create a media player to play it
        mediaPlayer = MediaPlayer.create(player.getApplicationContext(), mediaUri);

        // A file the device cannot play gives no player: it fails as the player's own errors do
        if (mediaPlayer == null) {
            ensureHandler();
            new AudioErrorListener(this).onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            return;
        }

        // Attach error handling listeners
        mediaPlayer.setOnErrorListener(new AudioErrorListener(this));

        // Duration
        if (duration == 0) {
            // Attach listeners
            new AudioPreparedListener(this).onPrepared(mediaPlayer);
            // With duration 0 the file plays to its end. The prepared listener sets the window
            // from its length, and completion expires the widget.
            mediaPlayer.setOnCompletionListener(new AudioCompletionListener(this));

            // Start any playlist children we have
            startNextChildAudio();

            //we should now wait for onPrepared or onError to fire
            resetState();
        } else {
            super.start(0);
        }

        // Create a handler for the duration given
        ensureHandler();

        // set looping, but only if we have a duration
        if (duration > 0 && options.getOrDefault("loop", "0").equals("1")) {
            // Looping needs a duration, because with duration 0 the end of the file is what
            // expires the widget.
            mediaPlayer.setLooping(true);
        }

        // Set media volume
        float v = 1;
        // volume is parsed as a float. A missing, empty or unparseable value leaves full volume,
        // 1.
        String volume = options.options.get("volume");
        if (!Strings.isNullOrEmpty(volume)) {
            try {
                v = Float.parseFloat(volume);
            } catch (NumberFormatException ignored) {
                // can't parse the volume, so leave at 1
            }
        }
        mediaPlayer.setVolume(v, v);

        // Start playback.
        Timber.tag("XFA:Audio").d("start: Audio %s started", getDescription());
        mediaPlayer.start();
    }

    @Override
    public final void stop() {
        Timber.tag("XFA:Audio").d("stop: Audio %s stop", getDescription());

        try {
            // After release mediaPlayer is null, so a second stop skips this block. Errors are
            // logged and the base stop still runs.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

        } catch (Exception e) {
            Timber.tag("XFA:Audio").d("stop: %s. Error stopping audio, e = %s", getDescription(), e.getMessage());
        }

        super.stop();
    }

    @Override
    public final boolean isPlayable() {
        return isReady();
    }

    @Override
    public final void markReady() {
        ready = true;

        String uri = options.getOption("uri");
        File file = FileManager.fileFor(player, uri);

        // Ready requires both FileManager's check and an existing regular file.
        if (!FileManager.getInstance(player).isFileValid(player, uri) || !file.exists() || !file.isFile()) {
            // Our uri isn't valid, so set ready to false.
            setReady(false);
        } else {
            mediaUri = Uri.parse("file://" + file.getAbsolutePath());
            setReady(true);
        }
    }

    @Override
    public final View getView() {
        return null;
    }

    @Override
    public final boolean isFinished() {
        return false;
    }
}
