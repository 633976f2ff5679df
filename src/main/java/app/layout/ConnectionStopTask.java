package app.layout;

import java.util.logging.Level;

import app.drawable.StaticFileServer;

public final class ConnectionStopTask implements Runnable {
	public final DisplayManager displayManager;
	public ConnectionStopTask(DisplayManager displayManager) {
		this.displayManager = displayManager;
	}

	@Override
	public final void run() {
		DisplayManager owner = this.displayManager;
		owner.stopXmr();
		StaticFileServer webServer = owner.webServer;
		if (webServer != null) {
			// Teardown runs only when the server was started; otherwise webServer is left set.
			if (webServer.wasStarted()) {
				webServer.stop();
				// Cleared even when closing failed, after the failure is logged.
				owner.webServer = null;
			}
		}
	}
}
