/*
 * Posts an UpdateScheduleEvent and then a StartupEvent on the default EventBus, in that order,
 * only while the DisplayManager is running; otherwise it does nothing.
 */
package app.layout;

import app.schedule.StartupEvent;
import app.schedule.UpdateScheduleEvent;
import de.greenrobot.event.EventBus;

public final class StartupEventsTask implements Runnable {
	public final DisplayManager owner;
	public StartupEventsTask(DisplayManager owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.running) {
			EventBus.getDefault().post(new UpdateScheduleEvent());
			EventBus.getDefault().post(new StartupEvent());
		}

	}
}
