package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import app.apk.DatabaseHelper;
import app.apk.ErrorMessages;
import app.apk.LogCounter;
import app.apk.LogWriter;
import app.zalsanex.XmdsClientFactory;
import app.zalsanex.XmdsBase;
import uk.org.galrivio.player.Xibo;

public final class LogSender implements Runnable
{
    public Context context;
    public boolean repeat;

    public LogSender(Context context)
    {
        this.context = context;
    }

    public LogSender(Context context, boolean repeat)
    {
        this.context = context;
        this.repeat = repeat;
    }

    public final void sendLogs()
    {
        // One sender at a time: each claims the oldest rows, sends and deletes them before the next
        synchronized (LogSender.class)
        {
            try
            {
                // Tidy up the table based on maxLogAge
                SQLiteDatabase db = DatabaseHelper.getInstance(this.context).getDatabase();

                if (AppSettings.maxLogAge != 0) {
                    final LocalDateTime dateMaxAge = new LocalDateTime().minusDays(AppSettings.maxLogAge);
                    int deleted = db.delete("log", "dt < ?", new String[]{dateMaxAge.toString("yyyy-MM-dd HH:mm:ss", Locale.getDefault())});

                    if (deleted > 0) {
                        // Log this.
                        TaskDispatcher.report(new LogWriter(this.context, 2, "LogDispatch", "Deleted " + deleted + " logs older than " + dateMaxAge.toString("yyyy-MM-dd HH:mm:ss", Locale.getDefault())), true);
                    }
                }

                // Stop here unless the player is enabled
                if (!Xibo.isXmdsAvailable())
                    return;

                // Flag a bunch of the oldest records for processing
                ContentValues values = new ContentValues();
                values.put("processing", 1);

                int affected = db.update("log", values, "_id IN (SELECT _id FROM log ORDER BY _id LIMIT ?)", new String[]{"100"});

                if (affected <= 0)
                    return;

                // Get the messages to send
                int indexDate;
                int indexCat;
                int indexMethod;
                int indexMessage;

                StringBuilder sb = new StringBuilder();
                sb.append("<log>");

                Cursor c = db.query("log", new String[]{"dt", "cat", "method", "message"}, "processing = ?",
                        new String[]{"1"}, null, null, "dt ASC");

                try {
                    c.moveToFirst();

                    indexDate = c.getColumnIndex("dt");
                    indexCat = c.getColumnIndex("cat");
                    indexMethod = c.getColumnIndex("method");
                    indexMessage = c.getColumnIndex("message");

                    // Append the log messages in the form of traces
                    while (!c.isAfterLast()) {
                        sb.append("<trace date=\"" + escapeXml(c.getString(indexDate)) + "\" category=\"" + escapeXml(c.getString(indexCat)) + "\"><method>" + escapeXml(c.getString(indexMethod)) + "</method><message>" + c.getString(indexMessage) + "</message></trace>");
                        c.moveToNext();
                    }
                } finally {
                    c.close();
                }

                sb.append("</log>");

                // Send.
                XmdsClientFactory.create(this.context).submitLog(sb.toString());

                // Drop them from the DB
                db.delete("log", "processing = ?", new String[]{"1"});

                // We managed to sync with the server. Update the lastCheck attr
                LogCounter.lastCheck = new LocalDateTime();
            }
            catch (Exception e)
            {
                // Clean up the processing column
                try {
                    ContentValues values = new ContentValues();
                    values.put("processing", 0);

                    DatabaseHelper.getInstance(this.context).getDatabase().update("log", values, null, null);
                } catch (Exception ignored) {}

                TaskDispatcher.report(new LogWriter(this.context, 2, "LogDispatch", ErrorMessages.appendExceptionMessage(e, new StringBuilder("Problem sending logs to CMS: "))), true);
            }
        }
    }

    // Escape text for use in the XML document, missing values stay as "null"
    private static String escapeXml(String text)
    {
        return text == null ? "null" : TextUtils.htmlEncode(text);
    }

    @Override
    public final void run()
    {
        // Check to see if we are waiting for an XMDS call to succeed before trying again
        LocalDateTime retryAt = XmdsBase.logRetryAt;

        if ((retryAt == null ? new LocalDateTime().minusYears(1) : retryAt).isAfter(new LocalDateTime())) {
            LocalDateTime retryUntil = XmdsBase.logRetryAt;
            TaskDispatcher.report(new LogWriter(this.context, 2, "XFA:LogDispatch", "run: XMDS has told us to back-off until " + (retryUntil == null ? new LocalDateTime().minusYears(1) : retryUntil).toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))), true);
            return;
        }

        if (this.repeat) {
            int i = 3;

            while (i > 0) {
                try {
                    sendLogs();
                    Thread.sleep(10000);
                    i--;
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        } else {
            sendLogs();
        }
    }
}
