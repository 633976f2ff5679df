/*
 * Runs one XmdsService collection per test against cms, which configure creates and hands to
 * useAsCms, and checks what the collection leaves in AppStatus, AppSettings, the files directory
 * and on EventBus. Subscriber records each UpdateScheduleEvent and the value of each
 * InstallUpdateEvent. configure clears the static registerRetryAt and scheduleHash, and stop
 * unregisters the subscriber and sets xmdsAvailable back to true, so that no test inherits another
 * test's state.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.signage.jaesggaklo.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.layout.FileManager;
import app.schedule.UpdateScheduleEvent;
import app.schedule.InstallUpdateEvent;
import app.settings.AppStatus;
import app.settings.AppSettings;
import standin.cms.CmsStandin;
import app.zalsanex.XmdsBase;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.player.Xibo;

@RunWith(RobolectricTestRunner.class)
public class XmdsServiceTest {
    public static class Subscriber {
        public final List<UpdateScheduleEvent> flags = new ArrayList<>();

        /**
         * greenrobot EventBus picks these handlers by the name onEvent and by the parameter type,
         * so each event class lands only in its own list.
         */
        public void onEvent(UpdateScheduleEvent event) {
            flags.add(event);
        }

        public final List<String> updates = new ArrayList<>();

        public void onEvent(InstallUpdateEvent event) {
            updates.add(event.value);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Subscriber subscriber = new Subscriber();
    private CmsStandin cms;

    @Before
    public void configure() throws Exception {
        cms = new CmsStandin();
        cms.useAsCms(context);
        XmdsBase.registerRetryAt = null;
        AppStatus.scheduleHash = null;
        // The default bus is shared by all tests, so stop must unregister this subscriber or it
        // would go on collecting later tests' events.
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(subscriber);
        cms.close();
        Xibo.xmdsAvailable = true;
    }

    private void collect() {
        Intent intent = new Intent(context, XmdsService.class);
        // onHandleIntent is called directly on the created service, so the whole collection runs
        // on the test thread before any assertion.
        Robolectric.buildIntentService(XmdsService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void aCollectionRegistersStoresTheNewScheduleAndAsksForItToBeApplied() throws Exception {
        AppStatus.storeLicence(context, true, false);
        cms.set("what", 200, "text/plain", "7");
        // Besides the 200 reply to "what", registerDisplay and schedule each get a canned reply
        // here; anUnreachableCmsIsNotRegisteredWith answers "what" with 503 instead.
        cms.soapString("registerDisplay", "<display code=\"READY\" message=\"Display is ready\" checkRf=\"1\" checkSchedule=\"2\"/>");
        String schedule = "<schedule><default file=\"1\"/></schedule>";
        cms.soapString("schedule", schedule);

        collect();

        assertTrue(Xibo.isXmdsAvailable());
        assertTrue(AppStatus.lastCheck != null);
        // The schedule reply must be stored unchanged in schedule.xml, and exactly one
        // UpdateScheduleEvent must follow it.
        assertEquals(schedule, Files.readString(new File(context.getFilesDir(), "schedule.xml").toPath()));
        assertEquals(context.getString(R.string.cms_status_schedule_utd), AppStatus.scheduleStatus);
        assertEquals(1, subscriber.flags.size());
    }

    @Test
    public void whileBackingOffNoRegistrationIsTriedButAReadyUpdateIsHandedOn() throws Exception {
        cms.set("what", 200, "text/plain", "7");
        XmdsBase.registerRetryAt = new LocalDateTime().plusMinutes(5);
        File apk = FileManager.fileFor(context, "player-9.apk");
        Files.writeString(apk.toPath(), "PK");
        FileManager.getInstance(context).putChecksum("player-9.apk", "md5");
        AppSettings.pendingUpdate = "{\"file\":\"player-9.apk\"}";

        // The finally block resets both statics even if collect throws, so a failure here cannot
        // leave a pending update or a back-off behind for the next test.
        try {
            collect();
        } finally {
            AppSettings.pendingUpdate = "";
            XmdsBase.registerRetryAt = null;
        }

        // With registerRetryAt five minutes ahead, no registerDisplay request reaches cms and the
        // status reads as not active. The pending update is still handed on, as the absolute path
        // of its file.
        assertEquals(List.of(), cms.requestsFor("registerDisplay"));
        assertEquals(context.getString(R.string.status_cms_not_active), AppStatus.scheduleStatus);
        assertEquals(context.getString(R.string.install_service_new_update_ready), AppSettings.installStatus);
        assertEquals(List.of(apk.getAbsolutePath()), subscriber.updates);
    }

    @Test
    public void withoutANetworkTheCmsIsNotAsked() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, not a single request of any kind may reach cms.
        shadowOf(cm).setActiveNetworkInfo(null);

        collect();

        assertEquals(context.getString(R.string.cms_status_connection_not_available), AppStatus.cmsStatus);
        assertEquals(List.of(), cms.requests);
    }

    @Test
    public void anUnreachableCmsIsNotRegisteredWith() {
        cms.set("what", 503, "text/plain", "down");

        collect();

        assertFalse(Xibo.isXmdsAvailable());
        assertEquals(context.getString(R.string.cms_status_connection_not_available), AppStatus.cmsStatus);
        assertEquals(List.of(), cms.requestsFor("registerDisplay"));
        assertEquals(List.of(), subscriber.flags);
    }
}
