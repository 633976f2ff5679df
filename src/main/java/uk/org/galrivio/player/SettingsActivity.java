package uk.org.galrivio.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.layout.SettingsFragment;

import app.settings.AppSettings;

/**
 * The Xibo player settings activity
 */
public class SettingsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tracks whether a key other than the storage location changed during this visit.
     */
    public boolean settingsChanged = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Using the old preference fragment approach.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        // Display the fragment as the main content.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        // Put the xibo object into "active" mode
        Xibo.setActive(true);
    }

    @Override
    public final void onPause() {
        Xibo.setActive(false);
        super.onPause();
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // A storage location change reloads at once. Other keys wait until onStop, so a batch of
        // edits causes one reload.
        if (key.equals("externalStorageLocation")) {
            AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext(), true);
        } else {
            settingsChanged = true;
        }
    }

    @Override
    public final void onStart() {
        // Starts each visit clean, so only changes made during this visit count.
        settingsChanged = false;
        super.onStart();
    }

    @Override
    public final void onStop() {
        // When user exists the settings page reload accepted settings
        // only if the user actually changed them
        if (settingsChanged) {
            AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext(), true);
            settingsChanged = false;
        }
        super.onStop();
    }
}
