package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import app.schedule.UpdateScheduleEvent;

/**
 * Holds no state; each broadcast posts one UpdateScheduleEvent event and does nothing else.
 */
public class ScheduleChangeReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Post a schedule change event.
        EventBus.getDefault().post(new UpdateScheduleEvent());
    }
}
