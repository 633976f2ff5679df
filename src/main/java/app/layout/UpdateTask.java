package app.layout;

public final class UpdateTask implements Runnable {
	public final Region receiver;
	public UpdateTask(Region receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		// Defers the region's media switch to whichever thread runs this.
		receiver.switchMedia();
	}
}
