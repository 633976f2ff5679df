/*
 * Implements a watchdog built on one-shot alarms. scheduleHeartBeat stores the interval and arms
 * an alarm that broadcasts back to this receiver, and onReceive checks whether the player has been
 * recently active. If it has, it posts a HeartBeatEvent and re-arms for five minutes. If not, it
 * reloads settings and, when autoRestart is on, logs the last activity time and relaunches Player
 * in a fresh task. That branch does not re-arm, so this receiver stays idle until
 * scheduleHeartBeat is called again.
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

import de.greenrobot.event.EventBus;

import app.apk.LogWriter;

import app.schedule.HeartBeatEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.settings.TaskDispatcher;
import app.settings.AppSettings;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;

public class HeartBeatReceiver extends BroadcastReceiver {
    // Default heartBeatInterval set in milliseconds
    public static int heartBeatInterval = 300000;

    /**
     * Records interval in the shared static field and arms a non-waking alarm interval ms from
     * now; request code 0 and the same target mean any pending heart beat alarm is replaced.
     */
    public static void scheduleHeartBeat(Context context, int interval) {
        heartBeatInterval = interval;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, HeartBeatReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, pendingIntent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Xibo.isRecentlyActive()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Reloaded before reading autoRestart so the decision follows the stored preferences.
            AppSettings.loadSettings(sharedPreferences, context, false);

            if (AppSettings.autoRestart) {

                Date lastActivity;
                // Read under the Xibo class lock; a null value means no activity time is known,
                // and then the log step is skipped but the restart still runs.
                synchronized (Xibo.class) {
                    lastActivity = Xibo.lastActivityTime;
                }

                if (lastActivity != null) {
                    final Locale locale = Locale.getDefault();
                    final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
                    Context applicationContext = context.getApplicationContext();
                    Date currentLastActivity;
                    synchronized (Xibo.class) {
                        currentLastActivity = Xibo.lastActivityTime;
                    }
                    // Logged at level 2 with the time formatted as year-month-day
                    // hour:minute:second in the default locale.
                    TaskDispatcher.report(new LogWriter(applicationContext, 2, "Heart Beat", "Application not running since " + dateFormat.format(currentLastActivity)), true);
                }

                // Restart the Player
                Intent activityIntent = new Intent(context, Player.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // CLEAR_TASK together with NEW_TASK clears any activities in the task first, so
                // Player starts fresh rather than resuming a stuck instance.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(activityIntent);
            }
        } else {
            // All is well
            EventBus.getDefault().post(new HeartBeatEvent());

            // Re-arms with the fixed 300000 ms (five minutes), which also overwrites
            // heartBeatInterval with that value.
            scheduleHeartBeat(context, 300000);
        }
    }
}
