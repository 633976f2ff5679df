package app.sync;

import android.os.RemoteException;
import android.util.Log;

import uk.org.galrivio.sync.ISyncSubscriberActivity;
import uk.org.galrivio.sync.SyncMessage;

import messaging.Zmq;
import messaging.ZmqContext;
import messaging.ZmqException;

public final class SyncSubscriberThread extends Thread {
    public ISyncSubscriberActivity listener;
    public final ZmqContext context;
    public final String topic;

    public SyncSubscriberThread(ZmqContext context, String topic) {
        this.context = context;
        this.topic = topic;
    }

    @Override
    public final void run () {
        try(ZmqContext context = ZmqContext.acquire(this.context)) {
            Zmq.ZmqPoller poller = new Zmq.ZmqPoller(context.handle);

            // Pair socket on the inter thread queue
            Zmq.ZmqSocket socket = context.createSocket(0);
            socket.connect("inproc://subctl");

            // We are a subscriber on this thread
            Zmq.ZmqSocket subscriber = context.createSocket(2);
            // Connect to the topic given
            subscriber.connect(this.topic);

            // Set subscription filter
            subscriber.setOption(6, "H".getBytes());
            // Both prefixes stay subscribed, so only messages whose first frame starts with H or M
            // are received.
            subscriber.setOption(6, "M".getBytes());
            poller.register(socket);
            // Registration order sets the poller indexes: 0 is the control pair and 1 is the
            // subscriber.
            poller.register(subscriber);

            // Wait to receive a message
            while (true) {
                if (Thread.currentThread().isInterrupted())
                    break;

                try {
                    poller.poll();

                    // Is this our terminator?
                    if (poller.isReadable(0)) {
                        // The TERM frame is read before leaving the loop.
                        socket.receive();
                        break;
                    }

                    // Else maybe it is a sync message
                    if (poller.isReadable(1)) {
                        SyncMessage message = new SyncMessage();
                        // Each message is two frames, channel then body, matching the publisher's
                        // send order.
                        message.channel = subscriber.receive();
                        message.message = subscriber.receive();

                        // listener is a public field that may still be null. Messages arriving
                        // while it is null are dropped.
                        if (this.listener != null)
                            this.listener.deliverMessage(message);
                    }
                } catch (ZmqException ze) {
                    // Context terminated
                    if (ze.code == 156384765)
                        break;
                    else {
                        Log.e("XFA:SyncSubscriber", "Error processing message: " + ze.getMessage());

                        // Processing errors reach the listener as a message with error set and no
                        // channel. The loop then continues.
                        SyncMessage message = new SyncMessage();
                        message.message = ze.getMessage();
                        message.error = true;

                        // A RemoteException from this call escapes to the outer catch and ends the
                        // thread.
                        if (this.listener != null)
                            this.listener.deliverMessage(message);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("XFA:SyncSubscriber", "Unable to start Sync queue: " + e.getClass() + "/" + e.getMessage());

            // A setup failure ends the thread. The listener gets one error message, and a failure
            // to deliver it is only logged.
            if (this.listener != null) {
                SyncMessage message = new SyncMessage();
                message.message = e.getMessage();
                message.error = true;

                try {
                    this.listener.deliverMessage(message);
                } catch (RemoteException ex) {
                    Log.e("XFA:SyncSubscriber", "Unable to start XMR queue: " + ex.getClass() + "/" + ex.getMessage());
                }
            }
        }
    }
}
