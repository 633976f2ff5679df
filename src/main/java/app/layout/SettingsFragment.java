/*
 * Builds the settings screen from one of two preference XML files chosen by AppStatus.getVersion,
 * then passes each entry whose boolean resource flag is false to PreferenceHider and wires click
 * or change listeners on those kept. It also fills the storage-location list from StorageUtils,
 * copies a picked image into the FileManager cache as the splash replacement, and answers EventBus
 * requests. Check buttons post request events; the async handlers here do the work and post result
 * events, which the main-thread handlers show as preference summaries. Subscriptions exist only
 * between onStart and onStop, so events posted outside that window reach none of these handlers.
 */
package app.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.signage.jaesggaklo.R;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.IOException;

import app.apk.LogPurger;
import app.apk.LogWriter;
import app.apk.StatPurger;
import app.drawable.RootCaInstaller;
import timber.log.Timber;
import app.schedule.SuCheckResultEvent;
import app.schedule.RootCaCheckResultEvent;
import app.schedule.ClearStatsAndLogsEvent;
import app.schedule.RootCaCheckRequestEvent;
import app.schedule.StorageLocationChanged;
import app.schedule.SuCheckRequestEvent;
import app.settings.AppStatus;
import app.settings.CachedFile;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;
import app.storage.StorageOption;
import de.greenrobot.event.EventBus;

public final class SettingsFragment extends PreferenceFragment {
    /**
     * Request code for the image chooser; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int RESULT_LOAD_IMAGE = 1;

    /**
     * Looks up the MediaStore DATA column for a content URI to get a file path and returns null
     * when the query yields no cursor; a cursor with no rows makes getString throw, which the
     * caller in onActivityResult catches and then returns without changes.
     */
    @SuppressWarnings("deprecation")
    public final String getPathFromUri(Uri uri) {
        String path = null;
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        Cursor cursor;

        cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(columnIndex);
        }

