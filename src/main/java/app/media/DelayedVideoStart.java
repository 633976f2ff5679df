package app.media;

import android.view.View;

import logging.Log2;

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
            // Exceptions are logged so that a failed deferred start does not escape the handler.
            media.startVideo(view);
        } catch (Exception e) {
            Log2.forTag("XFA:ExoVideoMedia").error("startVideo: %s, unable to start after delay, e=%s", media.getDescription(), e.getMessage());
        }
    }
}
