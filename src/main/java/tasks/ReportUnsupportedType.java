package tasks;

import adspace.exchange.AdErrorReport;
import adspace.exchange.AdspaceExchangeManager;
import adspace.exchange.Creative;

/** The ad's media file is neither a video nor an image. */
public final class ReportUnsupportedType extends AdErrorReport {
    public ReportUnsupportedType(AdspaceExchangeManager manager, int kind, Creative ad) {
        super(manager, kind, ad);
    }
}
