package app.layout;

import app.schedule.MediaSwitchedEvent;
import de.greenrobot.event.EventBus;

/**
 * Posts a new MediaSwitchedEvent to the default EventBus each time it runs.
 */
public final class ReportPostTask implements Runnable {
	@Override
	public final void run() {
		EventBus.getDefault().post(new MediaSwitchedEvent());
	}
}
