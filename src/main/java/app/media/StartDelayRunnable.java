/*
 * Starts the owning MediaWidget at position 0 when run, logging the uptime tick first. A
 * NullPointerException is only logged. Any other exception is reported through TaskDispatcher when
 * the owner has a player, or logged otherwise, and then a retry is scheduled.
 */
package app.media;

import android.os.SystemClock;
import android.util.Log;

import app.apk.LogWriter;
import app.apk.ErrorMessages;
import app.settings.TaskDispatcher;
import timber.log.Timber;

public final class StartDelayRunnable implements Runnable {
	
	public final MediaWidget owner;
	
	public StartDelayRunnable(MediaWidget owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {

		Timber.tag(owner.logPrefix).d("startWithDelay: %s, current tick: %s", owner.getDescription(), SystemClock.uptimeMillis());
		try	{					
			owner.start(0);

		} catch (NullPointerException npe) {								
			Log.e(owner.logPrefix, "startWithDelay: NPE");

		} catch (Exception e) {
			if (owner.player != null) {
				LogWriter err = new LogWriter(owner.player.getApplicationContext(), 2, owner.logPrefix,
						ErrorMessages.appendExceptionMessage(e, new StringBuilder("startWithDelay: Exception starting media: ")));
				TaskDispatcher.report(err, true);				
			} else {
				Log.e(owner.logPrefix, "startWithDelay: Player unavailable: " + e.getMessage());
			}
			
			if (owner.retryTask != null && owner.handler != null) {
				// 2 * 250 gives a 500 ms delay, and the retry is posted only when both retryTask
				// and handler are set.
				owner.handler.postDelayed(owner.retryTask, (2 * 250));
			}
		}
	}
}
