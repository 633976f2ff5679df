package jobs;

import adspace.exchange.AdErrorReport;
import adspace.exchange.AdspaceExchangeManager;
import adspace.exchange.Creative;

/** The ad's media file is still downloading. */
public final class ReportDownloading extends AdErrorReport {
    public ReportDownloading(AdspaceExchangeManager manager, int kind, Creative ad) {
        super(manager, kind, ad);
    }
}
