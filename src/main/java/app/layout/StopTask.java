/*
 * Runnable that calls regionExit on the captured region when run.
 */
package app.layout;

public final class StopTask implements Runnable {
	public final Region region;
	public StopTask(Region region) {
		this.region = region;
	}

	@Override
	public final void run() {
		region.regionExit();
	}
}
