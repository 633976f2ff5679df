/*
 * Runnable that finishes the given code activity, letting the close be posted or scheduled.
 */
package app.wizard.listeners;

import android.app.Activity;

import uk.org.galrivio.wizard.CmsConnectCodeActivity;

/**
 * Task to finish the {@link CmsConnectCodeActivity}.
 */
public final class CmsConnectCodeFinishTask implements Runnable {
    public final CmsConnectCodeActivity activity;

    public CmsConnectCodeFinishTask(final CmsConnectCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final Activity activity = this.activity;
        // With a null activity, finish() throws NullPointerException, which is swallowed so the
        // task does nothing.
        try {
            activity.finish();
            activity.finish();
        } catch (final NullPointerException ignored) { }
    }
}
