/*
 * Runs when the boot delay alarm fires: it reloads settings and launches Player in a new, cleared
 * task, but only if startOnBoot is still enabled and the player has not been recently active.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.settings.AppSettings;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;

public class StartPlayerReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent startPlayerReceiverIntent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        AppSettings.loadSettings(sharedPreferences, context, false);


        // Checking startOnBoot again picks up a setting turned off during the delay; the activity
        // check avoids relaunching a player that reports recent activity.
        if (!Xibo.isRecentlyActive() && AppSettings.startOnBoot) {
            // Restart the Player
            Intent activityIntent = new Intent(context, Player.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(activityIntent);
        }
    }
}
