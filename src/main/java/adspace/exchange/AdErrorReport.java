package adspace.exchange;

/**
 * Tells an ad's error URLs, in the background, why the player passed it over: kind 1, it cannot be
 * shown here or now (VAST error 400); kind 2, its media file cannot be played (VAST error 405).
 */
public abstract class AdErrorReport implements Runnable {
    public final AdspaceExchangeManager manager;
    public final Creative ad;
    public final int errorCode;

    protected AdErrorReport(AdspaceExchangeManager manager, int kind, Creative ad) {
        this.manager = manager;
        this.ad = ad;
        this.errorCode = kind == 1 ? 400 : 405;
    }

    @Override
    public final void run() {
        AdspaceExchangeManager.reportErrors(ad.errorUrls, errorCode);
    }
}
