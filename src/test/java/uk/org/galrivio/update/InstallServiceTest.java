/*
 * Checks InstallService's three routes for an APK update, and InstallResultReceiver's logging. On
 * a device reporting the Philips manufacturer, the APK is copied to update.apk in external storage
 * and announced by broadcast. When the app is device owner, a PackageInstaller session is opened
 * for the app's own package, and with no apkLocation extra the request is refused. Outcomes are
 * read from AppSettings.installStatus, the application shadow's broadcasts, the installer's
 * sessions and rows in the app database's log table. History rows are deleted before each test.
 */
package uk.org.galrivio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.os.Looper;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.apk.DatabaseHelper;
import app.settings.AppSettings;
import uk.org.galrivio.device.DeviceAdmin;

@RunWith(RobolectricTestRunner.class)
public class InstallServiceTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void forgetInstalls() {
        // The database outlives a test; history is read by install time to the second
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase().execSQL("DELETE FROM history");
    }

    /**
     * Calls onHandleIntent directly on the created service, so the work runs on the test thread
     * rather than on the service's worker thread.
     */
    private void install(File apk) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallService.class).putExtra("apkLocation", apk.getPath());
        Robolectric.buildIntentService(InstallService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void aPhilipsDisplayGetsTheApkCopiedAndAnUpdateBroadcastOnceOnly() throws Exception {
        ShadowBuild.setManufacturer("Philips");
        File apk = tmp.newFile("player-2.apk");
        // Four bytes, so a copy length of 4 shows that the whole file was copied.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        // Cleared so the checks below read only this install's status.
        AppSettings.installStatus = "";

        install(apk);

        File copy = new File(Environment.getExternalStorageDirectory(), "update.apk");
        assertEquals(4, copy.length());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Exactly one broadcast, carrying the copy's absolute path and this app's package name.
        assertEquals(1, sent.size());
        assertEquals("php.intent.action.UPDATE_APK", sent.get(0).getAction());
        assertEquals(copy.getAbsolutePath(), sent.get(0).getStringExtra("filePath"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.get(0).getStringExtra("packageName"));
        assertTrue(AppSettings.installStatus, AppSettings.installStatus.endsWith("Installed player-2.apk"));

        // The same file again is refused
        install(apk);

        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        assertTrue(AppSettings.installStatus, AppSettings.installStatus.endsWith("APK already installed"));
    }

    @Test
    public void aDeviceOwnerInstallsThroughASessionWhoseResultIsLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Registers DeviceAdmin as device owner in the shadow DevicePolicyManager; the install is
        // then expected to go through a PackageInstaller session.
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, DeviceAdmin.class));
        File apk = tmp.newFile("player-3.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});

        install(apk);

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
        // Marks the session as succeeded in the shadow installer, which leads to the result intent
        // handled below.
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());

        // The session's result comes back to InstallResultReceiver (the test installer sends no status)
        for (int i = 0; i < 250 && logRows("Update not installed, status 1: null") == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(logRows("Update not installed, status 1: null") > 0);
    }

    @Test
    public void aSuccessfulSessionIsLoggedAsInstalledWhenAuditing() throws Exception {
        // Saved so it can be restored, since the success message is expected to be logged only at
        // audit level.
        String level = AppSettings.logLevel;
        AppSettings.logLevel = "audit";
        Intent result = new Intent("uk.org.galrivio.player.INSTALL_COMPLETE").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        new InstallResultReceiver().onReceive(RuntimeEnvironment.getApplication(), result);

        // The receiver is called directly, so this loop only waits up to about five seconds for
        // the log row to be written.
        for (int i = 0; i < 250 && logRows("Update installed.") == 0; i++) {
            Thread.sleep(20);
        }
        // Restored before asserting, so a failure cannot leave audit level set for later tests.
        AppSettings.logLevel = level;
        assertEquals(1, logRows("Update installed."));
    }

    /**
     * Counts log rows whose message equals the given text exactly, bound as a query argument.
     * COUNT(*) always returns one row, read after moveToFirst.
     */
    private static int logRows(String message) {
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
                .rawQuery("SELECT COUNT(*) FROM log WHERE message = ?", new String[]{message})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void anUpdateWithoutAnApkIsRefused() {
        AppSettings.installStatus = "";
        // No apkLocation extra, which is what triggers the refusal message checked below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallService.class);
        Robolectric.buildIntentService(InstallService.class, intent).create().get().onHandleIntent(intent);
        assertTrue(AppSettings.installStatus, AppSettings.installStatus.endsWith("The Player has not provided an APK file to install."));
    }
}
