package app.wizard.listeners;

import android.view.View;
import android.widget.CompoundButton;

import uk.org.galrivio.wizard.CmsConnectCodeActivity;

/**
 * Listener to change the visibility of the connection-codes in the
 * {@link CmsConnectCodeActivity}.
 */
public final class CmsConnectCodeVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    public final CmsConnectCodeActivity activity;

    public CmsConnectCodeVisibilityListener(final CmsConnectCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(final CompoundButton checkBox, final boolean checkState) {
        final CmsConnectCodeActivity activity = this.activity;
        // Checked hides the code. INVISIBLE rather than GONE keeps its space in the layout, so
        // nearby views stay put while toggling.
        if (checkState) {
            // Hide the code
            activity.codeText.setVisibility(View.INVISIBLE);
        } else {
            // Show the code
            activity.codeText.setVisibility(View.VISIBLE);
        }
    }
}
