/*
 * Follows the licence alarm from end to end. LicenceServiceReceiver must start LicenceService and
 * schedule the next alarm a day later. The service, run directly on the started intent, must then
 * record the display as unlicensed and leave "1000" on Blacklist.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppStatus;
import app.settings.AppSettings;
import logging.Blacklist;
import uk.org.galrivio.alarms.LicenceServiceReceiver;

@RunWith(RobolectricTestRunner.class)
public class LicenceServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theLicenceAlarmChecksADisplayWithoutALicenceCodeAsUnlicensed() {
        // The email address is emptied both in the default shared preferences and in the static
        // AppSettings field, so that neither copy can supply a value to the check.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("emailAddress", "").commit();
        AppSettings.emailAddress = "";
        AppStatus.storeLicence(context, true, true);
        long before = SystemClock.elapsedRealtime();

        new LicenceServiceReceiver().onReceive(context, new Intent(context, LicenceServiceReceiver.class));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LicenceService.class.getName(), started.getComponent().getClassName());
        // No licence status asks for hourly checks: the next one is a day away
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // before is read just ahead of onReceive, so the expected trigger time is before plus 24 ×
        // 60 × 60 × 1000 = 86,400,000 ms on the elapsed-realtime clock.
        assertEquals(before + 86400000L, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        Robolectric.buildIntentService(LicenceService.class, started).create().get().onHandleIntent(started);

        assertFalse(AppStatus.isLicensed(context));
        assertTrue(Blacklist.isBlacklisted("1000"));
    }
}
