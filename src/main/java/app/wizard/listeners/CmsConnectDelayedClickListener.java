/*
 * On click, schedules the activity's setupRunnable after a 200 millisecond delay.
 */
package app.wizard.listeners;

import android.os.Handler;
import android.view.View;

import uk.org.galrivio.wizard.CmsConnectActivity;

/**
 * Click-listener that posts the activity's setup runnable with a delay of 200 milliseconds.
 */
public final class CmsConnectDelayedClickListener implements View.OnClickListener {
    public final CmsConnectActivity activity;

    public CmsConnectDelayedClickListener(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final CmsConnectActivity activity = this.activity;
        // new Handler() binds to the clicking thread's looper; setupRunnable is read at click
        // time, so a later reassignment is not posted.
        new Handler().postDelayed(activity.setupRunnable, 200L);
    }
}
