/*
 * Runnable used as a late safety check: if the media still has not expired and has a player, it
 * posts the media's elapsedTask to the player's UI thread.
 */
package app.media;

import timber.log.Timber;

public final class ExpiryCheck implements Runnable {
    public final ExoVideoMedia media;

    public ExpiryCheck(ExoVideoMedia media) {
        this.media = media;
    }

    @Override
    public final void run() {
        // force expiry if the media hasn't expired by now
        if (!media.expiredWithoutDelay && media.player != null) {
            Timber.tag("XFA:ExoVideoMedia").e("PlayingCheck. We should have expired by now, force expiring.");
            media.player.runOnUiThread(media.elapsedTask);
        }
    }
}
