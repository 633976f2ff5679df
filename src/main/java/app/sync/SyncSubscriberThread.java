package app.sync;

import android.os.RemoteException;
import android.util.Log;

import uk.org.galrivio.sync.ISyncSubscriberActivity;
import uk.org.galrivio.sync.SyncMessage;

import org.zeromq.ZMQ;
import org.zeromq.ZContext;
import org.zeromq.ZMQException;

import zmq.ZError;

public final class SyncSubscriberThread extends Thread {
    public ISyncSubscriberActivity listener;
    public final ZContext context;
    public final String topic;

    public SyncSubscriberThread(ZContext context, String topic) {
        this.context = context;
        this.topic = topic;
    }

    @Override
    public final void run () {
        try(ZContext context = ZContext.shadow(this.context)) {
            ZMQ.Poller poller = context.createPoller(2);

            // Pair socket on the inter thread queue
            ZMQ.Socket socket = context.createSocket(ZMQ.PAIR);
            socket.connect("inproc://subctl");

            // We are a subscriber on this thread
            ZMQ.Socket subscriber = context.createSocket(ZMQ.SUB);
            // Connect to the topic given
            subscriber.connect(this.topic);

            // Set subscription filter
            subscriber.subscribe("H".getBytes());
            // SUB filtering matches prefixes of the first frame, so channels starting with H or M
            // pass and the socket drops all others.
            subscriber.subscribe("M".getBytes());
            poller.register(socket);
            poller.register(subscriber);

            // Wait to receive a message
            while (true) {
                if (Thread.currentThread().isInterrupted())
                    break;

                try {
                    poller.poll();

                    // Is this our terminator?
                    if (poller.pollin(0)) {
                        // The TERM frame is read before leaving, but the loop ends whatever the
                        // frame holds.
                        socket.recvStr();
                        break;
                    }

                    // Else maybe it is a sync message
                    if (poller.pollin(1)) {
                        SyncMessage message = new SyncMessage();
                        message.channel = subscriber.recvStr();
                        // The two recvStr calls pair with the publisher's channel frame, sent with
                        // SNDMORE, and its body frame.
                        message.message = subscriber.recvStr();

                        // A RemoteException from deliverMessage is not a ZMQException, so it
                        // escapes to the outer catch and ends the thread.
                        if (this.listener != null)
                            this.listener.deliverMessage(message);
                    }
                } catch (ZMQException ze) {
                    // Context terminated
                    if (ze.getErrorCode() == ZError.ETERM)
                        break;
                    else {
                        // After any other ZMQ error the listener is told, and the loop keeps
                        // running.
                        Log.e("XFA:SyncSubscriber", "Error processing message: " + ze.getMessage());

                        SyncMessage message = new SyncMessage();
                        message.message = ze.getMessage();
                        message.error = true;

                        if (this.listener != null)
                            this.listener.deliverMessage(message);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("XFA:SyncSubscriber", "Unable to start Sync queue: " + e.getClass() + "/" + e.getMessage());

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
