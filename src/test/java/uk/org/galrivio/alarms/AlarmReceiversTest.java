/*
 * Calls each alarm and network receiver's onReceive directly, then checks what it posts to the
 * default EventBus and what alarm it arms in Robolectric's AlarmManager shadow. The Subscriber is
 * registered before each test and unregistered after it, and it records every CollectNowEvent,
 * ScreenShotRequested, UpdateScheduleEvent and AdsUpdatedEvent in arrival order. onlyEvent asserts
 * that exactly one event arrived, and alarmFor asserts that the next scheduled alarm targets the
 * expected receiver. AppSettings and AppStatus values are static, so each test sets the ones it
 * depends on.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.schedule.AdsUpdatedEvent;
import app.schedule.CollectNowEvent;
import app.schedule.ScreenShotRequested;
import app.schedule.UpdateScheduleEvent;
import app.settings.AppStatus;
import app.settings.AppSettings;
import de.greenrobot.event.EventBus;
import network.NetworkStatus;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiversTest {
    /**
     * EventBus finds handlers on the registered object by the public onEvent method name and the
     * parameter type, so each event type needs its own overload to be recorded.
     */
    public static class Subscriber {
        public final List<Object> events = new ArrayList<>();

        public void onEvent(CollectNowEvent event) {
            events.add(event);
        }

        public void onEvent(ScreenShotRequested event) {
            events.add(event);
        }

        public void onEvent(UpdateScheduleEvent event) {
            events.add(event);
        }

        public void onEvent(AdsUpdatedEvent event) {
            events.add(event);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Subscriber subscriber = new Subscriber();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

    @Before
    public void register() {
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * Returns only the class so tests compare event types; if the count is wrong, the failure
     * message lists every event received.
     */
    private Class<?> onlyEvent() {
        assertEquals(subscriber.events.toString(), 1, subscriber.events.size());
        return subscriber.events.get(0).getClass();
    }

    /**
     * Peeks without consuming, fails if no alarm is scheduled, and checks that the PendingIntent's
     * saved intent names the receiver class, so the caller can then read the trigger time or
     * interval.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    @Test
    public void theCollectAlarmRequestsACollectAndArmsTheNextOne() {
        AppSettings.collectInterval = 300000;
        // Read before the receiver runs; the expected trigger is before + 300000 ms, i.e. five
        // minutes on, and the exact equality relies on the clock not advancing during onReceive.
        long before = SystemClock.elapsedRealtime();

        new XmdsServiceReceiver().onReceive(context, new Intent(context, XmdsServiceReceiver.class));

        assertEquals(CollectNowEvent.class, onlyEvent());
        assertEquals(before + 300000, alarmFor(XmdsServiceReceiver.class).getTriggerAtMs());
    }

    @Test
    public void theScreenShotAlarmRequestsAScreenShot() {
        new ScreenShotReceiver().onReceive(context, new Intent(context, ScreenShotReceiver.class));
        assertEquals(ScreenShotRequested.class, onlyEvent());
    }

    @Test
    public void screenShotsRepeatEveryConfiguredNumberOfMinutes() {
        // The setting is in minutes: 5 × 60000 ms gives the 300000 ms repeat interval asserted
        // below.
        AppSettings.screenShotRequestInterval = 5;
        ScreenShotReceiver.scheduleScreenShot(context);
        assertEquals(300000, alarmFor(ScreenShotReceiver.class).getIntervalMs());
    }

    @Test
    public void theScheduleChangeAlarmAsksForTheScheduleToBeReEvaluated() {
        new ScheduleChangeReceiver().onReceive(context, new Intent(context, ScheduleChangeReceiver.class));
        assertEquals(UpdateScheduleEvent.class, onlyEvent());
    }

    @Test
    public void theAdExchangeAlarmUpdatesTheAdsAndComesBackADayLater() {
        // The next alarm is expected exactly one day later: 24 × 60 × 60 × 1000 = 86400000 ms
        // after this reading.
        long before = SystemClock.elapsedRealtime();

        new AdspaceExchangeReceiver().onReceive(context, new Intent(context, AdspaceExchangeReceiver.class));

        assertEquals(AdsUpdatedEvent.class, onlyEvent());
        assertEquals(before + 86400000L, alarmFor(AdspaceExchangeReceiver.class).getTriggerAtMs());
    }

    /**
     * Makes the shadow ConnectivityManager report an active Wi-Fi network in the given state, then
     * delivers a CONNECTIVITY_ACTION broadcast so NetworkReceiver reads that state.
     */
    private void networkChange(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        new NetworkReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void aReconnectAfterACollectWasDueRequestsOne() {
        AppSettings.collectInterval = 300000;
        // A last check 10 minutes ago is past the 5-minute interval, so the reconnect must request
        // a collect and clear the disconnection time.
        AppStatus.lastCheck = new LocalDateTime().minusMinutes(10);

        networkChange(true);

        assertEquals(CollectNowEvent.class, onlyEvent());
        assertNull(NetworkStatus.disconnectedSince);
    }

    @Test
    public void aReconnectSoonAfterACollectRequestsNone() {
        AppSettings.collectInterval = 300000;
        // One minute ago is inside the 5-minute interval, so no event of any kind may be posted.
        AppStatus.lastCheck = new LocalDateTime().minusMinutes(1);

        networkChange(true);

        assertEquals(List.of(), subscriber.events);
    }

    @Test
    public void aDisconnectRecordsItsFirstMomentOnly() {
        // Cleared first because the field is static and an earlier test may have left it set.
        NetworkStatus.disconnectedSince = null;
        networkChange(false);
        assertNotNull(NetworkStatus.disconnectedSince);
        Object since = NetworkStatus.disconnectedSince;

        networkChange(false);

        // Compared by identity: the second disconnect must keep the same object rather than record
        // a new moment.
        assertTrue(since == NetworkStatus.disconnectedSince);
        assertEquals(List.of(), subscriber.events);
    }
}
