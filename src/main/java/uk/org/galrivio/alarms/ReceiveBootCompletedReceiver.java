/*
 * Handles the boot-completed broadcast: it reloads settings from the default shared preferences
 * and, when startOnBoot is set, arms a one-shot wake-up alarm that broadcasts to
 * StartPlayerReceiver after startOnBootDelay seconds. StartPlayerReceiver then makes the final
 * decision to launch the Player.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.settings.AppSettings;

/**
 * This class is invoked when the Android device has finished booting.
 */
public class ReceiveBootCompletedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Must run before startOnBoot and startOnBootDelay are read so both reflect the stored
        // preferences.
        AppSettings.loadSettings(sharedPreferences, context, false);

        if (AppSettings.startOnBoot) {
            // Wait the configured number of seconds before starting the Player.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, StartPlayerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            // ELAPSED_REALTIME_WAKEUP wakes a sleeping device; the delay is seconds times 1000L in
            // long arithmetic, so a 30 second setting fires 30,000 ms from now.
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AppSettings.startOnBootDelay * 1000L), pendingIntent);
        }
    }
}
