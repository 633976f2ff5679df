/*
 * Tests AdspaceExchangeManager against an ExchangeStandin server on a free port. start() stores
 * that server's URL and a hardware key in the default preferences and loads them into AppSettings.
 * One test fetches through refreshAds and checks each field an inline ad fills in. The other
 * requests a wrapper, then follows it as the unwrap pass would, and expects the too-long ad to be
 * dropped and the error reported to the exchange. The exchange's answer fields are set on it
 * before each request.
 */
package adspace.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;
import standin.exchange.ExchangeStandin;

@RunWith(RobolectricTestRunner.class)
public class AdspaceExchangeManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built with the test instance, so it exists before start() stores the exchange settings.
     */
    private final AdspaceExchangeManager manager = new AdspaceExchangeManager(context);
    private ExchangeStandin exchange;

    /** The stand-in exchange, serving the ad of stubs/servers/ads, as the display's exchange. */
    @Before
    public void start() throws Exception {
        exchange = new ExchangeStandin(new File("stubs/servers/ads"), null, 0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("adspaceExchangeUrl", exchange.url("/vast/device")).putString("hardwareKey", "hw1").commit();
        // Runs after the commit, so AppSettings reads the exchange URL and the key hw1, which the
        // wrapper request path also carries.
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
    }

    @After
    public void stop() {
        exchange.close();
    }

    @Test
    public void anInlineAdBecomesACreativeToDownloadAndPlay() {
        exchange.seconds = 15;
        exchange.shareOfVoice = 30;

        manager.refreshAds(true);

        assertEquals(1, manager.ads.size());
        Creative ad = manager.ads.get(0);
        assertEquals("ad.png", ad.name);
        assertEquals("ad.png", ad.adId);
        assertEquals(exchange.url("/media/ad.png"), ad.url);
        // The stored file name is the ad id behind the axe_ prefix.
        assertEquals("axe_ad.png", ad.getFileName());
        assertEquals(15, Creative.parseDuration(ad.duration));
        assertEquals("image/png", ad.mimeType);
        assertEquals(320, ad.width);
        assertEquals(470, ad.height);
        assertEquals(exchange.url("/error?ad=ad.png&code=[ERRORCODE]&time=[TIMESTAMP]"), ad.errorUrls.get(0));
        assertEquals(exchange.url("/impression?ad=ad.png&time=[TIMESTAMP]&duration=[DURATION]"), ad.impressionUrls.get(0));
        assertEquals(30, manager.getShareOfVoice());
        assertEquals(15, manager.getDuration());
    }

    @Test
    public void aWrapperWhoseAdBreaksItsRulesReportsTheError() {
        exchange.seconds = 15;
        exchange.validDuration = "00:00:10";

        // The top-level request has no parent wrapper, hence null.
        Creative wrapper = manager.requestWrapper(exchange.url("/vast/device/request/hw1?partner=p1"), null).get(0);
        assertTrue(wrapper.isWrapper);
        assertEquals("00:00:10", wrapper.validDuration);

        // As the unwrap pass resolves it: the 15 s ad does not fit the 10 s the wrapper allows
        assertTrue(manager.requestWrapper(wrapper.wrapperUrl, wrapper).isEmpty());
        assertFalse(wrapper.resolved);
        // Code 202 with the wrapper's id leads the first error line; the full error list is the
        // failure message.
        assertTrue(exchange.errors.toString(), exchange.errors.get(0).startsWith("ad wrapper-p1, code=202, "));
    }
}
