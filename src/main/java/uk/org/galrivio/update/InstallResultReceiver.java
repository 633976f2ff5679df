/*
 * Turns the installer's result broadcast into one log entry, written through TaskDispatcher: an
 * audit entry "Update installed." on success, otherwise an error entry with the status code and
 * message.
 */
package uk.org.galrivio.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.apk.LogWriter;
import app.settings.TaskDispatcher;

/**
 * Receives the result of an install committed through a PackageInstaller session
 * (InstallService.installViaSession) and logs it.
 */
public class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing status counts as failure, so a broadcast without one is logged as an error.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        boolean installed = status == PackageInstaller.STATUS_SUCCESS;
        TaskDispatcher.report(new LogWriter(context.getApplicationContext(), installed ? 2 : 1, "InstallService - installViaSession",
                (installed ? "Update installed." : "Update not installed, status " + status + ": " + message)), true);
    }
}
