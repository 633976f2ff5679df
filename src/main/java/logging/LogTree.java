package logging;

import android.content.Context;
import android.util.Log;

import app.apk.LogWriter;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;

import timber.log.Timber;

/**
 * The Timber tree the Application plants: it writes each log line at or above the log level
 * (AppSettings.logLevel) into the app's log table, from where LogSender submits it to the CMS.
 * At "audit" every line passes and goes in as an audit entry; at any other level only errors do.
 */
public final class LogTree extends Timber.Tree {
    public final Context context;

    public LogTree(Context context) {
        this.context = context;
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= ("audit".equals(AppSettings.logLevel) ? Log.VERBOSE : Log.ERROR);
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // LogWriter stores type 1 as "error" and any other type as "audit".
        TaskDispatcher.report(new LogWriter(context, priority >= Log.ERROR ? 1 : 2, tag == null ? "" : tag, message), true);
    }
}
