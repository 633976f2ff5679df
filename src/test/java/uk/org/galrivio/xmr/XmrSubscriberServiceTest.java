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
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

@RunWith(RobolectricTestRunner.class)
public class XmrSubscriberServiceTest {
    private final LinkedBlockingQueue<XmrMessage> received = new LinkedBlockingQueue<>();
    private final XmrListener.Stub listener = new XmrListener.Stub() {
        @Override
        public void onMessage(XmrMessage message) {
            received.add(message);
        }
    };
    private ZContext cms;
    private ZMQ.Socket publisher;
    private XmrSubscriberService service;
    private Intent intent;

    @Before
    public void bind() throws Exception {
        cms = new ZContext();
        publisher = cms.createSocket(SocketType.PUB);
        int port = publisher.bindToRandomPort("tcp://127.0.0.1");
        intent = new Intent(RuntimeEnvironment.getApplication(), XmrSubscriberService.class)
                .putExtra("XMR_ADDRESS", "tcp://127.0.0.1:" + port)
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
        Thread thread = service.subscriberThread;
        service.stopTask.run();
        assertFalse(thread.isAlive());
        cms.close();
    }

    /** Publishes until the subscriber, which joins late, hands something on. */
    private XmrMessage publishUntilReceived(String... frames) throws Exception {
        for (int i = 0; i < 50; i++) {
            for (int f = 0; f < frames.length; f++) {
                if (f < frames.length - 1) {
                    publisher.sendMore(frames[f]);
                } else {
                    publisher.send(frames[f]);
                }
            }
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
        for (int i = 0; i < 50 && message == null; i++) {
            publisher.sendMore("display-10");
            publisher.send("other");
            publisher.sendMore("display-1");
            publisher.send("mine");
            message = received.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(message);
        assertEquals("mine", message.payload);
        while ((message = received.poll(200, TimeUnit.MILLISECONDS)) != null) {
            assertEquals("mine", message.payload);
        }
    }
}
