package app.report;

import java.io.File;
import java.util.concurrent.Callable;

import org.acra.interaction.ReportInteraction;

import crashlog.CrashLog;

/**
 * Runs one ACRA report interaction on a report file with the owner's context and prefs. The
 * Boolean is whatever performInteraction returns.
 */
public final class ReportInteractionCallable implements Callable<Boolean> {
    public final ReportInteraction interaction;
    public final DeviceStats owner;
    public final File reportFile;

    public ReportInteractionCallable(ReportInteraction report, DeviceStats collection, File file) {
        this.interaction = report;
        this.owner = collection;
        this.reportFile = file;
    }

    @Override
    public final Boolean call() {
        CrashLog log = CrashLog.INSTANCE;
        return Boolean.valueOf(this.interaction.performInteraction(this.owner.context, this.owner.prefs, this.reportFile));
    }
}
