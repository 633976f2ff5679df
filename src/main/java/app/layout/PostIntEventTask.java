package app.layout;

import app.schedule.NextScheduleMessage;
import de.greenrobot.event.EventBus;

/**
 * Posts a NextScheduleMessage carrying the scheduleId fixed at construction.
 */
public final class PostIntEventTask implements Runnable {
    public final int scheduleId;

    @Override
    public final void run() {
        EventBus.getDefault().post(new NextScheduleMessage(scheduleId));
    }

    public PostIntEventTask(int scheduleId) {
        this.scheduleId = scheduleId;
    }
}
