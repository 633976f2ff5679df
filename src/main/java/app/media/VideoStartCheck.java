/*
 * Watchdog runnable that forces expiry on the UI thread when a VideoMedia has neither started
 * playing nor expired without delay, and has a player.
 */
package app.media;

import timber.log.Timber;

public final class VideoStartCheck implements Runnable {
    public final VideoMedia owner;

    public VideoStartCheck(VideoMedia owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (!owner.playStarted && !owner.expiredWithoutDelay && owner.player != null) {
            Timber.tag("XFA:VideoMedia").w("StartedCheck. We should have started by now, force expiring.");
            owner.player.runOnUiThread(owner.expiryRunnable);
        }
    }
}
