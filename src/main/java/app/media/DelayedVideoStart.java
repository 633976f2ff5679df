/*
 * Runnable that starts the held ExoVideoMedia's video in the given view when run later; an
 * exception from startVideo is caught and logged with the media description rather than
 * propagated.
 */
package app.media;

import android.view.View;

import timber.log.Timber;

public final class DelayedVideoStart implements Runnable {
    public final ExoVideoMedia media;
    public final View view;

    public DelayedVideoStart(ExoVideoMedia media, View view) {
        this.media = media;
        this.view = view;
    }

    @Override
    public final void run() {
        try {
            media.startVideo(view);
        } catch (Exception e) {
            Timber.tag("XFA:ExoVideoMedia").e("startVideo: %s, unable to start after delay, e=%s", media.getDescription(), e.getMessage());
        }
    }
}
