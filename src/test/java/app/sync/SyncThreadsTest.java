/*
 * Exercises the sync threads over ZeroMQ on the loopback interface: a lead side made of
 * SyncPublisherThread on one port and SyncResponderThread on the next, and follower-side
 * SyncSubscriberThread and SyncPingerThread that hand what they receive to a listener. The
 * listener puts each SyncMessage on a blocking queue, so tests wait for deliveries with a timeout.
 * All threads share one ZContext; stopLead asks the publisher to stop, which also ends the
 * responder, and closes the context on its own daemon thread so a hang shows up as a failed
 * assertion.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

import uk.org.galrivio.sync.ISyncSubscriberActivity;
import uk.org.galrivio.sync.SyncMessage;

@RunWith(RobolectricTestRunner.class)
public class SyncThreadsTest {
    /**
     * Every delivery from any follower thread lands here, and poll with a timeout gives the tests
     * their wait.
     */
    private final LinkedBlockingQueue<SyncMessage> delivered = new LinkedBlockingQueue<>();
    private final ISyncSubscriberActivity listener = new ISyncSubscriberActivity() {
        @Override public void deliverMessage(SyncMessage message) { delivered.add(message); }
        @Override public IBinder asBinder() { return null; }
    };
    private ZContext context;
    private SyncPublisherThread publisher;
    private SyncResponderThread responder;
    private int port;

    @Before
    public void startLead() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the
        // publisher can bind it, and port + 1 is taken for the responder.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        context = new ZContext();
        publisher = new SyncPublisherThread(context, port);
        publisher.start();
        responder = new SyncResponderThread(context, port + 1);
        responder.start();
    }

    @After
    public void stopLead() throws Exception {
        // TERM goes over the publisher's pair socket to the responder, and both threads end.
        publisher.requestStop();
        publisher.join(5000);
        responder.join(5000);
        assertTrue(!publisher.isAlive() && !responder.isAlive());
        // Closing may block, so it runs on a separate daemon thread and a join with a timeout
        // turns a hang into a failed assertion.
        Thread closer = new Thread(context::close);
        closer.setDaemon(true);
        closer.start();
        closer.join(5000);
        // Closing the context ends a subscriber still polling, which lets the close complete.
        assertTrue(!closer.isAlive());
    }

    @Test
    public void followerReceivesOnlySubscribedChannels() throws Exception {
        SyncSubscriberThread subscriber = new SyncSubscriberThread(context, "tcp://127.0.0.1:" + port);
        subscriber.listener = listener;
        subscriber.setDaemon(true);
        subscriber.start();

        SyncMessage received = null;
        // At most 50 rounds of a 100 ms wait, about 5 s in all.
        for (int i = 0; i < 50 && received == null; i++) {
            // A subscriber joins late, so publish until the first message arrives.
            publisher.messages.put(new SyncMessage("X", "ignored"));
            publisher.messages.put(new SyncMessage("M", "layout 5"));
            received = delivered.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(received);
        assertEquals("M", received.channel);
        assertEquals("layout 5", received.message);
        // Drains the rest of the deliveries: every later message must also be on channel M.
        while ((received = delivered.poll(200, TimeUnit.MILLISECONDS)) != null) {
            assertEquals("M", received.channel);
        }
    }

    @Test
    public void pingerReportsLatencyFromResponderReply() throws Exception {
        SyncPingerThread pinger = new SyncPingerThread(context, "tcp://127.0.0.1:" + (port + 1));
        pinger.listener = listener;
        pinger.start();
        pinger.pings.put("PING");

        // The responder's reply comes back as a message on channel H whose text is the latency.
        SyncMessage latency = delivered.poll(5, TimeUnit.SECONDS);
        pinger.requestStop();
        pinger.join(5000);

        assertNotNull(latency);
        assertEquals("H", latency.channel);
        // Throws NumberFormatException, failing the test, if the latency text is not a whole
        // number.
        Long.parseLong(latency.message);
        assertTrue(!pinger.isAlive());
    }

    @Test
    public void aPingAfterOneWhoseReplyTimedOutIsAnswered() throws Exception {
        // A ROUTER socket acting as a responder that replies only when the test chooses.
        ZMQ.Socket slow = context.createSocket(SocketType.ROUTER);
        try {
            int slowPort = slow.bindToRandomPort("tcp://127.0.0.1");
            SyncPingerThread pinger = new SyncPingerThread(context, "tcp://127.0.0.1:" + slowPort);
            pinger.listener = listener;
            pinger.start();

            // The first ping gets no reply within the pinger's 2 s
            pinger.pings.put("PING");
            assertNotNull(ZMsg.recvMsg(slow));
            // Waits past the pinger's 2 s so the first ping has timed out before the second is
            // queued.
            Thread.sleep(2500);

            pinger.pings.put("PING");
            slow.setReceiveTimeOut(5000);
            ZMsg request = ZMsg.recvMsg(slow);
            assertNotNull(request);
            // Replaces the last frame with the reply text and sends back the same envelope, so the
            // ROUTER routes it to the pinger that asked.
            request.getLast().reset("1000");
            request.send(slow);

            SyncMessage latency = delivered.poll(5, TimeUnit.SECONDS);
            pinger.requestStop();
            pinger.join(5000);
            assertNotNull(latency);
            assertEquals("H", latency.channel);
        } finally {
            // Removes the socket from the context so closing the context in stopLead is not held
            // up by it.
            context.destroySocket(slow);
        }
    }
}
