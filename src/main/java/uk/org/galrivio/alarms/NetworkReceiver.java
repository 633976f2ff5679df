package uk.org.galrivio.alarms;

import network.NetworkStatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import app.apk.LogWriter;

import app.schedule.CollectNowEvent;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;


import app.settings.TaskDispatcher;
import app.settings.AppStatus;
import app.settings.AppSettings;

import de.greenrobot.event.EventBus;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Store the last time we were disconnected (don't overwrite if we were already disconnected
        // as this will keep getting called)
        if (!NetworkStatus.isConnected(context)) {
            if (NetworkStatus.disconnectedSince == null) {
                NetworkStatus.disconnectedSince = new DateTime();
            }
        } else {
            // We're connected, so reset
            NetworkStatus.disconnectedSince = null;
        }

        // Both flags stay false when the intent has no extras; they are only used in the log
        // lines.
        boolean noConnectivity = false;
        boolean failover = false;

        // Extras do not affect the connected decision, which comes from NetworkStatus alone.
        Bundle extras = intent.getExtras();

        if (extras != null) {
            noConnectivity = extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            failover = extras.getBoolean(ConnectivityManager.EXTRA_IS_FAILOVER, false);
        }

        // Are we connected?
        if (NetworkStatus.isConnected(context)) {
            // Connected.
            TaskDispatcher.report(new LogWriter(context.getApplicationContext(), 2, "XFA:NetworkReceiver", "Network change: connected. EXTRA_NO_CONNECTIVITY is " + noConnectivity + ", FAILOVER_CONNECTION is " + failover), true);

            // Are we due a collect?
            LocalDateTime nextPossibleCollectDate = new LocalDateTime().minusMillis(AppSettings.collectInterval);
            // Read once into a local so the null check and the comparison see the same value.
            LocalDateTime lastCheck = AppStatus.lastCheck;
            LocalDateTime lastCollectDate = (lastCheck == null) ? new LocalDateTime().minusYears(1) : lastCheck;
            if (lastCollectDate.isBefore(nextPossibleCollectDate)) {
                // Request a Collect
                // Posting the event is the only action taken when a collect is due.
                EventBus.getDefault().post(new CollectNowEvent());
            }
        } else {
            // We don't have a network
            TaskDispatcher.report(new LogWriter(context.getApplicationContext(), 2, "XFA:NetworkReceiver", "Network change: disconnected. EXTRA_NO_CONNECTIVITY is " + noConnectivity + ", FAILOVER_CONNECTION is " + failover), true);
        }
    }
}
