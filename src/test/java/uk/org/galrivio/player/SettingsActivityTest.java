/*
 * Opens SettingsActivity through Robolectric and checks that its preference fragment, hosted in
 * android.R.id.content, contains displayName. It also checks that a value written to default
 * preferences while the screen is open appears in AppSettings once the activity is paused and
 * stopped. Storage state is set before the activity is built, so it is in place when the activity
 * is created.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import app.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void theSettingsScreenOpensAndAChangedSettingIsReloadedOnLeaving() {
        // The host registers no storage volume: the app's external files folder stands mounted
        for (File location : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(location, "mounted");
        }
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment.findPreference("displayName"));

        // Written straight to preferences, as the fragment would save it; the test itself never
        // calls loadSettings.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("displayName", "Lobby screen").commit();
        // The assertion below depends on pausing and stopping the activity to bring the new value
        // into the static AppSettings field.
        controller.pause().stop();

        assertEquals("Lobby screen", AppSettings.displayName);
    }
}
