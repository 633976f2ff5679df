/*
 * Asks the region's current media to expire now: unless it is suspended, it is marked
 * expiryDelayed and its expiryTask is queued on the player's UI thread; any exception is only
 * logged.
 */
package app.layout;

import app.media.MediaWidget;
import timber.log.Timber;

public final class RegionNextTask implements Runnable {
	public final Region region;
	public RegionNextTask(Region region) {
		this.region = region;
	}
	
	@Override
	public final void run() {
		try {
			Timber.tag("XFA:Region").i("regionNext: %s", region.getLogName());
			MediaWidget mediaWidget = region.currentMedia();
			if (!mediaWidget.isSuspended()) {
				mediaWidget.expiryDelayed = true;
				mediaWidget.player.runOnUiThread(mediaWidget.expiryTask);
			}
		} catch (Exception e) {
			Timber.tag("XFA:Region").e("regionNext: %s", region.getLogName());
		}
	}
}