        return path;
    }

    /**
     * Handles the image chooser result in two stages: resolve a file path, then copy that file
     * into the FileManager cache and record its name in the splashScreenReplacement preference.
     * Failures in the first stage return silently; failures in the second are reported through
     * TaskDispatcher.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == RESULT_LOAD_IMAGE) {
            String fileName;
            try {
                SharedPreferences.Editor editor;
                // A cancelled or failed pick clears the replacement by storing an empty name;
                // commit() writes synchronously before returning.
                if (resultCode != Activity.RESULT_OK) {
                    editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putString("splashScreenReplacement", "");
                    editor.commit();
                    return;
                }

                // Starts from the URI's own path and prefers the MediaStore path when one is
                // found; a null intent makes this throw, and the catch below ends quietly.
                Uri selectedImage = data.getData();
                fileName = selectedImage.getPath();
                String filePath = getPathFromUri(selectedImage);

                if (filePath != null) {
                    fileName = filePath;
                }
            } catch (Exception ignored) {
                return;
            }

            try {
                Context context = getActivity().getApplicationContext();
                FileManager fm = FileManager.getInstance(context);
                // Only the last path segment is kept as the cache name, e.g.
                // "/sdcard/Pictures/logo.png" becomes "logo.png", while file still points at the
                // source.
                File file = new File(fileName);
                fileName = file.getName();
                File splashFile;

                // A previous replacement, if any, has its cached file and FileManager entry
                // removed before the new one is copied in.
                if (!AppSettings.splashScreenReplacement.equals("")) {
                    splashFile = FileManager.fileFor(context, AppSettings.splashScreenReplacement);
                    splashFile.delete();
                    fm.removeEntry(splashFile.getName());
                }

                splashFile = FileManager.fileFor(context, fileName);
                Files.copy(file, splashFile);
                // The MD5 checksum is recorded and the manager saved so the cached copy is tracked
                // under the same name.
                fm.putChecksum(fileName, CachedFile.md5Of(splashFile));
                fm.save(context);

                // The preference is written only after copy, checksum and save all succeed.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("splashScreenReplacement", fileName);
                editor.commit();
            } catch (Exception ex) {
                // Reporting is wrapped separately so a failure while logging, such as a detached
                // activity returning null, is swallowed too.
                try {
                    TaskDispatcher.report(new LogWriter(getActivity().getApplicationContext(),
                            "XFA:SettingsFragment",
                            "Unable to save splash screen file"
                    ), true);
                } catch (Exception ignored) {
                    // Reporting failed; nothing more can be done.
                }
            }
        }
    }

    /**
     * Loads the version-specific preference XML and prunes it: for each optional entry a boolean
     * resource decides whether its key goes to PreferenceHider with the current category, or stays
     * and gets a listener or default value.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceCategory prefs;

        final Resources resources = getResources();

        // Versions above 3 load preferences_v4 and skip the licence and CMS categories handled in
        // the else branch.
        if (AppStatus.getVersion(getActivity().getApplicationContext(), true) > 3) {
            addPreferencesFromResource(R.xml.preferences_v4);
        } else {
            addPreferencesFromResource(R.xml.preferences);
            // prefs tracks the category whose keys are handled next; each hide call receives it.
            prefs = (PreferenceCategory) getPreferenceScreen().findPreference("pref_cat_lic");
            if (!resources.getBoolean(R.bool.prefs_email_address_enabled)) {
                b3.PreferenceHider.hide(this, "emailAddress", prefs);
            } else {
                EditTextPreference emailAddressPref =
                        (EditTextPreference) getPreferenceManager().findPreference("emailAddress");
                emailAddressPref.setOnPreferenceChangeListener(new LicenceChangeListener(this));
            }
            if (!resources.getBoolean(R.bool.prefs_password_enabled)) {
                b3.PreferenceHider.hide(this, "settingsPassword", prefs);
            }

            prefs = (PreferenceCategory) getPreferenceScreen().findPreference("pref_cat_cms");
            if (!resources.getBoolean(R.bool.prefs_display_name_enabled)) {
                b3.PreferenceHider.hide(this, "displayName", prefs);
            } else {
                EditTextPreference pref = (EditTextPreference) getPreferenceScreen().findPreference("displayName");
                // An empty display name defaults to the device model from Build.MODEL.
                if (Strings.isNullOrEmpty(pref.getText())) {
                    pref.setText(Build.MODEL);
                }
            }
            if (!resources.getBoolean(R.bool.prefs_collection_interval_enabled)) {
                b3.PreferenceHider.hide(this, "collectInterval", prefs);
            } else {
                ListPreference intervalPref = (ListPreference) getPreferenceManager().findPreference("collectInterval");
                intervalPref.setOnPreferenceChangeListener(new AlarmIntervalListener(this));
            }
            if (!resources.getBoolean(R.bool.prefs_cms_address_enabled)) {
                b3.PreferenceHider.hide(this, "serverAddress", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_cms_key_enabled)) {
                b3.PreferenceHider.hide(this, "serverKey", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_cms_hardware_key_enabled)) {
                b3.PreferenceHider.hide(this, "hardwareKey", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_stats_enabled_enabled)) {
                b3.PreferenceHider.hide(this, "statsEnabled", prefs);
            }
        }

        // From here prefs is the storage category; the splash and version-dependent entries below
        // are also passed this category.
        prefs = (PreferenceCategory) getPreferenceScreen().findPreference("pref_cat_store");
        if (!resources.getBoolean(R.bool.prefs_external_storage_location_enabled)) {
            b3.PreferenceHider.hide(this, "externalStorageLocation", prefs);
        } else {
            final Context context = getActivity().getApplicationContext();

            // Rebuild the list of storage points: internal storage first, then external locations.
            synchronized (StorageUtils.class) {
                // The shared list is cleared and rebuilt under the StorageUtils class lock so the
                // later refresh appends to this same pass; internal storage goes in as entry 0.
                StorageUtils.storagePoints.clear();
                File filesDir = context.getFilesDir();
                StorageOption internal = new StorageOption();
                // Free percentage is free over total space, rounded: 3 GB free of 12 GB gives
                // round(25.0) = 25, so the label reads "Internal Storage: 25% free."
                internal.label = "Internal Storage: "
                        + Math.round((double) filesDir.getFreeSpace() / filesDir.getTotalSpace() * 100.0) + "% free.";
                internal.path = filesDir.getAbsolutePath();
                StorageUtils.storagePoints.add(internal);
                // getExternalFilesDirs may hold null for an unavailable volume; each entry must be
                // non-null, mounted, a directory and writable to be listed, otherwise it is
                // reported through TaskDispatcher.
                for (File location : context.getExternalFilesDirs(null)) {
                    if (location != null && Environment.getStorageState(location).equals("mounted")
                            && location.isDirectory() && location.canWrite()) {
                        StorageOption option = new StorageOption();
                        // The label strips the app-specific suffix, so
                        // "/storage/sdcard1/Android/data/<package>/files" shows as
                        // "/storage/sdcard1"; the full path stays as the value.
                        option.label = "External Storage " + location.getAbsolutePath()
                                .replace("/Android/data/" + AppStatus.getPackageName(context) + "/files", "") + ": "
                                + Math.round((double) location.getFreeSpace() / location.getTotalSpace() * 100.0)
                                + "% free.";
                        option.path = location.getAbsolutePath();
                        StorageUtils.storagePoints.add(option);
                    } else {
                        TaskDispatcher.report(new LogWriter(context, 2, "XFA:StorageOptions",
                                "Ignoring un-writable point: "
                                        + (location == null ? "Null location from getExternalFilesDirs()"
                                        : location.getAbsolutePath())), true);
                    }
                }
                // Vold mounts from /proc/mounts are appended last, skipping any that an entry
                // added above already covers.
                StorageUtils.refreshStoragePoints(context);
            }

            ListPreference storagePref =
                    (ListPreference) getPreferenceScreen().findPreference("externalStorageLocation");
            // Entries and values are parallel arrays built from the same list, so label i and path
            // i describe the same point; the chosen path is what the ListPreference stores.
            CharSequence[] mStoreNames = new String[StorageUtils.storagePoints.size()];
            for (int i = 0; i < StorageUtils.storagePoints.size(); i++) {
                mStoreNames[i] = StorageUtils.storagePoints.get(i).label;
            }
            storagePref.setEntries(mStoreNames);

            CharSequence[] mStoreValues = new String[StorageUtils.storagePoints.size()];
            for (int i = 0; i < StorageUtils.storagePoints.size(); i++) {
                mStoreValues[i] = StorageUtils.storagePoints.get(i).path;
            }
            storagePref.setEntryValues(mStoreValues);
        }
        if (!resources.getBoolean(R.bool.prefs_replace_splash_enabled)) {
            b3.PreferenceHider.hide(this, "splashScreenReplacement", prefs);
        } else {
            Preference button = getPreferenceManager().findPreference("splashScreenReplacement");
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {

                    Intent i = new Intent();
                    i.setType("image/*");
                    i.setAction(Intent.ACTION_GET_CONTENT);

                    // The result arrives in onActivityResult under RESULT_LOAD_IMAGE; returning
                    // true marks the click as handled.
                    startActivityForResult(Intent.createChooser(i, "Select Image"), RESULT_LOAD_IMAGE);

                    return true;
                }

            });
        }

        // For version 4 or later only the hardware key is checked again here; earlier versions
        // check the display, action bar and update-window entries instead.
        if (AppStatus.getVersion(getActivity().getApplicationContext(), true) >= 4) {
            if (!resources.getBoolean(R.bool.prefs_cms_hardware_key_enabled)) {
                b3.PreferenceHider.hide(this, "hardwareKey", prefs);
            }

        } else {

            if (!resources.getBoolean(R.bool.prefs_orientation_enabled)) {
                b3.PreferenceHider.hide(this, "orientation", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_start_on_boot_enabled)) {
                b3.PreferenceHider.hide(this, "startOnBoot", prefs);
            }

            if (!resources.getBoolean(R.bool.prefs_action_bar_mode_enabled)) {
                b3.PreferenceHider.hide(this, "actionBarMode", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_action_bar_duration_enabled)) {
                b3.PreferenceHider.hide(this, "actionBarDisplayDuration", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_prefs_screen_dimensions_enabled)) {
                b3.PreferenceHider.hide(this, "screenDimensions", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_expire_modified_layouts_enabled)) {
                b3.PreferenceHider.hide(this, "expireModifiedLayouts", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_update_start_time_enabled)) {
                b3.PreferenceHider.hide(this, "updateStartWindow", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_update_end_time_enabled)) {
                b3.PreferenceHider.hide(this, "updateEndWindow", prefs);
            }
        }

        // Debug entries: the su and root CA buttons post request events whose answers come back as
        // summaries.
        prefs = (PreferenceCategory) getPreferenceScreen().findPreference("pref_cat_debug");
        if (!resources.getBoolean(R.bool.prefs_check_su_enabled)) {
            b3.PreferenceHider.hide(this, "checkSu", prefs);
        } else {
            // The listener posts a SuCheckRequestEvent, which onEventAsync answers off the main
            // thread.
            Preference button = findPreference("checkSu");
            button.setOnPreferenceClickListener(new SuCheckClickListener());
        }
        if (!resources.getBoolean(R.bool.prefs_check_lerootca_enabled)) {
            b3.PreferenceHider.hide(this, "checkLeRootCa", prefs);
        } else {
            Preference button = findPreference("checkLeRootCa");
            // The summary of this entry is set by onEventMainThread(RootCaCheckResultEvent).
            button.setOnPreferenceClickListener(new RootCaCheckClickListener());
        }

        if (!resources.getBoolean(R.bool.prefs_install_with_adb_enabled)) {
            b3.PreferenceHider.hide(this, "installWithAdb", prefs);
        }
        if (!resources.getBoolean(R.bool.prefs_check_datetime_on_start_enabled)) {
            b3.PreferenceHider.hide(this, "checkDateTimeOnStart", prefs);
        }
        if (!resources.getBoolean(R.bool.prefs_restart_wifi_on_connection_failure_enabled)) {
            b3.PreferenceHider.hide(this, "restartWifiOnConnectionFailure", prefs);
        }

        // Only version 3 runs these further checks; the test is exact equality, so other versions
        // leave these entries as loaded from their XML.
        if (AppStatus.getVersion(getActivity().getApplicationContext(), true) == 3) {
            if (!resources.getBoolean(R.bool.prefs_auto_restart_enabled)) {
                b3.PreferenceHider.hide(this, "autoRestart", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_start_on_boot_delay_enabled)) {
                b3.PreferenceHider.hide(this, "startOnBootDelay", prefs);
            }

            if (!resources.getBoolean(R.bool.prefs_debug_blacklist_video_enabled)) {
                b3.PreferenceHider.hide(this, "blacklistVideo", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_store_html_on_internal_storage_enabled)) {
                b3.PreferenceHider.hide(this, "storeHtmlOnInternal", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_max_log_age_enabled)) {
                b3.PreferenceHider.hide(this, "maxLogAge", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_screenshot_intent_enabled)) {
                b3.PreferenceHider.hide(this, "screenShotIntent", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_webview_plugin_state_enabled)) {
                b3.PreferenceHider.hide(this, "webViewPluginState", prefs);
            }
            if (!resources.getBoolean(R.bool.prefs_hardware_accelerate_webview_state_enabled)) {
                b3.PreferenceHider.hide(this, "hardwareAccelerateWebViewMode", prefs);
            }
        }
    }

    /**
     * Answers a su check by posting a SuCheckResultEvent. A system uid reports the shell as available;
     * otherwise Shell.SU.available() picks the available or not-available text.
     */
    public void onEventAsync(SuCheckRequestEvent event) {
        if (getResources().getBoolean(R.bool.is_system_uid)) {
            EventBus.getDefault().post(new SuCheckResultEvent(getString(R.string.pref_sh_available)));
        } else if (Shell.SU.available()) {
            EventBus.getDefault().post(new SuCheckResultEvent(getString(R.string.pref_su_available)));
        } else {
            EventBus.getDefault().post(new SuCheckResultEvent(getString(R.string.pref_su_not_available)));
        }
    }

    /**
     * Starts stat and log purging on TaskDispatcher's executor, giving each purger the dispatcher
     * instance as its lock first; this handler returns without waiting for either task.
     */
    public void onEventBackgroundThread(ClearStatsAndLogsEvent event) {
        StatPurger statPurger = new StatPurger(this.getActivity().getApplicationContext());
        (statPurger.lock = TaskDispatcher.instance).executor.execute(statPurger);
        LogPurger logPurger = new LogPurger(this.getActivity().getApplicationContext());
        (logPurger.lock = TaskDispatcher.instance).executor.execute(logPurger);
    }

    /**
     * Runs on the main thread to update the su button's summary; if the preference is missing,
     * findPreference returns null and the resulting NullPointerException is swallowed, dropping
     * the result.
     */
    public void onEventMainThread(SuCheckResultEvent event) {
        try {
            findPreference("checkSu").setSummary(event.value);
        } catch (NullPointerException ignored) {
            // Ignore it.
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits event delivery to while the fragment
        // is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        // Unregistering first stops delivery before the superclass stop runs.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Same pattern as the su result: shows the root CA outcome, and a missing preference drops it.
     */
    public void onEventMainThread(RootCaCheckResultEvent event) {
        try {
            findPreference("checkLeRootCa").setSummary(event.value);
        } catch (NullPointerException ignored) {
            // Ignore it.
        }
    }

    /**
     * Runs on an EventBus async thread: if canReachTestPage succeeds, reports available; otherwise
     * installs the root CA and reports installed. Any exception is logged and its message becomes
     * the summary text.
     */
    public void onEventAsync(RootCaCheckRequestEvent event) {
        try {
            RootCaInstaller rootCaInstaller = new RootCaInstaller(getActivity().getApplicationContext());

            if (RootCaInstaller.canReachTestPage()) {
                EventBus.getDefault().post(new RootCaCheckResultEvent(getString(R.string.pref_lerootca_available)));
            } else {
                rootCaInstaller.installRootCa();
                EventBus.getDefault().post(new RootCaCheckResultEvent(getString(R.string.pref_lerootca_installed)));
            }
        } catch (Exception e) {
            Timber.tag("XFA:SettingsFragment").e("Error checking LetsEncrypt Root CA from settings: %s", e.getMessage());
            EventBus.getDefault().post(new RootCaCheckResultEvent(e.getMessage()));
        }
    }

    /**
     * Moves the library from the directory in event.key to the one in event.value: each non-hidden
     * file is copied, then deleted from the source, without recursing into subdirectories.
     */
    public void onEventBackgroundThread(StorageLocationChanged event) {
        File dir = new File(event.key);
        File[] files = dir.listFiles(new NonHiddenFileFilter());
        int fails = 0;
        for (File f : files) {
            File dest = new File(event.value, f.getName());
            boolean deleted = false;
            try {
                Files.copy(f, dest);
                deleted = f.delete();
            } catch (IOException ignored) {
                // Ignored.
            }
            // A file counts as a failure when the copy throws or the source delete returns false;
            // a failed copy leaves deleted false.
            if (!deleted) {
                fails++;
            }
        }

        // The count reports every listed file, not only successes: 5 files with one failure logs
        // "Library move moved 5,1 failures."
        TaskDispatcher.report(new LogWriter(getActivity().getApplicationContext(),
                2,
                "setStorageLocation",
                "Library move moved " + files.length + "," + fails + " failures."
        ), true);
    }


}
