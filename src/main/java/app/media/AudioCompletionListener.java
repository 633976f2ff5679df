package app.media;

import android.media.MediaPlayer;

import logging.Log2;

/**
 * Only attached when AudioMedia has no set duration, so reaching the end of the audio is what
 * expires the widget. Expiry is posted to the UI thread.
 */
public final class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioMedia owner;

    public AudioCompletionListener(AudioMedia owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        MediaWidget widget = owner;
        Log2.forTag("XFA:Audio").debug("onCompletionListener: %s, end detected.", widget.getDescription());
        try {
            // Expire on the UI thread
            widget.player.runOnUiThread(widget.expiryRunnable);
        } catch (Exception e) {
            Log2.forTag("XFA:Audio").error("onCompletionListener: %s, Exception in onCompletion: %s", widget.getDescription(), e.getMessage());
        }
    }
}
