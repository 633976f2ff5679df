/*
 * Checks that ExternalScreenShotReceiver, given an ACTION_SEND intent with a file URI in
 * EXTRA_STREAM, posts an ExternalScreenShotEvent carrying the file's path to the default EventBus,
 * and does so only when the shared type is an image. The Subscriber is registered and unregistered
 * around each test and collects each event's value in order.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import app.schedule.ExternalScreenShotEvent;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExternalScreenShotReceiverTest {
    public static class Subscriber {
        public final List<String> paths = new ArrayList<>();

        public void onEvent(ExternalScreenShotEvent event) {
            paths.add(event.value);
        }
    }

    private final Subscriber subscriber = new Subscriber();

    @Before
    public void register() {
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * Builds the same intent every time with only the MIME type varying, so the two tests differ
     * in that alone.
     */
    private void share(String type) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/shot.png"));
        new ExternalScreenShotReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void sharedImageReachesTheDefaultBusAsItsPath() {
        share("image/png");
        assertEquals(List.of("/sdcard/shot.png"), subscriber.paths);
    }

    @Test
    public void sharedNonImageIsNotPosted() {
        share("text/plain");
        assertEquals(List.of(), subscriber.paths);
    }
}
