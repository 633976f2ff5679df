/*
 * Reacts to an audio MediaPlayer reaching the end of its file by running the owning AudioMedia's
 * expiry runnable on the UI thread.
 */
package app.media;

import android.media.MediaPlayer;

import timber.log.Timber;

public final class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioMedia owner;

    public AudioCompletionListener(AudioMedia owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        MediaWidget widget = owner;
        Timber.tag("XFA:Audio").d("onCompletionListener: %s, end detected.", widget.getDescription());
        // A failure while posting the expiry is only logged, so in that case the widget does not
        // expire from this path.
        try {
            // Expire on the UI thread
            widget.player.runOnUiThread(widget.expiryRunnable);
        } catch (Exception e) {
            Timber.tag("XFA:Audio").e("onCompletionListener: %s, Exception in onCompletion: %s", widget.getDescription(), e.getMessage());
        }
    }
}
