/*
 * Runnable that finishes the licence check activity when run, for posting or scheduling the close.
 */
package app.wizard.listeners;

import android.app.Activity;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Task to finish the {@link LicenceCheckActivity}.
 */
public final class LicenceCheckFinishTask implements Runnable {
    public final LicenceCheckActivity activity;

    public LicenceCheckFinishTask(final LicenceCheckActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final Activity activity = this.activity;
        // If the activity is null, the NullPointerException from finish() is caught and the task
        // does nothing.
        try {
            activity.finish();
            activity.finish();
        } catch (final NullPointerException ignored) { }
    }
}
