package app.layout;

import java.util.ArrayList;
import java.util.logging.Level;

public final class ConnectionStopTask implements Runnable {
	public final DisplayManager receiver;
	public ConnectionStopTask(DisplayManager receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		DisplayManager owner = this.receiver;
		owner.stopXmr();
		d3.a_2 webServer = owner.webServer;
		if (webServer != null) {
			// Teardown runs only when both c and e are non-null; otherwise webServer is left set.
			boolean wasAlive = webServer.c != null && webServer.e != null;
			if (wasAlive) {
				d3.a_2 server = owner.webServer;
				try {
					d3.a_2.g(server.c);
					d3.a_2.f_2 connectionHandlerThreadCollection =
							(d3.a_2.f_2) server.f;
					// Copied first so the loop walks a snapshot rather than the live collection b.
					ArrayList<d3.a_2.b_2> connectionHandlerThreadList =
							new ArrayList<d3.a_2.b_2>(
									connectionHandlerThreadCollection.b);

					for (d3.a_2.b_2
							connectionHandlerThread:
							connectionHandlerThreadList) {
						d3.a_2.g(
								connectionHandlerThread.c);
						d3.a_2.g(
								connectionHandlerThread.d);
					}
					Thread serverThread = server.e;
					if (serverThread != null) {
						// Blocks the calling thread until the server thread ends.
						serverThread.join();
					}
				} catch (Exception e) {
					d3.a_2.k.log(Level.SEVERE,
							"Could not stop all connections", e);
				}
				// Cleared even when closing failed, after the failure is logged.
				owner.webServer = null;
			}
		}
	}
}
