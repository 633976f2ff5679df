/*
 * Drives the settings screen through a Robolectric SettingsActivity. Before each test the external
 * files directories are marked mounted and the PreferenceFragment is found in the content
 * container. Tests call preference listeners or onActivityResult directly, or post on the shared
 * event bus. They then check AppSettings, AppStatus, shared preferences, database rows, library
 * files and alarms. Work that finishes after the call returns is waited on with await. Static
 * AppSettings fields that tests change are captured when the instance is built and restored after
 * the activity is torn down.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.signage.jaesggaklo.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import app.apk.DatabaseHelper;
import app.schedule.ClearStatsAndLogsEvent;
import app.settings.AppStatus;
import app.settings.AppSettings;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.player.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsActivity> controller;
    private PreferenceFragment fragment;
    /**
     * JUnit builds a new instance for each test, so these hold the values from before that test
     * and are put back in closeSettings.
     */
    private final String storageDirectory = AppSettings.storageDirectory;
    private final boolean externalStorage = AppSettings.externalStorage;
    private final String splash = AppSettings.splashScreenReplacement;

    @Before
    public void openSettings() {
        // Each external files directory is marked mounted so the settings screen sees storage as
        // available.
        for (File location : context.getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(location, "mounted");
        }
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The fragment is looked up in android.R.id.content, the container the activity puts it
        // in.
        fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void closeSettings() {
        // The fragment leaves the shared bus on stop
        controller.pause().stop().destroy();
        AppSettings.storageDirectory = storageDirectory;
        AppSettings.externalStorage = externalStorage;
        AppSettings.splashScreenReplacement = splash;
    }

    /**
     * Polls up to 500 times, running pending main-looper work and sleeping 20 ms each round, so
     * about 10 s of sleep at most; the final assert fails the test if the condition never came
     * true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the first column of the first row, meant for the COUNT(*) queries used here.
     */
    private int rows(String sql) {
        try (Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void theSuCheckAnswerComesBackAsTheSummaryOfTheCheck() throws Exception {
        // The check runs the host's su (the machines here run as root, so it never asks for a password)
        Preference checkSu = fragment.findPreference("checkSu");
        // The listener is called directly, as a click would; the summary is set later, hence the
        // await.
        checkSu.getOnPreferenceClickListener().onPreferenceClick(checkSu);

        // Not a system app: the answer is whether su runs on this host
        List<String> answers = List.of(context.getString(R.string.pref_su_available), context.getString(R.string.pref_su_not_available));
        // Either answer passes, since whether su runs depends on the machine running the test.
        await(() -> checkSu.getSummary() != null && answers.contains(checkSu.getSummary().toString()));
    }

    @Test
    public void anotherLicenceCodeClearsTheLicenceButTheSameCodeInOtherCaseDoesNot() {
        AppSettings.emailAddress = "screens@example.org";
        // Marks the display licensed first, so the test can see whether a changed code clears it.
        AppStatus.storeLicence(context, true, true);
        Preference code = fragment.findPreference("emailAddress");

        // A code that differs only in letter case is expected to keep the licence.
        code.getOnPreferenceChangeListener().onPreferenceChange(code, "Screens@Example.org");
        assertTrue(AppStatus.isLicensed(context));

        code.getOnPreferenceChangeListener().onPreferenceChange(code, "other@example.org");
        assertFalse(AppStatus.isLicensed(context));
    }

    @Test
    public void clearingStatsAndLogsPurgesBothTables() throws Exception {
        // Rows are inserted straight into both tables so the purge has something to delete.
        DatabaseHelper.getInstance(context).getDatabase().execSQL("INSERT INTO stat (type, fromdt, todt, scheduleid, layoutid) VALUES ('layout', '2026-01-02 10:00:00', '2026-01-02 10:01:00', 3, 21)");
        DatabaseHelper.getInstance(context).getDatabase().execSQL("INSERT INTO log (dt, cat, method, message) VALUES ('2026-01-02 10:00:00', 'error', 'XFA:Test', 'purge me')");

        // The fragment listens on the default bus while it is started, and the purge completes
        // later, so the result is polled.
        EventBus.getDefault().post(new ClearStatsAndLogsEvent());

        // Only the inserted log row is counted, so other log rows written meanwhile do not affect
        // the result.
        await(() -> rows("SELECT COUNT(*) FROM stat") == 0 && rows("SELECT COUNT(*) FROM log WHERE message = 'purge me'") == 0);
    }

    @Test
    public void aPickedSplashImageReplacesTheEarlierOneInTheLibrary() throws Exception {
        // Puts an earlier splash image in the library with a checksum and makes it the current
        // replacement.
        File earlier = FileManager.fileFor(context, "old-splash.png");
        Files.writeString(earlier.toPath(), "old");
        FileManager.getInstance(context).putChecksum("old-splash.png", "x");
        AppSettings.splashScreenReplacement = "old-splash.png";
        File picked = tmp.newFile("lobby.png");
        Files.writeString(picked.toPath(), "new image");

        // Request code 1 with RESULT_OK and a file URI stands for a picked image; the earlier file
        // and its checksum are expected to go, and the pick is expected to be copied into the
        // library under its own name and stored in the preference.
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertFalse(earlier.exists());
        assertFalse(FileManager.getInstance(context).isFileValid(context, "old-splash.png"));
        assertEquals("new image", Files.readString(FileManager.fileFor(context, "lobby.png").toPath()));
        assertTrue(FileManager.getInstance(context).isFileValid(context, "lobby.png"));
        assertEquals("lobby.png", PreferenceManager.getDefaultSharedPreferences(context).getString("splashScreenReplacement", null));
    }

    @Test
    public void aCancelledSplashPickClearsTheReplacement() {
        // commit writes synchronously, so the value is in place before the result arrives.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("splashScreenReplacement", "lobby.png").commit();

        // A cancelled pick carries no intent; the preference is expected to become an empty
        // string, not to be removed.
        fragment.onActivityResult(1, Activity.RESULT_CANCELED, null);

        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("splashScreenReplacement", null));
    }

    @Test
    public void aNewStorageLocationTakesTheVisibleLibraryFilesAlong() throws Exception {
        File oldDir = tmp.newFolder(context.getPackageName() + "-old");
        File newDir = tmp.newFolder(context.getPackageName() + "-new");
        AppSettings.storageDirectory = oldDir.getPath();
        Files.writeString(new File(oldDir, "1.xlf").toPath(), "<layout/>");
        // A file whose name starts with a dot is expected to stay in the old folder and not be
        // copied.
        Files.writeString(new File(oldDir, ".hidden").toPath(), "x");

        // Changing the preference starts the move; the old file disappears later than the commit,
        // so the test polls for it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("externalStorageLocation", newDir.getPath()).commit();

        await(() -> !new File(oldDir, "1.xlf").exists());
        assertEquals("<layout/>", Files.readString(new File(newDir, "1.xlf").toPath()));
        assertTrue(new File(oldDir, ".hidden").exists());
        assertFalse(new File(newDir, ".hidden").exists());
    }

    @Test
    public void aNewCollectIntervalReArmsTheCollectionAlarm() {
        ListPreference interval = (ListPreference) fragment.findPreference("collectInterval");
        // Adds 60 s to the current interval so the new value differs; for example 300000 ms
        // becomes 360 s, and the alarm is expected to repeat every 360000 ms.
        int seconds = AppSettings.collectInterval / 1000 + 60;
        interval.getOnPreferenceChangeListener().onPreferenceChange(interval, String.valueOf(seconds));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(seconds * 1000L, alarm.getIntervalMs());
        // The pending intent must target XmdsServiceReceiver, checked through its saved intent.
        assertEquals(XmdsServiceReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
