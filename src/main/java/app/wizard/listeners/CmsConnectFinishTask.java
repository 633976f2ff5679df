package app.wizard.listeners;

import uk.org.galrivio.wizard.CmsConnectActivity;

/**
 * Task to finish the {@link CmsConnectActivity}, which returns to the player.
 */
public final class CmsConnectFinishTask implements Runnable {
    public final CmsConnectActivity activity;

    public CmsConnectFinishTask(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.finish();
    }
}
