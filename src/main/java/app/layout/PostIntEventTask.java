package app.layout;

import app.schedule.NextScheduleMessage;

/**
 * Posts a NextScheduleMessage carrying the value fixed at construction.
 */
public final class PostIntEventTask implements Runnable {
    public final int value;

    @Override
    public final void run() {
        int value = this.value;
        b3.c_2.b().e(new NextScheduleMessage(value));
    }

    public PostIntEventTask(int value) {
        this.value = value;
    }
}
