package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.apk.DatabaseHelper;
import app.apk.LogCounter;
import app.apk.LogWriter;
import app.apk.StatCounter;
import app.apk.StatRecord;
import standin.cms.CmsStandin;
import app.zalsanex.XmdsBase;

@RunWith(RobolectricTestRunner.class)
public class LogsAndStatsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CmsStandin cms;

    @Before
    public void configure() throws Exception {
        cms = new CmsStandin();
        cms.useAsCms(context);
        AppStatus.setXmdsVersion(context, 7);
        // No sender starts by itself while the test writes rows
        LogCounter.lastCheck = new LocalDateTime();
        StatCounter.lastCheck = new LocalDateTime();
        // Static, so a back-off left by an earlier test is cleared here.
        XmdsBase.logRetryAt = null;
    }

    @After
    public void stopCms() {
        cms.close();
    }

    /**
     * The table name is joined into the SQL and comes only from constants in these tests.
     */
    private int rows(String table) {
        try (Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Writes a play of this layout, under schedule 3, from 10:00:00 to 10:01:30 on 2 January. */
    private void recordPlay(int layoutId) {
        StatRecord record = new StatRecord(context, 3, layoutId);
        record.fromTime = new LocalDateTime(2026, 1, 2, 10, 0, 0);
        record.toTime = new LocalDateTime(2026, 1, 2, 10, 1, 30);
        // run() is called directly, so the row is written before the method returns.
        record.lock = TaskDispatcher.instance;
        record.run();
    }

    @Test
    public void logsAreSubmittedOnceEscapedAndThenDeleted() {
        TaskDispatcher.report(new LogWriter(context, "XFA:Test", "width < height & more"), false);
        cms.soapString("submitLog", "true");

        new LogSender(context).run();

        String logXml = CmsStandin.property(cms.requestsFor("submitLog").get(0), "logXml");
        // The message's less-than sign and ampersand must arrive escaped inside the log XML.
        assertTrue(logXml, logXml.contains("category=\"error\"><method>XFA:Test</method><message>width &lt; height &amp; more</message></trace></log>"));
        // Accepted rows are expected to be deleted.
        assertEquals(0, rows("log"));
    }

    @Test
    public void aRefusedLogSubmissionKeepsTheRowsAndABackOffStopsTheNextTry() {
        TaskDispatcher.report(new LogWriter(context, "XFA:Test", "kept"), false);
        cms.set("submitLog", 429, "text/plain", "", "Retry-After", "60");

        new LogSender(context).run();
        new LogSender(context).run();

        // The second run falls inside the back-off, so only one request may reach the CMS.
        assertEquals(cms.requests.toString(), 1, cms.requestsFor("submitLog").size());
        assertTrue(rows("log") >= 1);
        // Refused rows must not stay flagged as processing, or a later send would skip them.
        try (Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery("SELECT COUNT(*) FROM log WHERE processing = 1", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void statsAreSubmittedAndThenDeleted() {
        recordPlay(21);
        cms.soapString("submitStats", "true");

        new StatsDispatcher(context).run();

        String statXml = CmsStandin.property(cms.requestsFor("submitStats").get(0), "statXml");
        // The duration of 90 s is the 1 min 30 s between fromTime and toTime, with a count of 1.
        assertTrue(statXml, statXml.startsWith("<log><stat type=\"layout\" fromdt=\"2026-01-02 10:00:00\" todt=\"2026-01-02 10:01:30\" layoutid=\"21\" scheduleid=\"3\""));
        assertTrue(statXml, statXml.contains("duration=\"90\" count=\"1\""));
        assertEquals(0, rows("stat"));
    }

    @Test
    public void hourlyStatsCountEachLayoutOfAScheduleApart() {
        // Both plays share schedule 3 and the same hour but differ in layout; each layout is
        // expected to get its own entry, and the finally block restores the static setting.
        AppSettings.aggregationLevel = "Hourly";
        try {
            recordPlay(21);
            recordPlay(22);
            cms.soapString("submitStats", "true");

            new StatsDispatcher(context).run();

            String statXml = CmsStandin.property(cms.requestsFor("submitStats").get(0), "statXml");
            assertTrue(statXml, statXml.contains("layoutid=\"21\"") && statXml.contains("layoutid=\"22\""));
        } finally {
            AppSettings.aggregationLevel = "Individual";
        }
    }
}
