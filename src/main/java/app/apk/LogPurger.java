/*
 * Runnable that deletes every row of the log table and ignores any error from the delete.
 */
package app.apk;

import android.content.Context;

import app.settings.TaskDispatcher;

public final class LogPurger implements Runnable {
	public TaskDispatcher lock;

	public Context context;

	public LogPurger(Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
        Thread.currentThread();
		// Takes lock's monitor and releases it at once, so a holder of that lock delays the purge.
		// lock must be set before run, because a null lock throws here, outside the try.
		synchronized (lock) {}
		try {
			DatabaseHelper.getInstance(context).getWritableDatabase().execSQL("DELETE FROM log");
		} catch (Exception ignored) {}
	}
}
