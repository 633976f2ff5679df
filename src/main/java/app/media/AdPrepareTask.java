package app.media;

import exceptions.NoAdException;
import adspace.exchange.Creative;
import timber.log.Timber;

/**
 * Background job started from AdMedia.markFinished. It installs a fetched creative, or a spacer
 * when there is no ad, as the owner's currentMedia. preparing is cleared afterwards even when this
 * fails.
 */
public final class AdPrepareTask implements Runnable {
    public final AdMedia owner;

    public AdPrepareTask(AdMedia owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        AdMedia asset = owner;
        MediaWidget newWidget = null;

        try {
            // Try to discover our ad
            try {
                Creative nativeAd = asset.player.displayManager.getAdspaceManager().getAd(asset.partnerId, 0, 0, true);
                newWidget = MediaWidget.createNativeWidget(asset.player, asset.scene, asset.region, nativeAd);
            } catch (NoAdException noAdEx) {
                // We have no ad, so turn ourselves into a spacer
                // for the time being.
                Timber.tag("XFA:SSP").e("prepareAd: %s, no ad available, creating spacer", asset.getDescription());
                newWidget = MediaWidget.createSpacer(asset.player, asset.scene, asset.region, asset.mediaId);
            }

            // Set the new ad
            asset.currentMedia = newWidget;

            // Mark ready / finished.
            newWidget.markReady();
            // The new widget is marked ready before finished, the same order AdMedia itself relies
            // on.
            newWidget.markFinished();

            // Should we be running?
            if (asset.started) {
                // Start it.
                asset.resetState();
                // start was called while this was preparing, so the ad is started here and its
                // start and end times copied up to the owner.
                asset.currentMedia.start(0);

                // Record the start/end
                asset.startUptimeMillis = asset.currentMedia.startUptimeMillis;
                asset.endUptimeMillis = asset.currentMedia.endUptimeMillis;
            }
        } catch (Exception e) {
            // Any other failure is only logged. currentMedia may already point at the new widget
            // by then.
            Timber.tag("XFA:SSP").e("prepareAd: %s, e = %s", asset.getDescription(), e.getMessage());
        }

        // Set preparing to false
        asset.preparing = false;
    }
}
