/*
 * Hops to the player activity's UI thread to mark its widget finished; stop() posts it when a
 * preload was requested.
 */
package app.media;

import android.app.Activity;

public final class PreloadRunnable implements Runnable {
    public final MediaWidget widget;

    @Override
    public final void run() {
        MediaWidget widget = this.widget;
        Activity activity = widget.player;
        if (activity != null) {
            activity.runOnUiThread(() -> widget.markFinished());
        }
    }

    public PreloadRunnable(MediaWidget widget) {
        this.widget = widget;
    }
}
