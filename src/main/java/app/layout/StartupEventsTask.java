package app.layout;

import app.schedule.StartupEvent;
import app.schedule.SwitchFlag;

public final class StartupEventsTask implements Runnable {
	public final DisplayManager owner;
	public StartupEventsTask(DisplayManager owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (owner.running) {
			b3.c_2.b().e(new SwitchFlag());
			b3.c_2.b().e(new StartupEvent());
		}

	}
}
