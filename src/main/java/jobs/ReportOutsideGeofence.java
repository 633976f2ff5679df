package jobs;

import adspace.exchange.AdErrorReport;
import adspace.exchange.AdspaceExchangeManager;
import adspace.exchange.Creative;

/** The player is outside the ad's geofence. */
public final class ReportOutsideGeofence extends AdErrorReport {
    public ReportOutsideGeofence(AdspaceExchangeManager manager, int kind, Creative ad) {
        super(manager, kind, ad);
    }
}
