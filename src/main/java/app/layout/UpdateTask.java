/*
 * Runnable that calls switchMedia on the captured region each time it runs.
 */
package app.layout;

public final class UpdateTask implements Runnable {
	public final Region region;
	public UpdateTask(Region region) {
		this.region = region;
	}

	@Override
	public final void run() {
		region.switchMedia();
	}
}
