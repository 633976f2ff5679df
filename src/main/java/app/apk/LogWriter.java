/*
 * Runnable that writes one log line to the log table, then decides whether to hand a LogSender to
 * the TaskDispatcher executor. Lines in the audit category are kept only when AppSettings.logLevel
 * is "audit". Lines with an empty message or category are dropped. After each insert, the shared
 * LogCounter state is read and updated under the static LOCK, so concurrent writers cannot both
 * pass the check and start two sends.
 */
package app.apk;

import android.content.ContentValues;
import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.xml.XmlEscapers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDateTime;

import app.settings.TaskDispatcher;
import app.settings.LogSender;
import app.settings.AppSettings;

import uk.org.galrivio.player.Xibo;

public final class LogWriter implements Runnable {
	public static final Object LOCK = new Object();

	public Context context;
	public TaskDispatcher lock;
	public Date time;
	public String category;
	public String method;
	public String message;

	/**
	 * This constructor always uses the "error" category. The four-argument constructor chooses the
	 * category from its type argument.
	 */
	public LogWriter(Context context, String method, String message) {
        this.context = context;
        time = new Date();
        category = "error";
        this.method = method;
        this.message = message;
	}

	@Override
	public final void run() {
        Thread.currentThread();
		// lock must be non-null. The empty block only waits until any current holder of the
		// monitor releases it.
		synchronized (lock) {}
		// A non-audit category always passes this test. For example, logLevel "error" with
		// category "audit" skips the write.
		if (AppSettings.logLevel.equals("audit") || !category.equals("audit")) {
			if (!Strings.isNullOrEmpty(message))
				if (!Strings.isNullOrEmpty(category)) {
					// The stored text is the XML-escaped form of the message, so "&" is saved as
					// "&amp;".
					message = XmlEscapers.xmlContentEscaper().escape(message);

					try {
						// Database writable
						DateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						ContentValues content = new ContentValues();
						// time is taken when the writer is constructed, not when run executes.
						content.put("dt", sdf.format(time));
						content.put("cat", category);
						content.put("method", method);
						content.put("message", message);
						DatabaseHelper.getInstance(context).getWritableDatabase()
								.insert("log", null, content);

						synchronized (LOCK) {
                            LocalDateTime checkTime = new LocalDateTime();
							// Counting happens only when the last check is more than 60 seconds
							// old. For example, a check 30 seconds ago skips counting altogether.
							if (LogCounter.getLastCheck().isBefore(checkTime.minusSeconds(60))) {
                                long totalLogsToSend = LogCounter.countLogEntries(context);
								// A send starts when 500 or more rows are waiting, or when any
								// rows wait and the last check is over five minutes old. For
								// example, 120 rows with a check three minutes ago keeps waiting.
								// The boolean passed to LogSender marks the case of 500 or more.
								if (totalLogsToSend >= 500
										|| (totalLogsToSend > 0 && LogCounter.getLastCheck()
												.isBefore(new LocalDateTime().minusMinutes(5)))) {
									LogSender logSender = new LogSender(context,
											totalLogsToSend >= 500);
									if (Xibo.isXmdsAvailable())
										TaskDispatcher.instance.executor
												.execute(logSender);

									// lastCheck moves forward even when XMDS is unavailable and
									// nothing was queued, so the next attempt waits at least
									// another minute.
									LogCounter.lastCheck = new LocalDateTime();
								}
							}
						}
					} catch (Exception ignored) {}
				} else
					return;
			else
				return;
		} else
			return;
	}

	/**
	 * A type of 1 gives "error"; every other value gives "audit".
	 */
	public LogWriter(Context context, int type, String method, String message) {
	    this.context = context;
	    this.time = new Date();
        this.category = type == 1 ? "error" : "audit";
        this.method = method;
        this.message = message;
	}
}
