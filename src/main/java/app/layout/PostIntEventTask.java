package app.layout;

import app.schedule.NextScheduleMessage;
import de.greenrobot.event.EventBus;

/**
 * Posts a NextScheduleMessage carrying the value fixed at construction.
 */
public final class PostIntEventTask implements Runnable {
    public final int value;

    @Override
    public final void run() {
        EventBus.getDefault().post(new NextScheduleMessage(value));
    }

    public PostIntEventTask(int value) {
        this.value = value;
    }
}
