package app.wizard.listeners;

import android.view.View;

import uk.org.galrivio.wizard.CmsConnectActivity;

/**
 * Click-listener that attempts to connect to the CMS when the user clicks on the "connect" button.
 */
public final class CmsConnectClickListener implements View.OnClickListener {
    public final CmsConnectActivity activity;

    public CmsConnectClickListener(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        final CmsConnectActivity activity = this.activity;
        // Shares the connect path with the editor-action listener, so the button and Enter behave
        // alike.
        activity.attemptConnect();
    }
}
