package app.layout;

import app.schedule.ExternalScreenShotEvent;
import de.greenrobot.event.EventBus;

public final class NameEventTask implements Runnable {
	public final String path;
	public NameEventTask(String path) {
		this.path = path;
	}

	@Override
	public final void run() {
		// Posts a new ExternalScreenShotEvent carrying the captured path on every run.
		EventBus.getDefault().post(new ExternalScreenShotEvent(path));
	}
}
