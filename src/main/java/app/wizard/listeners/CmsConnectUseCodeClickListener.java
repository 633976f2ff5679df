package app.wizard.listeners;

import android.os.Handler;
import android.view.View;

import uk.org.galrivio.wizard.CmsConnectActivity;

/**
 * Click-listener that posts the activity's code setup runnable with a delay of 200 milliseconds.
 */
public final class CmsConnectUseCodeClickListener implements View.OnClickListener {
    public final CmsConnectActivity activity;

    public CmsConnectUseCodeClickListener(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final CmsConnectActivity activity = this.activity;
        // Posts codeSetupRunnable to this thread's looper after 200 ms; the field is read when the
        // click happens, not when it runs.
        new Handler().postDelayed(activity.codeSetupRunnable, 200L);
    }
}
