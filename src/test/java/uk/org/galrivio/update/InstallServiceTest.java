package uk.org.galrivio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.settings.Settings2;

@RunWith(RobolectricTestRunner.class)
public class InstallServiceTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private void install(File apk) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallService.class).putExtra("apkLocation", apk.getPath());
        Robolectric.buildIntentService(InstallService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void aPhilipsDisplayGetsTheApkCopiedAndAnUpdateBroadcastOnceOnly() throws Exception {
        ShadowBuild.setManufacturer("Philips");
        File apk = tmp.newFile("player-2.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        Settings2.hardwareInfo = "";

        install(apk);

        File copy = new File(Environment.getExternalStorageDirectory(), "update.apk");
        assertEquals(4, copy.length());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("php.intent.action.UPDATE_APK", sent.get(0).getAction());
        assertEquals(copy.getAbsolutePath(), sent.get(0).getStringExtra("filePath"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.get(0).getStringExtra("packageName"));
        assertTrue(Settings2.hardwareInfo, Settings2.hardwareInfo.endsWith("Installed player-2.apk"));

        // The same file again is refused
        install(apk);

        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        assertTrue(Settings2.hardwareInfo, Settings2.hardwareInfo.endsWith("APK already installed"));
    }

    @Test
    public void anUpdateWithoutAnApkIsRefused() {
        Settings2.hardwareInfo = "";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallService.class);
        Robolectric.buildIntentService(InstallService.class, intent).create().get().onHandleIntent(intent);
        assertTrue(Settings2.hardwareInfo, Settings2.hardwareInfo.endsWith("The Player has not provided an APK file to install."));
    }
}
