package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import app.settings.AppStatus;
import app.settings.TaskDispatcher;
import app.settings.LicenceChecker;
import app.settings.AppSettings;
import app.settings.StatusUpdateTask;
import logging.Blacklist;
import app.diagnostics.ErrorStatus;
import timber.log.Timber;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService: onHandleIntent runs on a worker thread, one intent at a time.
 */
public class LicenceService extends IntentService {
    public LicenceService() {
        super("LicenceService");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // Load settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppSettings.loadSettings(prefs, getApplicationContext(), false);

        // Do we have a licence already?
        boolean hasLicence = AppStatus.isLicensed(getApplicationContext());

        // Skip the check if the email address is blank or the stored licence status says not to request
        if (Strings.isNullOrEmpty(AppSettings.emailAddress) || AppStatus.getLicenceStatus(getApplicationContext()) == 3) {
            Timber.tag("XFA:LicenceService").i("Email address is empty, or we've been asked not to request");

            // Try and remove any storedLicence
            if (hasLicence) {
                Timber.tag("XFA:LicenceService").i("Revoke existing licence without checking");
                AppStatus.storeLicence(getApplicationContext(), false, false);
            }

            Blacklist.add(new ErrorStatus(1000, "This display does not have a licence"));
            return;
        }

        // Fast path: keep the stored licence without a network call. This needs a held licence, a
        // position inside the lease window, less than 15 days since the licence date, and at least
        // one earlier check.
        if (hasLicence && !AppStatus.isOutsideLeaseWindow(getApplicationContext())) {
            // The lease runs for 15 days from the stored licence date
            Context applicationContext = getApplicationContext();
            boolean leaseExpired;
            synchronized (AppStatus.class) {
                Date now = new Date();
                Calendar leaseEnd = Calendar.getInstance();
                leaseEnd.setTime(AppStatus.getLicenceDate(applicationContext));
                leaseEnd.add(Calendar.DAY_OF_MONTH, 15);
                // Equal times count as expired. A licence stored on day 0 at 10:00 expires at
                // exactly day 15, 10:00.
                leaseExpired = !leaseEnd.getTime().after(now);
            }
            if (!leaseExpired) {
                // Within the lease and already checked once, keep the stored licence
                Boolean checked;
                synchronized (AppStatus.class) {
                    checked = AppStatus.licenceChecked;
                }
                if (checked) {
                    Blacklist.refresh();
                    return;
                }
            }
        }

        // Read the stored licence state, which stands if the remote check fails inside the lease window
        hasLicence = AppStatus.isLicensed(getApplicationContext());

        Timber.tag("XFA:LicenceService").i("Calling licence service with licence code %s, currently %s", AppSettings.emailAddress, (hasLicence) ? "licenced" : "not licenced");

        // If this throws inside the lease window, hasLicence keeps the stored state read above.
        try {
            // Verify the Licence against the CMS
            hasLicence = LicenceChecker.checkRemoteLicence(getApplicationContext());
        } catch (Exception e) {
            Timber.tag("XFA:LicenceService").i("Remote Licence failed, e = %s", e.getMessage());

            // Outside the lease window a failed remote check revokes the licence
            if (AppStatus.isOutsideLeaseWindow(getApplicationContext())) {
                Timber.tag("XFA:LicenceService").i("We are outside the lease window so setting has licence to false");
                hasLicence = false;
            }
        }

        Timber.tag("XFA:LicenceService").i("%s after remote check", (hasLicence) ? "licenced" : "not licenced");

        // Without a licence so far, fall back to the local licence check
        if (!hasLicence) {
            Timber.tag("XFA:LicenceService").i("Trying a local check");
            try {
                // Perform the local licence check
                hasLicence = LicenceChecker.checkLocalLicence(getApplicationContext());
            } catch (Exception e) {
                Timber.tag("XFA:LicenceService").i("Local Licence failed, e = %s", e.getMessage());

                // no worries, just leave the hasLicence as it is
            }
            Timber.tag("XFA:LicenceService").i("%s after local check", (hasLicence) ? "licenced" : "not licenced");
        }

        // Record we've done at least one check.
        AppStatus.licenceChecked = true;

        // Store the result of this check
        Context applicationContext = getApplicationContext();
        synchronized (AppStatus.class) {
            AppStatus.storeLicence(applicationContext, hasLicence, true);
        }

        // Without a licence, blacklist here
        if (!AppStatus.isLicensed(getApplicationContext())) {
            Blacklist.add(new ErrorStatus(1000, "This display does not have a licence"));
        } else {
            Blacklist.refresh();
        }

        // Report the result of this check
        try {
            JSONObject data = new JSONObject();

            // The reported result uses the local check outcome.
            if (hasLicence) {
                data.put("licenceResult", "Licensed fully");
            } else {
                if (AppStatus.licenceType.equals("trial")) {
                    data.put("licenceResult", "Trial");
                    data.put("trialDaysRemaining", AppStatus.getTrialDaysRemaining(getApplicationContext()));
                } else {
                    data.put("licenceResult", "Not licenced");
                }
            }

            TaskDispatcher.submit(new StatusUpdateTask(getApplicationContext(), data));
        } catch (JSONException e) {
            Timber.tag("XFA:LicenceService").e("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
        }
    }
}
