/*
 * Runnable that posts a fresh LayoutChangedEvent on the default EventBus when run.
 */
package app.layout;

import app.schedule.LayoutChangedEvent;
import de.greenrobot.event.EventBus;

public final class PostRefreshTask implements Runnable {
    @Override
    public final void run() {
        EventBus.getDefault().post(new LayoutChangedEvent());
    }
}
