/*
 * Checks that StatusUpdateTask and ScreenShotTask send their SOAP calls to a local CMS with the
 * expected content. Each task's lock is set to TaskDispatcher.instance and run is called directly
 * on the test thread, so the request is already recorded when the assertions read it; the status
 * is decoded as JSON and the screenshot as a Base64 JPEG.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cms.CmsStandin;

@RunWith(RobolectricTestRunner.class)
public class StatusReportsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CmsStandin cms;

    @Before
    public void configure() throws Exception {
        cms = new CmsStandin();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("serverAddress", cms.url("/cms")).putString("serverKey", "key").putString("hardwareKey", "hw1")
                .putString("screenShotSize", "64").commit();
        AppSettings.loadSettings(prefs, context, true);
        AppSettings.serverChanged = false;
        // Version 6 is the protocol both tasks send with.
        AppStatus.setXmdsVersion(context, 6);
    }

    @After
    public void stopCms() {
        cms.close();
    }

    @Test
    public void aStatusReachesTheCmsAsJson() throws Exception {
        cms.soapString("notifyStatus", "true");
        StatusUpdateTask task = new StatusUpdateTask(context, "timeZone", "Europe/London");
        task.lock = TaskDispatcher.instance;

        task.run();

        // The status property holds a JSON object: the field passed to the task plus the package
        // name the task adds.
        JSONObject status = new JSONObject(CmsStandin.property(cms.requestsFor("notifyStatus").get(0), "status"));
        assertEquals("Europe/London", status.getString("timeZone"));
        assertEquals(context.getPackageName(), status.getString("packageName"));
    }

    @Test
    public void aScreenshotIsSentAsJpegScaledToTheSetSize() throws Exception {
        cms.soapString("submitScreenshot", "true");
        // A 320 px wide bitmap, five times the configured size, so a width of 64 can only come
        // from scaling.
        ScreenShotTask task = new ScreenShotTask(context, Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888));
        task.lock = TaskDispatcher.instance;

        task.run();

        String request = cms.requestsFor("submitScreenshot").get(0);
        assertTrue(request, request.contains("<screenShot i:type=\"d:base64Binary\">"));
        byte[] jpeg = Base64.getDecoder().decode(CmsStandin.property(request, "screenShot"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Decoding only the bounds fills outWidth without building the image.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals(64, bounds.outWidth);
    }
}
