package app.wizard.listeners;

import android.content.Intent;

import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.CmsConnectCodeActivity;

/**
 * Task that swaps the {@link CmsConnectActivity} for the code-based setup.
 */
public final class CmsConnectCodeTask implements Runnable {
    public final CmsConnectActivity activity;

    public CmsConnectCodeTask(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final CmsConnectActivity activity = this.activity;
        activity.startActivity(new Intent(activity, CmsConnectCodeActivity.class));
        activity.finish();
    }
}
