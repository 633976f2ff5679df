package app.layout;

import app.schedule.NamedString;

public final class NameEventTask implements Runnable {
	public final String text;
	public NameEventTask(String text) {
		this.text = text;
	}

	@Override
	public final void run() {
		String text = this.text;
		// Posts a new NamedString carrying the captured text on every run.
		b3.c_2.b().e(new NamedString(text));
	}
}
