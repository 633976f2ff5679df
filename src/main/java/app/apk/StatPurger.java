/*
 * Runnable that briefly takes lock's monitor, then deletes every row of the stat table, ignoring
 * any error from the delete.
 */
package app.apk;

import android.content.Context;

import app.settings.TaskDispatcher;

public final class StatPurger implements Runnable {
	public TaskDispatcher lock;

	public Context context;

	public StatPurger(Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
        Thread.currentThread();
		// A null lock throws here, outside the try, so run ends with that exception and no rows
		// are deleted.
		synchronized (lock) {}
		try {
			DatabaseHelper.getInstance(context).getWritableDatabase()
					.execSQL("DELETE FROM stat");
		} catch (Exception ignored) {}
	}
}
