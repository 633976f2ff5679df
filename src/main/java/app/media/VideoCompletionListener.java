package app.media;

import android.media.MediaPlayer;

import app.apk.ErrorMessages;
import app.apk.LogWriter;
import app.settings.TaskDispatcher;

/**
 * Runs when a video reaches its end. It loops when a duration and loop are set, and expires when
 * the duration is 0. Otherwise it does nothing and leaves expiry to the duration.
 */
public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoMedia owner;

    public VideoCompletionListener(VideoMedia owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        MediaWidget asset = owner;
        try {
            // If we have a duration, then we loop
            // otherwise we ignore the setting
            if (asset.duration > 0 && asset.options.getOrDefault("loop", "0").equals("1")) {
                if (!mp.isPlaying()) {
                    // Mute the audio if requested
                    if (asset.options.getOrDefault("mute", "0").equals("1")) {
                        // Mute is only applied when a stopped player is restarted.
                        mp.setVolume(0, 0);
                    }

                    mp.start();
                }

                // Reset to the beginning
                mp.seekTo(0);
            } else if (asset.duration == 0) {
                // Expire the video as there is no looping with no duration
                asset.player.runOnUiThread(asset.expiryRunnable);
            }
        } catch (Exception e) {
            // Log the exception
            TaskDispatcher.report(new LogWriter(asset.player.getApplicationContext(), 2, "XFA:VideoMedia", ErrorMessages.appendExceptionMessage(e, new StringBuilder("Exception in onCompletion: "))), true);
        }
    }
}
