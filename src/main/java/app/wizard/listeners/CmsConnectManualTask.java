package app.wizard.listeners;

import android.content.Intent;

import uk.org.galrivio.wizard.CmsConnectCodeActivity;
import uk.org.galrivio.wizard.CmsConnectActivity;

/**
 * Task that swaps the {@link CmsConnectCodeActivity} for the manual setup.
 */
public final class CmsConnectManualTask implements Runnable {
    public final CmsConnectCodeActivity activity;

    public CmsConnectManualTask(final CmsConnectCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final CmsConnectCodeActivity activity = this.activity;
        activity.startActivity(new Intent(activity, CmsConnectActivity.class));
        activity.finish();
    }
}
