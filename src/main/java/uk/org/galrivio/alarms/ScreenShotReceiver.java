/*
 * Drives periodic screenshots: scheduleScreenShot arms a repeating alarm aimed at this receiver,
 * and each firing only posts a ScreenShotRequested event on the default EventBus.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.schedule.ScreenShotRequested;

import app.settings.AppSettings;

import de.greenrobot.event.EventBus;

public class ScreenShotReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;

    public static void scheduleScreenShot(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, new Intent(context, ScreenShotReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // The first trigger is now, so a screenshot is requested at once; the period is
        // screenShotRequestInterval minutes times 60000, so 5 gives 300,000 ms, and calling again
        // replaces the alarm with the current interval.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 60000L * (long)AppSettings.screenShotRequestInterval, pendingIntent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new ScreenShotRequested());
    }
}
