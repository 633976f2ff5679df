package app.report.collect;

import app.async.ReportBuilder;
import checks.Preconditions;
import org.acra.collector.Collector;
import org.acra.collector.CollectorException;
import reporting.AcraLog;

/**
 * Runs one collector against the config's primary and secondary inputs, writing into the given
 * report data.
 */
public final class CollectorRunnable implements Runnable {
    public final Collector collector;
    public final ReportBuilder builder;
    public final CrashConfig owner;
    public final ReportData reportData;

    public CollectorRunnable(Collector collector, CrashConfig config, ReportBuilder reportBuilder, ReportData reportData) {
        this.collector = collector;
        this.owner = config;
        this.builder = reportBuilder;
        this.reportData = reportData;
    }

    @Override
    public final void run() {
        Collector collector = this.collector;
        CrashConfig crashConfig = this.owner;
        ReportBuilder reportBuilder = this.builder;
        ReportData crashReportData = this.reportData;
        Preconditions.checkParameterNotNull("$collector", collector);
        Preconditions.checkParameterNotNull("this$0", crashConfig);
        Preconditions.checkParameterNotNull("$builder", reportBuilder);
        Preconditions.checkParameterNotNull("$crashReportData", crashReportData);
        // A collector failure is logged as a warning and not rethrown; CollectorException gets an
        // empty message, any other Throwable names the collector class.
        try {
            AcraLog instance = AcraLog.instance;
            collector.collect(crashConfig.primary, crashConfig.secondary, reportBuilder, crashReportData);
        } catch (CollectorException e) {
            AcraLog.log.warn(AcraLog.tag, "", e);
        } catch (Throwable th) {
            AcraLog.log.warn(AcraLog.tag, "Error in collector " + collector.getClass().getSimpleName(), th);
        }
    }
}
