package adspace.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cms.CmsStandin;

@RunWith(RobolectricTestRunner.class)
public class AdspaceExchangeManagerTest {
    private final AdspaceExchangeManager manager = new AdspaceExchangeManager(RuntimeEnvironment.getApplication());
    private CmsStandin exchange;

    @Before
    public void start() throws Exception {
        exchange = new CmsStandin();
        exchange.set("/error", 200, "image/gif", "");
    }

    @After
    public void stop() {
        exchange.close();
    }

    private String inline(String duration) {
        return "<VAST version=\"3.0\"><Ad id=\"ad1\"><InLine><AdTitle>Spring</AdTitle>"
                + "<Error>" + CmsStandin.escape(exchange.url("/error?code=[ERRORCODE]")) + "</Error>"
                + "<Impression>" + exchange.url("/impression") + "</Impression>"
                + "<Creatives><Creative id=\"cr7\"><Linear><Duration>" + duration + "</Duration><MediaFiles>"
                + "<MediaFile width=\"1920\" height=\"1080\" type=\"video/mp4\">" + exchange.url("/spring.mp4") + "</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    @Test
    public void anInlineAdBecomesACreativeToDownloadAndPlay() {
        exchange.set("/vast", 200, "application/xml", inline("00:00:15"), "x-adspace-sov", "30");

        ArrayList<Creative> ads = manager.requestWrapper(exchange.url("/vast"), null);

        assertEquals(1, ads.size());
        Creative ad = ads.get(0);
        assertEquals("ad1", ad.name);
        assertEquals("cr7", ad.adId);
        assertEquals(exchange.url("/spring.mp4"), ad.url);
        assertEquals("axe_cr7", ad.getFileName());
        assertEquals(15, Creative.parseDuration(ad.duration));
        assertEquals("video/mp4", ad.landingUrl);
        assertEquals(exchange.url("/error?code=[ERRORCODE]"), ad.errorUrls.get(0));
        assertEquals(exchange.url("/impression"), ad.impressionUrls.get(0));
        assertEquals(30, manager.getShareOfVoice());
    }

    @Test
    public void aWrapperWhoseAdBreaksItsRulesReportsTheError() {
        exchange.set("/vast", 200, "application/xml", "<VAST version=\"3.0\"><Ad id=\"w1\"><Wrapper>"
                + "<VASTAdTagURI>" + exchange.url("/inline") + "</VASTAdTagURI>"
                + "<Error>" + CmsStandin.escape(exchange.url("/error?code=[ERRORCODE]")) + "</Error>"
                + "<Extensions><Extension type=\"validDuration\">00:00:10</Extension></Extensions>"
                + "</Wrapper></Ad></VAST>");
        exchange.set("/inline", 200, "application/xml", inline("00:00:15"));

        Creative wrapper = manager.requestWrapper(exchange.url("/vast"), null).get(0);
        assertTrue(wrapper.enabled);
        assertEquals("00:00:10", wrapper.validDuration);

        // As the unwrap pass resolves it: the 15 s ad does not fit the 10 s the wrapper allows
        assertTrue(manager.requestWrapper(wrapper.wrapperUrl, wrapper).isEmpty());
        assertFalse(wrapper.paused);
        assertTrue(exchange.requestsFor("/error").get(0), exchange.requestsFor("/error").get(0).startsWith("/error?code=202\n"));
    }
}
