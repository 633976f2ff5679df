/*
 * Checks that RegisterTask.register sends a registerDisplay call to a local CMS server and applies
 * its answer to the static AppSettings and AppStatus. Each test queues a canned SOAP reply on cms,
 * runs register, then reads the requests the server recorded and the static state it left behind.
 * Settings and status are static and shared between tests, so configure rewrites the preferences,
 * reloads them and resets the version and key before every test, and stopCms closes the server
 * after it.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cms.CmsStandin;

@RunWith(RobolectricTestRunner.class)
public class RegisterTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private CmsStandin cms;

    @Before
    public void configure() throws Exception {
        cms = new CmsStandin();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Points the server address at the /cms path of the local server so every call of the task
        // goes there; the display time zone is the JVM default's ID.
        prefs.edit()
                .putString("serverAddress", cms.url("/cms"))
                .putString("serverKey", "key")
                .putString("hardwareKey", "hw1")
                .putString("displayTimeZone", DateTimeZone.getDefault().toString())
                .commit();
        AppSettings.loadSettings(prefs, context, true);
        // Version 7 is the protocol for every test here except the one that overrides it to 3.
        AppStatus.setXmdsVersion(context, 7);
        // The request must echo this static value back in xmrPubKey.
        AppStatus.publicKey = "PUBLIC KEY";
    }

    @After
    public void stopCms() {
        cms.close();
    }

    @Test
    public void registrationStoresTheCmsSettingsAndItsAnswer() {
        // The reply mixes attributes and child elements: the entity-escaped JSON in
        // version_instructions must come back unescaped as pendingUpdate, a collectInterval of 600
        // seconds must be stored as 600000 milliseconds, and the checkbox value 0 must read as
        // false.
        cms.soapString("registerDisplay", "<display code=\"READY\" message=\"Display is ready\" checkRf=\"111\" checkSchedule=\"222\""
                + " version_instructions=\"{&quot;file&quot;:&quot;player.apk&quot;}\">"
                + "<collectInterval>600</collectInterval>"
                + "<statsEnabled type=\"checkbox\">0</statsEnabled>"
                + "<commands><reboot><commandString>tpv|screenoff</commandString><validationString>ok</validationString></reboot></commands>"
                + "<tags><tag><tagName>floor</tagName><tagValue>2</tagValue></tag></tags>"
                + "</display>");

        new RegisterTask(context).register();

        String request = cms.requestsFor("registerDisplay").get(0);
        // A recorded request starts with the path and query, then a newline; the query carries the
        // version set in configure.
        assertTrue(request, request.startsWith("/cms/xmds.php?v=7&method=registerDisplay\n"));
        assertTrue(request, request.contains("<clientVersion i:type=\"d:string\">1.0</clientVersion><clientCode i:type=\"d:string\">1</clientCode>"));
        // The channel is whatever AppSettings holds after loading, so the test reads it back
        // instead of fixing a value.
        assertTrue(request, request.contains("<xmrChannel i:type=\"d:string\">" + AppSettings.getXmrChannel() + "</xmrChannel>"
                + "<xmrPubKey i:type=\"d:string\">PUBLIC KEY</xmrPubKey><licenceResult i:type=\"d:string\">Not licenced</licenceResult>"));
        assertTrue(AppStatus.registered);
        assertEquals("111", AppStatus.lastRequiredFilesHash);
        assertEquals("222", AppStatus.lastScheduleHash);
        assertEquals("{\"file\":\"player.apk\"}", AppSettings.pendingUpdate);
        assertEquals(600000, AppSettings.collectInterval);
        assertFalse(AppSettings.statsEnabled);
        assertEquals("tpv|screenoff", AppSettings.getCommandForCode("reboot").commandString);
        assertEquals("2", AppSettings.tags.get(0).value);
    }

    @Test
    public void protocolThreeIsReadyOnItsPlainAnswer() {
        // Overrides the version 7 from configure before the task builds its client.
        AppStatus.setXmdsVersion(context, 3);
        // At version 3 the answer is a plain sentence rather than a display element, and this
        // sentence alone must count as ready.
        cms.soapString("registerDisplay", "Display is active and ready to start.");

        new RegisterTask(context).register();

        assertTrue(cms.requestsFor("registerDisplay").get(0).contains("?v=3&method=registerDisplay\n"));
        assertTrue(AppStatus.registered);
    }

    @Test
    public void aNewCmsThatRefusesTheDisplayIsNotMovedTo() {
        // With a new CMS address and key set, register also sends registerDisplay to the /new
        // path, which is why two requests are recorded.
        prefs.edit().putString("newCmsAddress", cms.url("/new")).putString("newCmsKey", "key2").commit();
        AppSettings.loadSettings(prefs, context, true);
        cms.soapString("registerDisplay", "<display code=\"READY\" message=\"ok\"/>");
        // The new path answers WAITING, so the display must keep its current address and show the
        // message in registerStatus.
        cms.soapStringAt("/new/xmds.php", "registerDisplay", "<display code=\"WAITING\" message=\"Awaiting authorisation\"/>");

        new RegisterTask(context).register();

        assertEquals(2, cms.requestsFor("registerDisplay").size());
        assertFalse(AppStatus.registered);
        assertTrue(AppStatus.registerStatus, AppStatus.registerStatus.contains("Awaiting authorisation"));
        assertEquals(cms.url("/cms"), AppSettings.serverAddress);
    }

    @Test
    public void aCmsFaultIsShownAndLeavesTheDisplayUnregistered() {
        // Starts registered so the test proves that a fault clears the flag rather than merely
        // leaving it unset.
        AppStatus.registered = true;
        cms.soapFault("registerDisplay", "Server key incorrect");

        new RegisterTask(context).register();

        assertFalse(AppStatus.registered);
        assertTrue(AppStatus.registerStatus, AppStatus.registerStatus.contains("Server key incorrect"));
    }
}
