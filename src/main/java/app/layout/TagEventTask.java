package app.layout;

import app.schedule.NamedString;
import de.greenrobot.event.EventBus;

public final class TagEventTask implements Runnable {
	public final String text;
	public TagEventTask(String text) {
		this.text = text;
	}

	@Override
	public final void run() {
		String text = this.text;
		// Posts a new NamedString carrying the captured text on every run.
		EventBus.getDefault().post(new NamedString(text));
	}
}
