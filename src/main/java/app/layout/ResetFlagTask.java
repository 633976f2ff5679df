/*
 * Sets the captured DisplayManager's actionInProgress flag back to false each time it runs.
 */
package app.layout;

public final class ResetFlagTask implements Runnable {
	public final DisplayManager displayManager;
	public ResetFlagTask(DisplayManager displayManager) {
		this.displayManager = displayManager;
	}

	@Override
	public final void run() {
		displayManager.actionInProgress = false;
	}
}
