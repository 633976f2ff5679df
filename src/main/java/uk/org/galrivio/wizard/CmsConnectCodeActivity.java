/*
 * Runs the code-based setup. When the screen starts, it posts the hardware key, platform type and
 * app version to a setup service's /generateCode endpoint and keeps the returned user and device
 * codes. It then shows the user code and polls /getDetails every 10 seconds until the service
 * returns a CMS address and key. These are saved to the default shared preferences, the settings
 * are reloaded, and finishRunnable is posted. The two codes are shared between the tasks; onStop
 * clears them, cancels both tasks and removes the pending polls.
 */
package uk.org.galrivio.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.settings.AppStatus;
import app.settings.AppSettings;
import app.wizard.listeners.CmsConnectCodeAnimationListener;
import app.wizard.listeners.CmsConnectCodeDelayedClickListener;
import app.wizard.listeners.CmsConnectCodeFinishTask;
import app.wizard.listeners.CmsConnectCodeVisibilityListener;

import app.wizard.listeners.WizardStepTask;
import com.google.common.base.Strings;
import com.signage.jaesggaklo.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import uk.org.galrivio.player.Xibo;

public class CmsConnectCodeActivity extends Activity {
    // Background tasks
    public GenerateCodeTask generateTask = null;
    /**
     * Only one poll is in flight at a time: pollRunnable starts a new task only when none exists,
     * or when the last one was cancelled or has finished.
     */
    public PollDetailsTask pollTask = null;

    /**
     * Set by GenerateCodeTask and sent by PollDetailsTask; set to null in onStop and again once
     * the CMS details have been received.
     */
    public String deviceCode;
    public String userCode;

    // UI references.
    public View progressView;
    public TextView titleText;
    public TextView codeText;

    public static final int STATE_IDLE = 0;

    public final CmsConnectCodeFinishTask finishRunnable = new CmsConnectCodeFinishTask(this);

    /** The code-based setup service, unless the "codeSetupAddress" setting names another. */
    public static final String DEFAULT_SETUP_ADDRESS = "https://auth.player-codes.example";

    /**
     * A missing or empty "codeSetupAddress" falls back to the default, and trailing slashes are
     * removed so that the endpoint paths join with a single slash; for example, a stored value
     * ending in "//" loses both slashes before "/getDetails" is appended.
     */
    public final String setupAddress() {
        String address = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("codeSetupAddress", "");
        return Strings.isNullOrEmpty(address) ? DEFAULT_SETUP_ADDRESS : address.replaceAll("/+$", "");
    }

    public final Handler handler = new Handler();
    /**
     * Reschedules itself every 10 seconds whatever the last poll returned, until onStop removes
     * it; a NullPointerException thrown before postDelayed is swallowed, and no further poll is
     * scheduled after it.
     */
    public final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Xibo.setActive(true);

                if (pollTask == null || pollTask.isCancelled() || pollTask.getStatus() == AsyncTask.Status.FINISHED) {
                    pollTask = new PollDetailsTask(getApplicationContext());
                    pollTask.execute((Void) null);
                }

