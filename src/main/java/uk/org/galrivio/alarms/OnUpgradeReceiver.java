/*
 * On each broadcast, sets AppSettings.serverChanged, logs the upgrade at level 2 through
 * TaskDispatcher, then launches the Player activity.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.apk.LogWriter;

import app.settings.TaskDispatcher;
import app.settings.AppSettings;

import uk.org.galrivio.player.Player;

public class OnUpgradeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        AppSettings.serverChanged = true;

        TaskDispatcher.report(new LogWriter(context.getApplicationContext(), 2, "OnUpgradeReceiver - onReceive", "Application Upgraded, restarting."), true);

        // Restart the Player
        Intent activityIntent = new Intent(context, Player.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // SINGLE_TOP, unlike the CLEAR_TASK used by the other receivers, delivers the intent to a
        // Player already at the top of its task instead of creating a new one.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(activityIntent);
    }
}
