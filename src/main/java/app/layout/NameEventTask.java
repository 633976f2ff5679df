package app.layout;

import app.schedule.NamedString;
import de.greenrobot.event.EventBus;

public final class NameEventTask implements Runnable {
	public final String text;
	public NameEventTask(String text) {
		this.text = text;
	}

	@Override
	public final void run() {
		String text = this.text;
		// Posts a new NamedString carrying the captured text on every run.
		EventBus.getDefault().post(new NamedString(text));
	}
}
