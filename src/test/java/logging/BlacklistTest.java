/*
 * Checks Blacklist, which holds faults keyed by a file URL or an error code, each with an expiry.
 * A fault added with a positive time stays blacklisted, one with a negative time has already
 * expired, and an ErrorStatus added on its own lasts until refresh. save writes the faults as JSON
 * to the FAULTS preferences, and the test reads that JSON back with Blacklist's own gson.
 */
package logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.diagnostics.ErrorStatus;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {
    @Before
    public void empty() {
        // Clearing the static instance gives each test an empty list.
        Blacklist.instance = null;
    }

    @Test
    public void faultsHoldUntilTheirExpiryAndSurviveASaveAndLoad() {
        Blacklist.add("file://a.mp4", 1002, 60, "broken");
        Blacklist.add("file://b.mp4", 1002, -1, "was broken");
        ErrorStatus untilRefresh = new ErrorStatus(1001, "low memory");
        Blacklist.add(untilRefresh);

        assertTrue(Blacklist.isBlacklisted("file://a.mp4"));
        assertFalse(Blacklist.isBlacklisted("file://b.mp4"));
        assertTrue(Blacklist.isBlacklisted("1001"));

        Context context = RuntimeEnvironment.getApplication();
        Blacklist.save(context);
        String json = context.getSharedPreferences("FAULTS", 0).getString("faults", "[]");
        HashMap<String, ErrorStatus> loaded = Blacklist.getInstance().gson.fromJson(json, new FaultsTypeToken().getType());
        // Only two of the three faults come back from the saved JSON.
        assertEquals(2, loaded.size());
        assertTrue(loaded.get("file://a.mp4").expiry.isAfter(new LocalDateTime()));

        // refresh drops the fault that lasts until refresh but keeps the timed one that has not
        // expired.
        Blacklist.refresh();
        assertFalse(Blacklist.isBlacklisted("1001"));
        assertTrue(Blacklist.isBlacklisted("file://a.mp4"));
    }
}
