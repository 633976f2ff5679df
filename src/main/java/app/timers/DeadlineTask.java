package app.timers;

import app.media.ExoVideoMedia;
import timber.log.Timber;

/**
 * Start timeout of an ExoPlayer video, posted 5 s after its start. If playback never started and
 * the widget has not expired, expiry is forced on the UI thread.
 */
public final class DeadlineTask implements Runnable {
    public final Object target;
    public final int kind;

    public DeadlineTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ExoVideoMedia media = (ExoVideoMedia) target;
        if (!media.videoStarted && !media.expiredWithoutDelay && media.player != null) {
            Timber.tag("XFA:ExoVideoMedia").w("StartedCheck. We should have started by now, force expiring.");
            media.player.runOnUiThread(media.durationTask);
        }
    }
}
