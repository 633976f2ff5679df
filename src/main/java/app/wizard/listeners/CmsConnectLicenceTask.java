package app.wizard.listeners;

import android.content.Intent;

import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Task that moves the {@link CmsConnectActivity} on to the licence step, which it leaves in its place.
 */
public final class CmsConnectLicenceTask implements Runnable {
    public final CmsConnectActivity activity;

    public CmsConnectLicenceTask(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final CmsConnectActivity activity = this.activity;
        activity.startActivity(new Intent(activity, LicenceCheckActivity.class));
        activity.finish();
    }
}
