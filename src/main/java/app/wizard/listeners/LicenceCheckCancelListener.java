/*
 * Click listener that closes the licence check activity as soon as its view is clicked, on the
 * main thread where Android delivers clicks.
 */
package app.wizard.listeners;

import android.view.View;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Simple listener that finishes the activity.
 */
public final class LicenceCheckCancelListener implements View.OnClickListener {
    public final LicenceCheckActivity activity;

    public LicenceCheckCancelListener(final LicenceCheckActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        this.activity.finish();
    }
}
