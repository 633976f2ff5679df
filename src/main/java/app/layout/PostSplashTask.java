/*
 * Runnable that posts a LayoutExpiredEvent carrying 0, a newly created splash scene and "splash".
 */
package app.layout;

import app.schedule.LayoutExpiredEvent;
import de.greenrobot.event.EventBus;

public final class PostSplashTask implements Runnable {
    @Override
    public final void run() {
        EventBus.getDefault().post(new LayoutExpiredEvent(0, ScheduledScene.createSplash(), "splash"));
    }
}
