/*
 * Forwards shared images: when the broadcast has an image MIME type and an EXTRA_STREAM Uri, it
 * posts an ExternalScreenShotEvent carrying that Uri's path; any other intent is ignored.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.greenrobot.event.EventBus;

import app.schedule.ExternalScreenShotEvent;

public class ExternalScreenShotReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String type = intent.getType();
        // Intents without a MIME type are dropped here because startsWith on null would throw.
        if (type == null) return;
        if (type.startsWith("image/")) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (uri == null) return;

            String path = uri.getPath();

            EventBus.getDefault().post(new ExternalScreenShotEvent(path));
        }
    }
}
