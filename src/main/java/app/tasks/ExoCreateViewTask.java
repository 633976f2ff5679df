package app.tasks;

import app.media.ExoVideoMedia;

public final class ExoCreateViewTask implements Runnable {
    public final int type;
    public final Object target;

    public ExoCreateViewTask(final Object target, final int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target is cast to ExoVideoMedia, so any other target throws ClassCastException.
        ((ExoVideoMedia) this.target).createView();
    }
}