                // Schedule the next run for 10 seconds
                handler.postDelayed(pollRunnable, 10000);
            } catch (NullPointerException ignored) {
            }
        }
    };

    public final WizardStepTask manualSetupRunnable = new WizardStepTask(this, CmsConnectActivity.class);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cms_connect_code);

        progressView = findViewById(R.id.login_progress);
        titleText = findViewById(R.id.wizard_cms_code_title);
        codeText = findViewById(R.id.wizard_cms_code_code);

        CheckBox checkBox = findViewById(R.id.showKeyCheckBox);
        checkBox.setOnCheckedChangeListener(new CmsConnectCodeVisibilityListener(this));

        Button useManualButton = findViewById(R.id.cms_connect_code_use_manual);
        useManualButton.setOnClickListener(new CmsConnectCodeDelayedClickListener(this));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A new code is requested each time the activity starts, because onStop cleared the
        // previous codes and cancelled their tasks.
        generateTask = new GenerateCodeTask(getApplicationContext());
        generateTask.execute((Void) null);
    }

    @Override
    public final void onStop() {
        deviceCode = null;
        userCode = null;

        try {
            if (generateTask != null)
                generateTask.cancel(true);
        } catch (Exception ignored) {
        }

        try {
            if (pollTask != null)
                pollTask.cancel(true);
        } catch (Exception ignored) {
        }

        try {
            if (handler != null)
                handler.removeCallbacks(pollRunnable);
        } catch (Exception ignored) {
        }

        super.onStop();
    }

    public final class PollDetailsTask extends AsyncTask<Void, Void, Boolean> {
        public final Context appContext;
        
        public PollDetailsTask(Context context) {
            this.appContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // With retryOnConnectionFailure(false), OkHttp does not retry a failed connection
            // within the call; the 10-second polling loop makes the next attempt instead.
            OkHttpClient client = AppStatus.newHttpClientBuilder().retryOnConnectionFailure(false).build();

            try {
                // The codes are added to the query string as user_code and device_code exactly as
                // they are stored, without encoding.
                Request request = new Request.Builder().url(setupAddress() + "/getDetails?user_code=" + userCode + "&device_code=" + deviceCode).get().build();
                Response response = client.newCall(request).execute();
                if (response.body() != null) {
                    String jsonData = response.body().string();
                    JSONObject responseJSON = new JSONObject(jsonData);

                    // Only a reply that contains "cmsAddress" counts as success; any other body,
                    // or any exception from the network or the JSON (such as a missing "cmsKey"),
                    // returns false, and the next scheduled poll tries again.
                    if (responseJSON.has("cmsAddress")) {
                        // Save settings.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());

                        // Get the edit for the preferences
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("serverAddress", responseJSON.getString("cmsAddress"));
                        editor.putString("serverKey", responseJSON.getString("cmsKey"));
                        // The display name is not part of the reply; the current AppSettings value
                        // is saved again beside the new address and key.
                        editor.putString("displayName", AppSettings.displayName);
                        editor.apply();

                        // null the deviceCode and userCode
                        deviceCode = null;
                        userCode = null;

                        // Re-load the settings (including comms etc)
                        AppSettings.loadSettings(preferences, appContext, true);

                        return true;
                    }
                }
            } catch (Exception ignored) {
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A failed poll does nothing here, because pollRunnable has already scheduled the next
            // one.
            if (success)
                new Handler().postDelayed(finishRunnable, 100);
        }
    }

    public final class GenerateCodeTask extends AsyncTask<Void, Void, Boolean> {
        public final Context appContext;

        public GenerateCodeTask(Context context) {
            this.appContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            OkHttpClient client = AppStatus.newHttpClientBuilder().retryOnConnectionFailure(false).build();

            try {
                FormBody.Builder formBuilder = new FormBody.Builder()
                        .add("hardwareId", AppSettings.hardwareKey)
                        .add("type", "android")
                        .add("version", "" + AppStatus.getVersionName(appContext.getApplicationContext()));

                FormBody body = formBuilder.build();
                Request request = new Request.Builder().url(setupAddress() + "/generateCode").post(body).build();
                Response response = client.newCall(request).execute();

                if (response.body() != null) {
                    String jsonData = response.body().string();
                    JSONObject responseJSON = new JSONObject(jsonData);

                    // A reply that carries a "message" key is treated as a failure, even if it
                    // also contains codes.
                    if (responseJSON.has("message"))
                        return false;

                    userCode = responseJSON.getString("user_code");
                    deviceCode = responseJSON.getString("device_code");

                    return true;
                }
            } catch (Exception ignored) {
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Hide the status view
            progressView.setVisibility(View.GONE);
            // The spinner is hidden at once and then faded to alpha 0, with the listener applying
            // GONE when the animation ends.
            progressView.animate().setDuration(shortAnimTime).alpha(0).setListener(new CmsConnectCodeAnimationListener(CmsConnectCodeActivity.this, View.GONE));

            if (success) {
                // Show the code and start polling for the CMS details
                titleText.setText(getString(R.string.wizard_code_main_heading));
                codeText.setText(userCode);

                // The first poll runs 100 ms after the code is shown; pollRunnable then
                // reschedules itself.
                handler.postDelayed(pollRunnable, 100);
            } else {
                // On failure no poll is scheduled, so the screen keeps the failure heading until
                // the activity is started again or the user switches to manual setup.
                titleText.setText(getString(R.string.wizard_code_failure));
            }
        }
    }
}
