package report;

import android.content.Context;

import app.apk.LogWriter;
import app.settings.TaskDispatcher;

import java.util.Collections;

import org.acra.data.CrashReportData;
import org.acra.data.StringFormat;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Hands a crash report to the CMS through the app's log: it is written as an error entry into the
 * log table, which the log sender submits with the next batch.
 */
public class CmsReportSender implements ReportSender {
    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        String report;
        try {
            report = StringFormat.KEY_VALUE_LIST.toFormattedString(errorContent, Collections.emptyList(), "\n", "\n\t", false);
        } catch (Exception e) {
            throw new ReportSenderException("Unable to format the crash report", e);
        }
        // Written at once: the sender's process may end as soon as this returns.
        TaskDispatcher.report(new LogWriter(context.getApplicationContext(), 1, "ACRA", report), false);
    }
}
