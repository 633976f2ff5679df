/*
 * Repeats a licence check with chained one-shot alarms: each broadcast starts LicenceService and
 * then re-arms itself, one hour ahead when the stored licence status is 1 and 24 hours ahead
 * otherwise.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.settings.AppStatus;

import uk.org.galrivio.xmds.LicenceService;

public class LicenceServiceReceiver extends BroadcastReceiver {
    /**
     * The value is taken as seconds: it is widened to long before multiplying by 1000, so 3600
     * gives 3,600,000 ms and large values cannot overflow int.
     */
    public static void scheduleLicenceCheck(Context context, int ms) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LicenceServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ((long)ms * 1000L), pendingIntent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Start the LicenceService
        Intent licenceServiceIntent = new Intent(context, LicenceService.class);
        context.startService(licenceServiceIntent);

        // Set a new alarm to run the check

        // If the licence state is 1, the interval is 1 hour, otherwise 24 hours
        int interval = (AppStatus.getLicenceStatus(context) == 1) ? 3600 : 86400;
        LicenceServiceReceiver.scheduleLicenceCheck(context, interval);
    }
}
