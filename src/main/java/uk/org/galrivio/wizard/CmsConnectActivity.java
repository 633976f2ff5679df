/*
 * Collects a CMS address, server key and display name in a form, then on a background ConnectTask
 * checks that the CMS answers at its XMDS endpoint, saves the three values to the default shared
 * preferences, reloads the settings and registers the display. onCreate connects the fields and
 * buttons to listener objects and asks for storage, location and, on Android R and later, overlay
 * permission. onStart refills the form from AppSettings, and onStop cancels any running task. The
 * connectTask field lets only one attempt run at a time: attemptConnect returns early while it is
 * set, and onPostExecute or onCancelled clears it. After a successful connection the activity
 * waits 1.5 seconds and then moves to the player step or the licence check step, chosen by
 * AppSettings.licenceProvidedByCms.
 */
package uk.org.galrivio.wizard;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.layout.StatusReport;
import app.settings.AppStatus;
import app.settings.RegisterTask;
import app.settings.AppSettings;
import app.wizard.listeners.CmsConnectClickListener;
import app.wizard.listeners.CmsConnectDelayedClickListener;
import app.wizard.listeners.CmsConnectEditorActionListener;
import app.wizard.listeners.CmsConnectUseCodeClickListener;
import app.wizard.listeners.PasswordVisibilityListener;
import app.zalsanex.XmdsBase;

import app.wizard.listeners.WizardStepTask;
import app.wizard.listeners.CmsConnectFinishTask;
import com.google.common.base.Strings;
import com.signage.jaesggaklo.R;

import timber.log.Timber;


import uk.org.galrivio.player.Xibo;

public class CmsConnectActivity extends Activity {

    // UI references.
    public EditText urlField;
    public EditText serverKeyField;
    public EditText displayNameField;

    public TextView errorText;

    public View progressView;
    public View formView;
    public View successView;
    /**
     * Null when no connection attempt is running; attemptConnect refuses to start a second attempt
     * while it is set, and the task clears it when it completes or is cancelled.
     */
    public ConnectTask connectTask = null;

    public static final int STATE_IDLE = 0;
    
