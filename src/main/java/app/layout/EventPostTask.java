package app.layout;

import app.schedule.ExecuteActionEvent;
import app.xfa.action.XfaAction;
import de.greenrobot.event.EventBus;

public final class EventPostTask implements Runnable {
	public final XfaAction action;
	public EventPostTask(XfaAction action) {
		this.action = action;
	}

	@Override
	public final void run() {
		// Wraps the captured action in a new ExecuteActionEvent on each run.
		EventBus.getDefault().post(new ExecuteActionEvent(action));
	}
}
