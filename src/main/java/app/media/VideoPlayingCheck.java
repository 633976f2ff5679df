/*
 * Watchdog runnable that forces a VideoMedia to expire on the UI thread if it has not already
 * expired without delay and still has a player.
 */
package app.media;

import timber.log.Timber;

public final class VideoPlayingCheck implements Runnable {
    public final VideoMedia owner;

    public VideoPlayingCheck(VideoMedia owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        MediaWidget widget = owner;
        if (!widget.expiredWithoutDelay && widget.player != null) {
            Timber.tag("XFA:VideoMedia").w("PlayingCheck. We should have expired by now, force expiring.");
            widget.player.runOnUiThread(widget.expiryRunnable);
        }
    }
}
