package app.layout;

public final class ResetFlagTask implements Runnable {
	public final DisplayManager receiver;
	public ResetFlagTask(DisplayManager receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		// Only clears the owner's actionInProgress flag; does nothing else.
		receiver.actionInProgress = false;
	}
}
