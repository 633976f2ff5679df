package app.layout;

import app.schedule.MediaSwitchedEvent;

public final class ReportPostTask implements Runnable {
	@Override
	public final void run() {
		// Posts a fresh MediaSwitchedEvent on every run and holds no state.
		b3.c_2.b().e(new MediaSwitchedEvent());
	}
}
