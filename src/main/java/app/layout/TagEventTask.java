package app.layout;

import app.schedule.ExternalScreenShotEvent;
import de.greenrobot.event.EventBus;

public final class TagEventTask implements Runnable {
	public final String text;
	public TagEventTask(String text) {
		this.text = text;
	}

	@Override
	public final void run() {
		// Posts a new ExternalScreenShotEvent carrying the captured text on every run.
		EventBus.getDefault().post(new ExternalScreenShotEvent(text));
	}
}