    /**
     * Steps of the wizard, built once per activity; ConnectTask.onPostExecute posts playerRunnable
     * or setupRunnable, and codeSetupRunnable goes to the code-based setup screen.
     */
    public final WizardStepTask codeSetupRunnable = new WizardStepTask(this, CmsConnectCodeActivity.class);
    public final CmsConnectFinishTask playerRunnable = new CmsConnectFinishTask(this);
    public final WizardStepTask setupRunnable = new WizardStepTask(this, LicenceCheckActivity.class);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cms_connect);

        Xibo.setActive(true);

        errorText = findViewById(R.id.wizard_cms_connect_error);

        // Set up the login form.
        urlField = findViewById(R.id.wizard_cms_url);
        serverKeyField = findViewById(R.id.wizard_server_key);
        displayNameField = findViewById(R.id.wizard_cms_displayName);

        serverKeyField.setOnEditorActionListener(new CmsConnectEditorActionListener(CmsConnectActivity.this));

        CheckBox checkBox = findViewById(R.id.showKeyCheckBox);
        checkBox.setOnCheckedChangeListener(new PasswordVisibilityListener(this));

        Button connectButton = findViewById(R.id.wizard_cms_connect_button);

        connectButton.setOnClickListener(new CmsConnectClickListener(CmsConnectActivity.this));

        Button skipButton = findViewById(R.id.wizard_cms_skip_button);
        skipButton.setOnClickListener(new CmsConnectDelayedClickListener(CmsConnectActivity.this));

        Button codeButton = findViewById(R.id.cms_connect_use_code);
        codeButton.setOnClickListener(new CmsConnectUseCodeClickListener(CmsConnectActivity.this));

        formView = findViewById(R.id.cms_connect_form);
        successView = findViewById(R.id.wizard_cms_success_message);
        progressView = findViewById(R.id.login_progress);

        // If any one of the three permissions is missing, all three are requested together with
        // request code 1, including those already granted.
        int permissionCheckRead = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCheckWrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckLocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheckRead == PackageManager.PERMISSION_GRANTED &&
                permissionCheckWrite == PackageManager.PERMISSION_GRANTED &&
                permissionCheckLocation == PackageManager.PERMISSION_GRANTED) {
            Timber.tag("CmsConnectActivity").i("All protected permissions are granted.");
        } else {
            // If access to external storage was not granted, ask for it.
            String[] permissionsToRequest = new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            requestPermissions(permissionsToRequest, 1);
        }

        // On Android R and later, the system overlay settings screen is opened when the app may
        // not draw over other apps; the wizard stays behind it and does not wait for the user's
        // choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                startActivity(intent);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Populate from settings.
        urlField.setText(AppSettings.serverAddress);
        serverKeyField.setText(AppSettings.serverKey);
        displayNameField.setText(AppSettings.displayName);

        // Default the cursor position to the end of the text for the server address
        Editable urlText = urlField.getText();
        // Puts the cursor after the existing text, so typing adds to the stored value rather than
        // starting before it.
        Selection.setSelection(urlText, urlText.length());

        // Default the cursor position to the end of the text for the server key
        Editable keyText = serverKeyField.getText();
        Selection.setSelection(keyText, keyText.length());

        // Default the cursor position to the end of the text for the display name
        Editable displayNameText = displayNameField.getText();
        Selection.setSelection(displayNameText, displayNameText.length());
    }

    @Override
    public final void onStop() {
        try {
            // cancel(true) means onCancelled runs instead of onPostExecute, which clears
            // connectTask and restores the form; any exception thrown while cancelling is ignored
            // so super.onStop still runs.
            if (connectTask != null)
                connectTask.cancel(true);
        }
        catch (Exception e) {
            // Intentionally empty
        }

        super.onStop();
    }

    /**
     * Attempts to connect to the CMS with the details in the form.
     * If there are form errors (missing fields), the errors are presented
     * and no connection attempt is made.
     */
    public final void attemptConnect() {
        // An attempt is already running; a second one would replace connectTask and its result
        // would update the same views.
        if (connectTask != null) {
            return;
        }
        // Reset error
        urlField.setError(null);
        serverKeyField.setError(null);
        displayNameField.setError(null);
        errorText.setText("");

        // Store values at the time of the login attempt.
        String address = urlField.getText().toString();
        String key = serverKeyField.getText().toString();
        String displayName = displayNameField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The key, address and display name are checked in that order, and each failure overwrites
        // focusView, so the last failing field gets focus; for example, with an empty key and an
        // empty display name, both fields show errors and the display name field is focused.
        if (Strings.isNullOrEmpty(key)) {
            serverKeyField.setError(getString(R.string.wizard_error_field_required));
            focusView = serverKeyField;
            cancel = true;
        }

        // Check an address has been entered.
        if (Strings.isNullOrEmpty(address)) {
            this.urlField.setError(getString(R.string.wizard_error_field_required));
            focusView = urlField;
            cancel = true;
        }

        // Check a display name has been entered.
        if (Strings.isNullOrEmpty(displayName)) {
            this.displayNameField.setError(getString(R.string.wizard_error_field_required));
            focusView = displayNameField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the connection attempt.
            showProgress(true, false);
            // A new task is made for each attempt because an AsyncTask instance can be executed
            // only once.
            connectTask = new ConnectTask(address, key, displayName);
            connectTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public final void showProgress(final boolean show, final boolean success) {
        // Set opposite states depending on success/failure
        final int successVisibility = success ? View.VISIBLE : View.GONE;
        // The form is shown only when neither progress nor success is shown: showProgress(false,
        // false) after a failure brings the form back, while showProgress(false, true) keeps it
        // hidden and shows the success message.
        final int formVisibility = show ? View.GONE : (success ? View.GONE : View.VISIBLE);
        final int progressVisibility = show ? View.VISIBLE : View.GONE;
        final int shortAnim = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set in onAnimationEnd, so the form keeps its place in the layout until the
        // fade to the new alpha has finished.
        this.formView.animate().setDuration(shortAnim).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(formVisibility);
            }
        });

        this.successView.animate().setDuration(shortAnim).alpha(success ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                successView.setVisibility(successVisibility);
            }
        });

        // The spinner is made visible before its fade starts, so a fade-in can be seen; when
        // hiding, onAnimationEnd sets it to GONE again.
        this.progressView.setVisibility(progressVisibility);
        this.progressView.animate().setDuration(shortAnim).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(progressVisibility);
            }
        });
    }

    /**
     * Asynchronous task which checks the CMS address and registers the display.
     */
    public final class ConnectTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The form values are copied when the attempt starts, so edits made while the task runs do
         * not change what is sent or saved.
         */
        public final String serverAddress;
        public final String serverKey;
        public final String displayName;

        /**
         * After a successful run, errorMessage holds the registration status text, which
         * onPostExecute shows as the success message; on failure it holds the error set on the
         * address field, and errorDetail holds recent log lines for errorText.
         */
        public String errorMessage;
        public String errorDetail;

        public ConnectTask(String serverAddress, String serverKey, String displayName) {
            this.serverAddress = serverAddress;
            this.serverKey = serverKey;
            this.displayName = displayName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The log level is set to "audit" for the attempt and restored on both return paths;
            // on failure, the three most recent log entries are read into errorDetail before the
            // level is restored.
            String backTo = AppSettings.logLevel;
            AppSettings.logLevel = "audit";

            // Attempt to get the XMDS version.
            int xmdsResult = XmdsBase.fetchXmdsVersion(getApplicationContext(), (this.serverAddress + "/xmds.php?what"), false);
            Xibo.xmdsAvailable = xmdsResult != 0;

            if (!Xibo.isXmdsAvailable()) {
                AppSettings.logLevel = backTo;
                errorMessage = getString(R.string.wizard_error_incorrect_url);
                errorDetail = StatusReport.getRecentLogs(getApplicationContext(), 3);

                return false;
            }

            // The values are written before loadSettings so that the reload reads the new address,
            // key and name; apply updates the in-memory preferences at once, even though the write
            // to disk is done later.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Get the edit for the preferences
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("serverAddress", this.serverAddress);
            editor.putString("serverKey", this.serverKey);
            editor.putString("displayName", this.displayName);
            editor.apply();

            // Re-load the settings (including comms etc)
            AppSettings.loadSettings(preferences, getApplicationContext(), true);

            // Report display
            RegisterTask registerTask = new RegisterTask(getApplicationContext());
            // Registration runs here, on the task's background thread; its outcome is read
            // afterwards from AppStatus.registerStatus and AppStatus.registered.
            registerTask.register();

            // Did it work?
            errorMessage = AppStatus.registerStatus;
            AppSettings.logLevel = backTo;

            Boolean result;
            // The registered flag is read while holding the lock on AppStatus.class.
            synchronized (AppStatus.class) {
                result = AppStatus.registered;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that the user can start a new attempt as soon as this result has
            // been shown.
            connectTask = null;

            if (success) {
                TextView successLabel = ((TextView) successView);
                successLabel.setText(errorMessage);
                errorText.setVisibility(View.INVISIBLE);
            } else {
                errorText.setText(errorDetail);
                errorText.setVisibility(View.VISIBLE);
            }

            showProgress(false, success);

            // The 1.5-second delay keeps the success message on screen before the next wizard step
            // opens.
            if (success) {
                if (AppSettings.licenceProvidedByCms) {
                    new Handler().postDelayed(playerRunnable, 1500);
                } else {
                    new Handler().postDelayed(setupRunnable, 1500);
                }
            } else {
                // On failure the error appears on the address field, even when the connection
                // check passed and only the registration failed.
                urlField.setError(errorMessage);
                urlField.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when onStop cancels the task; it clears the guard and
            // shows the form again with no success message.
            connectTask = null;
            showProgress(false, false);
        }
    }
}
