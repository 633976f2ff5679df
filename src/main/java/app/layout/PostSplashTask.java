package app.layout;

import app.schedule.IndexedItem;

public final class PostSplashTask implements Runnable {
    @Override
    public final void run() {
        // Wrapped as a Runnable so posting the splash scene can run later.
        b3.c_2.b().e(new IndexedItem(0, ScheduledScene.createSplash(), "splash"));
    }
}
