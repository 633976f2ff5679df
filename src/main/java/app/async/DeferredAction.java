/*
 * Runnable that starts a video: it casts target to VideoMedia and argument to View, then calls
 * startVideo. A target or argument of another type throws ClassCastException before the try. A
 * failure inside startVideo is logged with the media's description and is not rethrown.
 */
package app.async;

import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import app.media.VideoMedia;

import timber.log.Timber;

/**
 * Starts a video view after a delay.
 */
public final class DeferredAction implements Runnable {
    public final Object target;
    public final int kind;
    public final Object argument;

    public DeferredAction(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        final VideoMedia videoMedia = (VideoMedia) target;
        final View view = (View) argument;
        try {
            videoMedia.startVideo(view);
        } catch (Exception e) {
            Timber.tag("XFA:VideoMedia").e("startVideo: %s, unable to start after delay, e=%s",  videoMedia.getDescription(), e.getMessage());
        }
    }
}
