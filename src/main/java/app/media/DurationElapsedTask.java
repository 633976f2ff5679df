/*
 * Runs when a widget's play time is due and, under the widget's elapsedLock, either expires it,
 * defers it once, or ignores the call. An expired widget is handed on in one of three ways: child
 * audio advances its parent's child list, a region widget tells its region, and a widget with
 * neither is stopped. Any exception goes to a recovery that detaches the widget's view and posts a
 * Deadline event.
 */
package app.media;

import android.os.SystemClock;
import android.view.View;

import app.layout.Region;
import app.layout.SceneLayout;
import app.schedule.Deadline;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

public final class DurationElapsedTask implements Runnable {
    public final MediaWidget widget;

    public DurationElapsedTask(MediaWidget widget) {
        this.widget = widget;
    }

    @Override
    public final void run() {
        try {
            // The lock stops two queued runs, say one from scheduleExpiry and one from
            // setDuration, from both expiring the widget; the second run finds durationElapsed set
            // and returns.
            synchronized (widget.elapsedLock) {
                Timber.tag(widget.logTag).i("durationElapsed: %s. durationElapsed in lock at %s. ExpireWithoutDelay: %s", widget.getDescription(), SystemClock.uptimeMillis(), widget.expiredWithoutDelay);
                if (!widget.durationElapsed) {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    // expireAtMillis stays 0 unless scheduleExpiry has set it, so after a plain
                    // start() this test always passes.
                    if (uptimeMillis >= widget.expireAtMillis) {
                        if (widget.syncFollower) {
                            // A sync follower gets one 3000 ms grace period: the first due run
                            // sets expiryDelayed and reposts this task, and the second run forces
                            // expiry. scheduleExpiry and the immediate branch of setDuration set
                            // expiryDelayed beforehand, which skips the grace period.
                            if (!widget.expiryDelayed) {
                                Timber.tag(widget.logTag).i("durationElapsed: %s, delaying expiry by %s", widget.getDescription(), 3000L);
                                widget.expiryDelayed = true;
                                widget.handler.postDelayed(widget.durationTask, 3000L);
                                return;
                            }
                            Timber.tag(widget.logTag).i("durationElapsed: %s, force expiry", widget.getDescription());
                        } else {
                            Timber.tag(widget.logTag).i("durationElapsed: not a sync follower, expire normally.");
                        }
                        widget.durationElapsed = true;
                        widget.expiredWithoutDelay = true;
                        // A widget with a parent moves the parent's child list on instead of
                        // notifying a region.
                        MediaWidget parent = widget.parentWidget;
                        if (parent != null) {
                            MediaWidget.advanceChildAudio(parent);
                        } else {
                            Region region = widget.region;
                            if (region != null) {
                                region.mediaExpired();
                            } else {
                                Timber.tag(widget.logTag).w("durationElapsed: %s. region is null?", widget.getDescription());
                                widget.stop();
                            }
                        }
                        return;
                    }
                }
                // Reached when the widget has already elapsed or runs before expireAtMillis;
                // nothing is reposted, so an early run relies on another scheduled run.
                Timber.tag(widget.logTag).i("durationElapsed: %s. Race case, skipping this call. mDurationElapsedCalled: %s", widget.getDescription(), widget.durationElapsed);
                return;
            }
        } catch (Exception exception) {
            Timber.tag(widget.logTag).e("durationElapsed: %s. Exception expiring, e: %s", widget.getDescription(), exception.getMessage());
            // Recovery detaches the view so it stops drawing, then hands a new Deadline to
            // the default EventBus.
            try {
                if (widget.region != null && widget.scene != null && widget.getView() != null) {
                    Timber.tag("Scene").i("durationElapsed: removing view on NPE.");
                    SceneLayout scene = widget.scene;
                    String tag = widget.getViewTag();
                    View view = widget.getView();
                    view.setTag(tag);
                    scene.layout.removeView(view);
                }
                EventBus.getDefault().post(new Deadline());
            } catch (Exception recoveryError) {
                Timber.tag(widget.logTag).e("durationElapsed: %s. Unable to recover, this is likely an application hang. E = %s",widget.getDescription(), exception.getMessage());
            }
        }
    }
}
