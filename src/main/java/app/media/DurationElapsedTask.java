package app.media;

import android.os.SystemClock;
import android.view.View;

import app.layout.Region;
import app.layout.SceneLayout;
import app.schedule.Deadline;

import b3.c_2;

import g5.e_2;
import g5.e_2$a;

import java.util.Date;

import uk.org.galrivio.player.Xibo;

public final class DurationElapsedTask implements Runnable {
    public final MediaWidget widget;

    public DurationElapsedTask(MediaWidget widget) {
        this.widget = widget;
    }

    @Override
    public final void run() {
        try {
            // elapsedLock serialises overlapping runs, such as one posted by scheduleExpiry and
            // one by setDuration, so the widget expires at most once per start.
            synchronized (widget.elapsedLock) {
                e_2.a(widget.logTag).f("durationElapsed: %s. durationElapsed in lock at %s. ExpireWithoutDelay: %s", widget.getDescription(), SystemClock.uptimeMillis(), widget.expiredWithoutDelay);
                if (!widget.durationElapsed) {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    // An early run falls through to the race log without expiring. With
                    // expireAtMillis still 0 this check always passes.
                    if (uptimeMillis >= widget.expireAtMillis) {
                        if (widget.syncFollower) {
                            // A sync follower gets one 3000 ms grace retry, and the second run
                            // forces expiry. scheduleExpiry presets expiryDelayed, so its runs
                            // skip the grace period.
                            if (!widget.expiryDelayed) {
                                e_2$a logger = e_2.a(widget.logTag);
                                Object[] os = new Object[2];
                                os[0] = widget.getDescription();
                                Date lastActivityTime = Xibo.lastActivityTime;
                                os[1] = 3000L;
                                logger.f("durationElapsed: %s, delaying expiry by %s", os);
                                widget.expiryDelayed = true;
                                widget.handler.postDelayed(widget.durationTask, 3000L);
                                return;
                            }
                            e_2.a(widget.logTag).f("durationElapsed: %s, force expiry", widget.getDescription());
                        } else {
                            e_2.a(widget.logTag).f("durationElapsed: not a sync follower, expire normally.");
                        }
                        widget.durationElapsed = true;
                        widget.expiredWithoutDelay = true;
                        // Child audio advances its parent's playlist instead of telling a region.
                        MediaWidget parent = widget.parentWidget;
                        if (parent != null) {
                            MediaWidget.advanceChildAudio(parent);
                        } else {
                            Region region = widget.region;
                            if (region != null) {
                                region.mediaExpired();
                            } else {
                                e_2.a(widget.logTag).h("durationElapsed: %s. region is null?", widget.getDescription());
                                widget.stop();
                            }
                        }
                        return;
                    }
                }
                e_2.a(widget.logTag).f("durationElapsed: %s. Race case, skipping this call. mDurationElapsedCalled: %s", widget.getDescription(), widget.durationElapsed);
                return;
            }
        } catch (Exception exception) {
            e_2.a(widget.logTag).b("durationElapsed: %s. Exception expiring, e: %s", widget.getDescription(), exception.getMessage());
            // Recovery detaches the view so it stops drawing, then hands a new Deadline to
            // c_2.b().e.
            try {
                if (widget.region != null && widget.scene != null && widget.getView() != null) {
                    e_2.a("Scene").f("durationElapsed: removing view on NPE.");
                    SceneLayout scene = widget.scene;
                    String tag = widget.getViewTag();
                    View view = widget.getView();
                    view.setTag(tag);
                    scene.layout.removeView(view);
                }
                c_2.b().e(new Deadline());
            } catch (Exception recoveryError) {
                e_2.a(widget.logTag).b("durationElapsed: %s. Unable to recover, this is likely an application hang. E = %s",widget.getDescription(), exception.getMessage());
            }
        }
    }
}
