package app.async;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import app.media.VideoMedia;

import g5.e_2;

/**
 * Runs one of two deferred actions chosen by kind: showing a warning toast or starting a video view.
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
        // Any kind other than 0 takes the video branch; target and argument must have the types
        // each branch casts them to.
        switch (kind) {
            case 0:
                final ISyncSubscriberService subscriber = (ISyncSubscriberService) target;
                final String warning = (String) argument;
                // Toast needs a Looper on the calling thread, so this kind must run on a thread
                // that has none yet, or prepare() throws.
                Looper.prepare();
                Context ctx = subscriber.context;
                try {
                    Toast.makeText(ctx, warning, Toast.LENGTH_LONG).show();
                } catch (RuntimeException e) {
                    a4.a_2.c.g(a4.a_2.b, "Could not send crash Toast", e);
                }
                // loop() does not return until the Looper is quit, so this thread stays occupied
                // after the toast.
                Looper.loop();
                break;
            default:
                final VideoMedia videoMedia = (VideoMedia) target;
                final View view = (View) argument;
                // A failed start is only logged; nothing retries it.
                try {
                    videoMedia.startVideo(view);
                } catch (Exception e) {
                    e_2.a("XFA:VideoMedia").b("startVideo: %s, unable to start after delay, e=%s",  videoMedia.getDescription(), e.getMessage());
                }
                break;
        }
    }
}
