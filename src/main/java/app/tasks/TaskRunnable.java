package app.tasks;

import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

import app.media.ExoVideoMedia;

public final class TaskRunnable implements Runnable {
    public final int type;
    public final Object target;

    public TaskRunnable(final Object target, final int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        // Type 0 expects an SsMediaSource target; every other type casts the target to
        // ExoVideoMedia, so a mismatched pair throws ClassCastException.
        switch (this.type) {
            case 0:
                ((SsMediaSource) this.target).y();
                return;
            default:
                ((ExoVideoMedia) this.target).createView();
                return;
        }
    }
}
