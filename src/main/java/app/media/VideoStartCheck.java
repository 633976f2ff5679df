package app.media;

import logging.Log2;

/**
 * Start timeout. If playback never started and the widget has not expired, expiry is forced on the
 * UI thread.
 */
public final class VideoStartCheck implements Runnable {
    public final VideoMedia owner;

    public VideoStartCheck(VideoMedia owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (!owner.playStarted && !owner.expiredWithoutDelay && owner.player != null) {
            Log2.forTag("XFA:VideoMedia").warn("StartedCheck. We should have started by now, force expiring.");
            owner.player.runOnUiThread(owner.expiryRunnable);
        }
    }
}
