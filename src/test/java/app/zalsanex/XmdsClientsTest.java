/*
 * Checks the XMDS protocol clients against a local CMS server. clientFor first serves a version
 * number at ?what, reads it with XmdsBase.fetchXmdsVersion and only then asks XmdsClientFactory
 * for a client, so the factory builds the class for that version. The tests cover which method and
 * properties each version sends, how a version answer that is no number or an error is read, how a
 * 429 sets the stats back-off, and how a SOAP fault and an unreadable reply differ in retries and
 * failure counting.
 */
package app.zalsanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapFault;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.errors.RateLimitException;
import app.settings.AppStatus;
import app.settings.AppSettings;
import standin.cms.CmsStandin;

@RunWith(RobolectricTestRunner.class)
public class XmdsClientsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CmsStandin cms;
    private String xmds;

    @Before
    public void startCms() throws Exception {
        cms = new CmsStandin();
        xmds = cms.url("/xmds.php");
        // The hardware key is static, so it is set before any client is built.
        AppSettings.hardwareKey = "hw1";
    }

    @After
    public void stopCms() {
        cms.close();
    }

    private XmdsBase clientFor(int version) {
        cms.set("what", 200, "text/plain", "" + version);
        // Asserting the fetched version makes a failed fetch show up here rather than as a wrong
        // client.
        assertEquals(version, XmdsBase.fetchXmdsVersion(context, xmds + "?what", false));
        return XmdsClientFactory.createClient(context, xmds, "key");
    }

    @Test
    public void eachProtocolVersionSendsItsMethodsAndProperties() throws Exception {
        cms.soapBytes("getFile", "abc".getBytes(StandardCharsets.UTF_8));
        XmdsBase v3 = clientFor(3);
        // Version 3 fetches by path, here a.png from offset 0 for 3 bytes.
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), v3.getFile("a.png", "media", 0, 3));
        assertTrue(cms.requestsFor("getFile").get(0).startsWith("/xmds.php?v=3&method=getFile\n"));
        assertTrue(cms.requestsFor("getFile").get(0).contains("<version i:type=\"d:int\">3</version><filePath i:type=\"d:string\">a.png</filePath>"));

        cms.soapString("schedule", "<schedule/>");
        assertEquals("<schedule/>", clientFor(4).schedule());
        assertTrue(cms.requestsFor("schedule").get(0).startsWith("/xmds.php?v=4&method=schedule\n"));

        cms.soapString("registerDisplay", "<display code=\"READY\"/>");
        // The last argument is not sent: the request ends right after xmrPubKey.
        clientFor(5).registerDisplay("1.0", 10, "00:11", "channel", "pubkey", "ignored");
        String register = cms.requestsFor("registerDisplay").get(0);
        assertTrue(register, register.contains("<macAddress i:type=\"d:string\">00:11</macAddress><xmrChannel i:type=\"d:string\">channel</xmrChannel>"
                + "<xmrPubKey i:type=\"d:string\">pubkey</xmrPubKey></registerDisplay>"));

        cms.soapString("reportFaults", "true");
        assertTrue(clientFor(6).reportFaults("[]"));
        assertTrue(cms.requestsFor("reportFaults").get(0).contains("?v=6&method=reportFaults\n"));
        assertTrue(cms.requestsFor("reportFaults").get(0).contains("<fault i:type=\"d:string\">[]</fault>"));

        cms.soapBytes("getDependency", new byte[] {1, 2});
        cms.soapString("getData", "{\"data\":[]}");
        XmdsBase v7 = clientFor(7);
        // At version 7 getFileChunk calls getDependency and sends the offset and size as strings.
        assertArrayEquals(new byte[] {1, 2}, v7.getFileChunk("bundle", "3", 0, 2));
        assertTrue(cms.requestsFor("getDependency").get(0).contains("<fileType i:type=\"d:string\">bundle</fileType><id i:type=\"d:string\">3</id>"
                + "<chunkOffset i:type=\"d:string\">0</chunkOffset><chunkSize i:type=\"d:string\">2</chunkSize>"));
        assertEquals("{\"data\":[]}", v7.getWidgetData(9));
        assertTrue(cms.requestsFor("getData").get(0).contains("<widgetId i:type=\"d:int\">9</widgetId>"));
    }

    @Test
    public void aVersionAnswerThatIsNoNumberMeansProtocolThree() {
        // An answer that is not a number reads as version 3, and create then builds a
        // SoapClientV3.
        cms.set("what", 200, "text/plain", "<html>");
        assertEquals(3, XmdsBase.fetchXmdsVersion(context, xmds + "?what", false));
        assertTrue(XmdsClientFactory.create(context) instanceof SoapClientV3);

        cms.set("what", 503, "text/plain", "down");
        // An error status gives 0 rather than falling back to 3.
        assertEquals(0, XmdsBase.fetchXmdsVersion(context, xmds + "?what", false));
    }

    @Test
    public void tooManyRequestsSetsTheBackOffFromRetryAfter() throws Exception {
        cms.set("submitStats", 429, "text/plain", "slow down", "Retry-After", "120");
        XmdsBase v4 = clientFor(4);

        assertThrows(RateLimitException.class, () -> v4.submitStats("<log/>"));
        LocalDateTime retryAt = XmdsBase.statsRetryAt;
        // The retry time should be now plus the 120 s from Retry-After; the 10 s margin each side
        // allows for the time the test takes.
        assertTrue(retryAt.isAfter(new LocalDateTime().plusSeconds(110)));
        assertTrue(retryAt.isBefore(new LocalDateTime().plusSeconds(130)));
    }

    @Test
    public void aFaultIsThrownAtOnceWhileABadReplyIsTriedTwice() throws Exception {
        XmdsBase v7 = clientFor(7);
        cms.soapFault("requiredFiles", "Hardware key not recognised");
        // A SOAP fault is thrown as it is after a single request.
        SoapFault fault = assertThrows(SoapFault.class, v7::requiredFiles);
        assertEquals("Hardware key not recognised", fault.getMessage());
        assertEquals(1, cms.requestsFor("requiredFiles").size());

        // Text that is not typed as a string does not read as one: tried twice, then counted
        cms.soapBytes("schedule", new byte[] {1});
        int failures = AppStatus.failureCount;
        // A reply that is not typed as a string fails the cast; the client tries twice, then
        // throws and raises failureCount once for the whole call.
        assertThrows(ClassCastException.class, v7::schedule);
        assertEquals(2, cms.requestsFor("schedule").size());
        assertEquals(failures + 1, AppStatus.failureCount);
        assertFalse(cms.requestsFor("schedule").get(0).isEmpty());
    }
}
