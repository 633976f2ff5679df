package app.wizard.listeners;

import android.os.Handler;
import android.view.View;

import uk.org.galrivio.wizard.CmsConnectCodeActivity;

/**
 * Click-listener that posts the activity's manual setup runnable with a delay of 200 milliseconds.
 */
public final class CmsConnectCodeDelayedClickListener implements View.OnClickListener {
    public final CmsConnectCodeActivity activity;

    public CmsConnectCodeDelayedClickListener(final CmsConnectCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final CmsConnectCodeActivity activity = this.activity;
        // manualSetupRunnable runs 200 ms later on this thread's looper; the field's value at click time is
        // what gets posted.
        new Handler().postDelayed(activity.manualSetupRunnable, 200L);
    }
}
