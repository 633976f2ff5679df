package tasks;

import adspace.exchange.AdErrorReport;
import adspace.exchange.AdspaceExchangeManager;
import adspace.exchange.Creative;

/** The ad's media file failed to play before. */
public final class ReportFaultyCreative extends AdErrorReport {
    public ReportFaultyCreative(AdspaceExchangeManager manager, int kind, Creative ad) {
        super(manager, kind, ad);
    }
}
