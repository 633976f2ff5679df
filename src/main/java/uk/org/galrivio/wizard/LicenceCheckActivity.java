package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.signage.jaesggaklo.R;

import app.settings.AppStatus;
import app.settings.LicenceChecker;
import app.settings.AppSettings;
import timber.log.Timber;
import app.wizard.listeners.LicenceCheckCancelListener;
import app.wizard.listeners.LicenceCheckFinishTask;
import app.wizard.listeners.LicenceCheckSubmitListener;

/**
 * Wizard screen where the user enters the email address used for the licence check. A manual check
 * runs in LicenceCheckTask; on success the screen moves on by itself through finishRunnable.
 */
public class LicenceCheckActivity extends Activity {
    // Progress spinner
    public View progressView;

    // Form view
    public View scrollView;

    // Licence success message
    public View successMessageView;

    public static final int DEFAULT_VALUE = 0;

    // Hold a reference to the LicenceCheck Task, so that we can cancel it.
    public LicenceCheckTask licenceTask = null;

    // Some automated exit to the next screen
    public final LicenceCheckFinishTask finishRunnable = new LicenceCheckFinishTask(this);

    // Licence Code field.
    public EditText licenceCodeField;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence_check);

        // Populate with existing licence code (if there is one)
        licenceCodeField = (EditText) findViewById(R.id.wizard_licence_code);
        // The licence code field holds the email address, and the task saves its value under the
        // "emailAddress" preference.
        licenceCodeField.setText(AppSettings.emailAddress);

        // Lock the field when the CMS provides the email address, otherwise hide that notice
        if (AppSettings.licenceProvidedByCms) {
            // When the CMS supplies the address the user cannot edit it, so the cursor is only
            // moved when the field is editable.
            licenceCodeField.setEnabled(false);
        } else {
            findViewById(R.id.wizard_licence_email_in_cms).setVisibility(View.GONE);

            // move cursor to end
            Editable etext = licenceCodeField.getText();
            Selection.setSelection(etext, etext.length());
        }

        // Current Licence State info field.
        TextView currentState = (TextView) findViewById(R.id.wizard_licence_existing_info);
        String licenceString;
        if (AppStatus.isLicensed(getApplicationContext())) {
            // We have a licence
            if (AppStatus.licenceType.equals("trial")) {
                // The trial template takes the remaining trial days as its format argument.
                licenceString = String.format(getApplicationContext().getString(R.string.licence_dialog_currentstate_trial), AppStatus.getTrialDaysRemaining(getApplicationContext()));
            } else {
                licenceString = getApplication().getString(R.string.licence_dialog_currentstate_licenced);
            }
            currentState.setVisibility(View.VISIBLE);
        } else {
            // No Licence
            licenceString = getApplication().getString(R.string.licence_dialog_currentstate_not_licenced);
            // The text is still set below, but the view only shows when a licence is held.
            currentState.setVisibility(View.GONE);
        }
        currentState.setText(licenceString);

        Button submitButton = (Button) findViewById(R.id.wizard_licence_button);
        submitButton.setOnClickListener(new LicenceCheckSubmitListener(this));

        Button cancelButton = (Button) findViewById(R.id.wizard_licence_skip);
        cancelButton.setOnClickListener(new LicenceCheckCancelListener(this));

        scrollView = findViewById(R.id.licence_check_scroll);
        successMessageView = findViewById(R.id.wizard_licence_success_message);
        progressView = findViewById(R.id.login_progress);
    }

    /**
     * Shows the progress UI and hides the Code entry form.
     *
     * @param showProgress - whether to show progress
     * @param licenceSuccess - whether to show success
     */
    public final void showState(final boolean showProgress, final boolean licenceSuccess) {
        // The form is shown only when neither the spinner nor the success message is showing.
        int scrollVisibility = (licenceSuccess || showProgress) ? View.GONE : View.VISIBLE;
        int progressVisibility = showProgress ? View.VISIBLE : View.GONE;

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility changes only when the fade ends, so the fade plays before the view collapses.
        scrollView.animate().setDuration(shortAnimTime).alpha(showProgress ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scrollView.setVisibility(scrollVisibility);
            }
        });
        successMessageView.animate().setDuration(shortAnimTime).alpha(licenceSuccess ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                successMessageView.setVisibility(licenceSuccess ? View.VISIBLE : View.GONE);
            }
        });
        // The spinner is made visible before it fades in. It is set again when the fade ends so
        // that a fade-out finishes as GONE.
        progressView.setVisibility(progressVisibility);
        progressView.animate().setDuration(shortAnimTime).alpha(showProgress ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(progressVisibility);
            }
        });
    }

    /**
     * doInBackground runs off the UI thread. onPostExecute and onCancelled run on the UI thread
     * and may touch views.
     */
    public final class LicenceCheckTask extends AsyncTask<Void, Void, Boolean> {
        public final String emailAddress;

        public String errorMessage;

        public LicenceCheckTask(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        @Override
        public final Boolean doInBackground(Void... params) {
            // Read only for the log line. The result comes from the remote and local checks below.
            boolean existingHasLicence = AppStatus.isLicensed(getApplicationContext());

            Timber.tag("LicenceCheckActivity").i("Starting manual licence check with email address %s, display is %s", emailAddress, (existingHasLicence) ? "licenced" : "not licenced");

            // Set the Email address to the newly requested address
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("emailAddress", emailAddress);
            // apply() updates the in-memory preferences at once, so loadSettings below already
            // sees the new address.
            editor.apply();

            // Make a call to load settings to get this change noted and saved
            AppSettings.loadSettings(prefs, getApplicationContext(), true);

            // If both checks throw, this stays false and a "not licensed" state is stored.
            boolean hasLicence = false;

            // Perform the Licence Check.
            try {
                // Verify the Licence against the CMS
                hasLicence = LicenceChecker.checkRemoteLicence(getApplicationContext());
            } catch (Exception e) {
                Timber.tag("LicenceCheckActivity").e("Remote Licence failed, e = %s", e.getMessage());
            }

            // The local check runs only when the remote check said no or threw.
            if (!hasLicence) {
                try {
                    // Perform the local licence check
                    hasLicence = LicenceChecker.checkLocalLicence(getApplicationContext());
                } catch (Exception e) {
                    Timber.tag("LicenceCheckActivity").e("Local Licence failed, e = %s", e.getMessage());
                }
            }

            // Store the result of this check
            Context applicationContext = getApplicationContext();
            // Same lock that LicenceService uses around storeLicence.
            synchronized (AppStatus.class) {
                AppStatus.storeLicence(applicationContext, hasLicence, true);
            }

            if (!hasLicence) {
                if (AppStatus.licenceType.equals("trial")) {
                    errorMessage = getString(R.string.licence_dialog_failed_trial);
                } else {
                    errorMessage = getString(R.string.licence_dialog_failed_post_trial);
                }
            }

            // errorMessage stays null when licensed and is only read on failure.
            return hasLicence;
        }

        @Override
        public final void onPostExecute(final Boolean hasLicence) {
            // No longer need to cancel
            licenceTask = null;

            // Hide the spinner and show whether we have a licence or not
            showState(false, hasLicence);

            if (hasLicence) {
                // A 1500 ms delay leaves the success message on screen before finishRunnable runs.
                new Handler().postDelayed(finishRunnable, 1500);
            } else {
                licenceCodeField.setError(errorMessage);
                licenceCodeField.requestFocus();
            }
        }

        @Override
        public final void onCancelled() {
            // The task was cancelled hide the progress UI.
            licenceTask = null;
            // Both flags false brings the entry form back.
            showState(false, false);
        }
    }
}
