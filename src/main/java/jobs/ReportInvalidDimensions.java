package jobs;

import adspace.exchange.AdErrorReport;
import adspace.exchange.AdspaceExchangeManager;
import adspace.exchange.Creative;

/** The ad's aspect ratio does not fit the region. */
public final class ReportInvalidDimensions extends AdErrorReport {
    public ReportInvalidDimensions(AdspaceExchangeManager manager, int kind, Creative ad) {
        super(manager, kind, ad);
    }
}
