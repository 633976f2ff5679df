package app.wizard.listeners;

import android.view.View;

import com.google.common.base.Strings;
import com.signage.jaesggaklo.R;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Listener that attempts to check the licence using the background task when the user
 * clicks the submit button.
 */
public final class LicenceCheckSubmitListener implements View.OnClickListener {
    public final LicenceCheckActivity activity;

    public LicenceCheckSubmitListener(final LicenceCheckActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final LicenceCheckActivity activity = this.activity;
        // A set licenceTask means a check is in progress; clicks are ignored while it is set, so
        // only one check runs at a time.
        if (activity.licenceTask == null) {
            // Reset errors
            activity.licenceCodeField.setError(null);

            // Store the value at the time of the check attempt.
            final String code = activity.licenceCodeField.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // Check for a valid licence code
            if (Strings.isNullOrEmpty(code)) {
                activity.licenceCodeField.setError(activity.getString(R.string.wizard_error_field_required));
                focusView = activity.licenceCodeField;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt to run, focus the first form
                // field with an error.
                focusView.requestFocus();
            } else {
                // Update the state and kick off a background task to
                // perform the licence check.
                activity.showState(true, false);
                // Assigned before execute so the guard above rejects further clicks from here on.
                activity.licenceTask = activity.new LicenceCheckTask(code);
                activity.licenceTask.execute((Void) null);
            }
        }
    }
}
