package app.layout;

public final class StopTask implements Runnable {
	public final Region receiver;
	public StopTask(Region receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		// Defers regionExit to whichever thread executes this task.
		receiver.regionExit();
	}
}
