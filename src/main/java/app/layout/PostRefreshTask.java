package app.layout;

import app.schedule.LayoutChangedEvent;

public final class PostRefreshTask implements Runnable {
    @Override
    public final void run() {
        // Wrapped as a Runnable so the layout-changed post can run later.
        b3.c_2.b().e(new LayoutChangedEvent());
    }
}
