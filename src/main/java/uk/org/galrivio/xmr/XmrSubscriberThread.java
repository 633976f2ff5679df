package uk.org.galrivio.xmr;

import android.os.RemoteException;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * Subscribes to the CMS's push-message server and hands each message to the listener. The server
 * publishes multipart messages whose first frame is the channel and whose second frame is the
 * payload; its heartbeats come on the channel "H".
 */
public final class XmrSubscriberThread extends Thread {
    public volatile XmrListener listener;
    public final ZContext context;
    public final String address;
    public final String channel;

    public XmrSubscriberThread(ZContext context, String address, String channel) {
        super("XmrSubscriber");
        this.context = context;
        this.address = address;
        this.channel = channel;
    }

    @Override
    public final void run() {
        try {
            ZMQ.Socket subscriber = context.createSocket(SocketType.SUB);
            // Wake up every second to see whether the service asked this thread to stop.
            subscriber.setReceiveTimeOut(1000);
            subscriber.connect(address);
            subscriber.subscribe("H".getBytes(StandardCharsets.UTF_8));
            subscriber.subscribe(channel.getBytes(StandardCharsets.UTF_8));

            while (!isInterrupted()) {
                String topic = subscriber.recvStr();
                if (topic == null) {
                    continue;
                }
                String payload = subscriber.hasReceiveMore() ? subscriber.recvStr() : "";
                while (subscriber.hasReceiveMore()) {
                    subscriber.recvStr();
                }
                // Subscriptions match by prefix: drop the channels that only start like ours.
                boolean heartbeat = topic.equals("H");
                if (heartbeat || topic.equals(channel)) {
                    deliver(new XmrMessage(heartbeat ? "H" : "M", topic, payload));
                }
            }
        } catch (ZMQException e) {
            // Closing the context or interrupting the thread ends it quietly.
            if (!isInterrupted() && e.getErrorCode() != ZMQ.Error.ETERM.getCode()) {
                Log.e("XFA:XmrSubscriber", "Error receiving messages: " + e.getMessage());
                XmrMessage message = new XmrMessage();
                message.error = true;
                message.payload = "XMR subscriber stopped: " + e.getMessage();
                deliver(message);
            }
        } catch (Exception e) {
            Log.e("XFA:XmrSubscriber", "Unable to start XMR queue: " + e.getClass() + "/" + e.getMessage());
            XmrMessage message = new XmrMessage();
            message.error = true;
            message.payload = "Unable to start XMR queue: " + e.getMessage();
            deliver(message);
        }
    }

    /** Messages that arrive before a listener registers are dropped. */
    public final void deliver(XmrMessage message) {
        XmrListener current = listener;
        if (current == null) {
            return;
        }
        try {
            current.onMessage(message);
        } catch (RemoteException | RuntimeException e) {
            Log.e("XFA:XmrSubscriber", "Unable to deliver a message: " + e.getClass() + "/" + e.getMessage());
        }
    }
}
