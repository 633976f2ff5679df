/*
 * Runs a daily refresh loop. Each broadcast posts an AdsUpdatedEvent on the default EventBus, then
 * arms a one-shot alarm that sends the same broadcast back to this receiver 24 hours later, so the
 * cycle carries on only as long as each alarm fires.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import app.schedule.AdsUpdatedEvent;

import timber.log.Timber;

public class AdspaceExchangeReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Timber.tag("AdspaceExchangeReceiver").d("onReceive");

        EventBus.getDefault().post(new AdsUpdatedEvent());

        // The same request code and target with FLAG_UPDATE_CURRENT give an equal PendingIntent,
        // so setting the alarm replaces any pending one instead of stacking a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, new Intent(context, AdspaceExchangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, well inside int range; ELAPSED_REALTIME does not
        // wake the device, so delivery can wait until it is awake.
        int per24Hours = 24 * 60 * 60 * 1000;
        alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + per24Hours, pendingIntent);
    }
}
