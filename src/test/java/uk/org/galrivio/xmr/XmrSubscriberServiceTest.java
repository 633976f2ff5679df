/*
 * Checks the message path through XmrSubscriberService. bind builds the service with the address
 * of push and the channel display-1, binds to it and registers a listener that queues each
 * XmrMessage in received. The tests publish on push and poll that queue. unbind runs stopTask and
 * requires the subscriber thread to have ended before push is closed.
 */
package uk.org.galrivio.xmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.push.PushStandin;

@RunWith(RobolectricTestRunner.class)
public class XmrSubscriberServiceTest {
    /**
     * A blocking queue lets the test thread wait with a timeout while the listener adds messages
     * from whichever thread the service calls it on.
     */
    private final LinkedBlockingQueue<XmrMessage> received = new LinkedBlockingQueue<>();
    private final XmrListener.Stub listener = new XmrListener.Stub() {
        @Override
        public void onMessage(XmrMessage message) {
            received.add(message);
        }
    };
    private PushStandin push;
    private XmrSubscriberService service;
    private Intent intent;

    @Before
    public void bind() throws Exception {
        push = new PushStandin(0);
        intent = new Intent(RuntimeEnvironment.getApplication(), XmrSubscriberService.class)
                .putExtra("XMR_ADDRESS", push.address())
                .putExtra("XMR_CHANNEL", "display-1");
        service = Robolectric.buildService(XmrSubscriberService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        // The way the display manager reaches the service: its local interface, else a proxy.
        XmrSubscriberBinder subscriber = binder.queryLocalInterface("uk.org.galrivio.xmr.IXmrSubscriberService") instanceof XmrSubscriberBinder
                ? (XmrSubscriberBinder) binder.queryLocalInterface("uk.org.galrivio.xmr.IXmrSubscriberService")
                : new XmrSubscriberBinder.Stub.Proxy(binder);
        subscriber.register(listener);
    }

    @After
    public void unbind() throws Exception {
        // The thread is read before stopTask runs, so the liveness check below still holds a
        // reference to it.
        Thread thread = service.subscriberThread;
        service.stopTask.run();
        assertFalse(thread.isAlive());
        push.close();
    }

    /** Publishes until the subscriber, which joins late, hands something on. */
    private XmrMessage publishUntilReceived(String channel, String payload) throws Exception {
        // Fifty rounds of publishing, each followed by a 100 ms poll, wait about five seconds in
        // all before null is returned.
        for (int i = 0; i < 50; i++) {
            push.publish(channel, payload);
            XmrMessage message = received.poll(100, TimeUnit.MILLISECONDS);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void messageOnTheDisplaysChannelReachesTheListener() throws Exception {
        XmrMessage message = publishUntilReceived("display-1", "c2VhbGVk");
        assertNotNull(message);
        assertFalse(message.error);
        // A message on the display's own channel must arrive marked as no error, with type M and
        // its channel and payload unchanged.
        assertEquals("M", message.type);
        assertEquals("display-1", message.channel);
        assertEquals("c2VhbGVk", message.payload);
    }

    @Test
    public void heartbeatIsHandedOnAsTypeH() throws Exception {
        XmrMessage message = publishUntilReceived("H", "");
        assertNotNull(message);
        assertEquals("H", message.type);
    }

    @Test
    public void channelThatOnlyStartsLikeTheDisplaysIsDropped() throws Exception {
        // Both go out in turn; only the display's own channel may come through.
        XmrMessage message = null;
        // display-10 is published first, so a prefix match on display-1 would let "other" be
        // polled before "mine".
        for (int i = 0; i < 50 && message == null; i++) {
            push.publish("display-10", "other");
            push.publish("display-1", "mine");
            message = received.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(message);
        assertEquals("mine", message.payload);
        // After the first hit, the queue is drained until 200 ms pass with nothing new, and every
        // message still in it must also carry "mine".
        while ((message = received.poll(200, TimeUnit.MILLISECONDS)) != null) {
            assertEquals("mine", message.payload);
        }
    }
}
