/*
 * Exercises SyncManager in its two roles: a follower that receives sync messages, and a lead that
 * publishes schedule starts. The first test feeds messages straight into the follower's subscriber
 * callback, and the second calls the publisher callback's binder by hand. The third binds both
 * managers to SyncPublisherService and SyncSubscriberService instances over a loopback TCP port.
 * It then follows a StartScheduleMessage from the lead's bus to a ScheduleTick on the subscriber.
 * The sync port, syncGroup, Xibo.syncOffset and Xibo.lastSyncMessage are static, so their values
 * are captured at construction and restored in stop; stop also unregisters everything and runs
 * each service's stopTask.
 */
package uk.org.galrivio.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.schedule.ScheduleTick;
import app.schedule.StartScheduleMessage;
import app.schedule.StartSequenceMessage;
import app.schedule.SyncWidgetStartEvent;
import app.schedule.SyncConfigureEvent;
import app.settings.AppSettings;
import de.greenrobot.event.EventBus;
import org.joda.time.DateTime;
import uk.org.galrivio.player.Xibo;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    public static class Subscriber {
        /**
         * Ticks may arrive after the post returns, so they go into a queue the test polls with a
         * timeout; starts are read only after direct calls have returned.
         */
        public final LinkedBlockingQueue<ScheduleTick> ticks = new LinkedBlockingQueue<>();

        public void onEvent(ScheduleTick event) {
            ticks.add(event);
        }

        public final List<SyncWidgetStartEvent> starts = new ArrayList<>();

        public void onEvent(SyncWidgetStartEvent event) {
            starts.add(event);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Subscriber subscriber = new Subscriber();
    private final SyncManager lead = new SyncManager(app);
    private final SyncManager follower = new SyncManager(app);
    private SyncPublisherService publisherService;
    private SyncSubscriberService subscriberService;
    /**
     * Captured when the test instance is made, before any test changes them, so stop can put the
     * originals back.
     */
    private final int port = AppSettings.syncPublisherPort;
    private final long syncOffset = Xibo.syncOffset;
    private final DateTime lastSyncMessage = Xibo.lastSyncMessage;

    @After
    public void stop() throws Exception {
        EventBus bus = EventBus.getDefault();
        for (Object o : new Object[]{subscriber, lead, follower}) {
            if (bus.isRegistered(o)) {
                bus.unregister(o);
            }
        }
        AppSettings.syncGroup = null;
        AppSettings.syncPublisherPort = port;
        Xibo.syncOffset = syncOffset;
        Xibo.lastSyncMessage = lastSyncMessage;
        // Each stopTask runs on a daemon thread that is joined for at most five seconds, so a stop
        // that blocks cannot hold the JVM open or stall teardown indefinitely.
        for (Runnable stopTask : new Runnable[]{subscriberService == null ? null : subscriberService.stopTask, publisherService == null ? null : publisherService.stopTask}) {
            if (stopTask != null) {
                Thread stopper = new Thread(stopTask);
                stopper.setDaemon(true);
                stopper.start();
                stopper.join(5000);
            }
        }
    }

    /**
     * Up to 500 rounds of idling the main looper and sleeping 20 ms, about ten seconds in all, so
     * main-thread callbacks such as service connections can run; fails if the condition is still
     * false after that.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aFollowerTakesTheLeadsClockFromHeartbeatsAndStartsWidgetsOnItsSequenceMessages() throws Exception {
        EventBus.getDefault().register(subscriber);
        DateTime before = new DateTime();

        // Heartbeats are tagged "H" and sequence messages "M". The offset must still be 1234567
        // afterwards, so the unparseable heartbeat leaves it unchanged. Only one start may be
        // posted, so the truncated JSON is dropped.
        follower.subscriberCallback.deliverMessage(new SyncMessage("H", "1234567"));
        follower.subscriberCallback.deliverMessage(new SyncMessage("H", "not a time"));
        follower.subscriberCallback.deliverMessage(new SyncMessage("M", "{\"type\":"));
        follower.subscriberCallback.deliverMessage(new SyncMessage("M", new StartSequenceMessage(7, 2, "region-a", 5000L, 5100L).toJson()));

        assertEquals(1234567L, Xibo.syncOffset);
        // Each heartbeat stamps lastSyncMessage with a time no earlier than the moment the test
        // began.
        assertFalse(Xibo.lastSyncMessage.isBefore(before));
        assertEquals(1, subscriber.starts.size());
        SyncWidgetStartEvent start = subscriber.starts.get(0);
        // All five fields of the StartSequenceMessage reach the SyncWidgetStartEvent unchanged:
        // schedule 7, sequence 2, region "region-a", tick 5000 and video pause tick 5100.
        assertEquals(List.of(7, 2, "region-a", 5000L, 5100L), List.of(start.scheduleId, start.sequence, start.region, start.tick, start.videoPauseTick));
    }

    @Test
    public void thePublishersCallbackAcknowledgesADeliveryWithNoMessage() throws Exception {
        // Marshals the call by hand: the interface token, then an int 0, which AIDL writes for a
        // null Parcelable argument.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("uk.org.galrivio.sync.ISyncPublisherActivity");
        data.writeInt(0);
        data.setDataPosition(0);

        // FIRST_CALL_TRANSACTION selects the interface's first method; readException throws if the
        // callback wrote an exception into the reply, so getting past it means the null delivery
        // was accepted.
        assertTrue(new PublisherCallback().transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        reply.setDataPosition(0);
        reply.readException();
    }

    @Test
    public void aScheduleStartedOnTheLeadReachesTheFollowersBusUntilSyncIsTurnedOff() throws Exception {
        // Binding port 0 makes the operating system pick a free port; the socket closes at once
        // and the number is reused for the publisher.
        try (ServerSocket free = new ServerSocket(0)) {
            AppSettings.syncPublisherPort = free.getLocalPort();
        }
        // The services the managers bind to, each made from the intent its manager sends
        Intent pub = new Intent(app, SyncPublisherService.class).putExtra("SYNC_PUB_PORT", AppSettings.syncPublisherPort);
        publisherService = Robolectric.buildService(SyncPublisherService.class, pub).create().get();
        // Robolectric hands this binder to a bindService call whose intent matches, giving the
        // managers these service instances.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(pub, new ComponentName(app, SyncPublisherService.class), publisherService.onBind(pub));
        Intent sub = new Intent(app, SyncSubscriberService.class).putExtra("SYNC_ADDRESS", "tcp://127.0.0.1").putExtra("SYNC_PORT", AppSettings.syncPublisherPort);
        subscriberService = Robolectric.buildService(SyncSubscriberService.class, sub).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sub, new ComponentName(app, SyncSubscriberService.class), subscriberService.onBind(sub));
        EventBus bus = EventBus.getDefault();
        bus.register(subscriber);

        // With an address as the sync group, the follower binds its subscriber service; it is then
        // unregistered so the next SyncConfigureEvent reaches only the lead.
        AppSettings.syncGroup = "127.0.0.1";
        bus.register(follower);
        bus.post(new SyncConfigureEvent());
        await(() -> follower.subscriberBound);
        bus.unregister(follower);

        AppSettings.syncGroup = "lead";
        bus.register(lead);
        bus.post(new SyncConfigureEvent());
        await(() -> lead.publisherBound);

        // A subscriber joins late: the lead repeats until one arrives
        ScheduleTick tick = null;
        // At most 50 posts, each followed by a wait of up to 200 ms for a tick, so about ten
        // seconds in total.
        for (int i = 0; i < 50 && tick == null; i++) {
            bus.post(new StartScheduleMessage(12, 3456L));
            tick = subscriber.ticks.poll(200, TimeUnit.MILLISECONDS);
        }
        assertNotNull(tick);
        assertEquals(12, tick.scheduleId);
        assertEquals(3456L, tick.tick);

        // Without a sync group the lead lets its service go
        AppSettings.syncGroup = "";
        bus.post(new SyncConfigureEvent());
        await(() -> !lead.publisherBound);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(lead.publisherConnection));
    }
}
