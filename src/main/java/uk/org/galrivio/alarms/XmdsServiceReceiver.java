/*
 * Keeps the collection cycle going: scheduleXmdsService arms a one-shot wake-up alarm
 * collectInterval ms ahead, and each firing posts a CollectNowEvent and re-arms, so collection
 * repeats while each alarm fires.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import app.schedule.CollectNowEvent;

import app.settings.AppSettings;

public class XmdsServiceReceiver extends BroadcastReceiver {
    /**
     * The same request code and target mean each call replaces the pending alarm rather than
     * adding another.
     */
    public static void scheduleXmdsService(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, XmdsServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Fall back to an inexact alarm when exact alarms are not permitted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
            // On Android 12 and later without exact alarm permission, this lets the system defer
            // delivery; canScheduleExactAlarms exists only from API 31, so the version test must
            // come first in the &&.
            alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AppSettings.collectInterval, pendingIntent);
        } else {
            // Delivered at the exact time even in Doze; collectInterval is used as milliseconds,
            // so 900000 fires 15 minutes later.
            alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AppSettings.collectInterval, pendingIntent);
        }
    }

    /**
     * Posts before re-arming, so the next alarm is measured from this firing and not from when the
     * collect finishes.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A collect request
        EventBus.getDefault().post(new CollectNowEvent());

        // Schedule the next collection
        scheduleXmdsService(context);
    }
}
