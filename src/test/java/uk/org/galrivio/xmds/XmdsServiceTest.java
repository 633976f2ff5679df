package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.signage.jaesggaklo.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.schedule.SwitchFlag;
import app.settings.AppStatus;
import app.settings.Settings2;
import app.zalsanex.FakeCms;
import app.zalsanex.XmdsBase;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.player.Xibo;

@RunWith(RobolectricTestRunner.class)
public class XmdsServiceTest {
    public static class Subscriber {
        public final List<SwitchFlag> flags = new ArrayList<>();

        public void onEvent(SwitchFlag event) {
            flags.add(event);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Subscriber subscriber = new Subscriber();
    private FakeCms cms;

    @Before
    public void configure() throws Exception {
        cms = new FakeCms();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("serverAddress", cms.url("/cms")).putString("serverKey", "key").putString("hardwareKey", "hw1").commit();
        Settings2.loadSettings(prefs, context, true);
        XmdsBase.registerRetryAt = null;
        AppStatus.scheduleHash = null;
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(subscriber);
        cms.close();
        Xibo.enabled = true;
    }

    private void collect() {
        Intent intent = new Intent(context, XmdsService.class);
        Robolectric.buildIntentService(XmdsService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void aCollectionRegistersStoresTheNewScheduleAndAsksForItToBeApplied() throws Exception {
        AppStatus.storeLicence(context, true, false);
        cms.set("what", 200, "text/plain", "7");
        cms.soapString("registerDisplay", "<display code=\"READY\" message=\"Display is ready\" checkRf=\"1\" checkSchedule=\"2\"/>");
        String schedule = "<schedule><default file=\"1\"/></schedule>";
        cms.soapString("schedule", schedule);

        collect();

        assertTrue(Xibo.isEnabled());
        assertTrue(AppStatus.lastCheck != null);
        assertEquals(schedule, Files.readString(new File(context.getFilesDir(), "schedule.xml").toPath()));
        assertEquals(context.getString(R.string.cms_status_schedule_utd), AppStatus.scheduleStatus);
        assertEquals(1, subscriber.flags.size());
    }

    @Test
    public void anUnreachableCmsIsNotRegisteredWith() {
        cms.set("what", 503, "text/plain", "down");

        collect();

        assertFalse(Xibo.isEnabled());
        assertEquals(context.getString(R.string.cms_status_connection_not_available), AppStatus.cmsStatus);
        assertEquals(List.of(), cms.requestsFor("registerDisplay"));
        assertEquals(List.of(), subscriber.flags);
    }
}
