package app.layout;

import app.schedule.ExternalScreenShotEvent;
import de.greenrobot.event.EventBus;

public final class NameEventTask implements Runnable {
	public final String text;
	public NameEventTask(String text) {
		this.text = text;
	}

	@Override
	public final void run() {
		// Posts a new ExternalScreenShotEvent carrying the captured text on every run.
		EventBus.getDefault().post(new ExternalScreenShotEvent(text));
	}
}
