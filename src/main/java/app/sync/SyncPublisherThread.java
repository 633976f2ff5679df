package app.sync;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import uk.org.galrivio.sync.SyncMessage;

import org.zeromq.ZMQ;
import org.zeromq.ZContext;

public final class SyncPublisherThread extends Thread {
    public final ZContext context;
    public final LinkedBlockingQueue<SyncMessage> messages = new LinkedBlockingQueue<>();
    public final int port;

    public SyncPublisherThread(ZContext context, int port) {
        this.context = context;
        this.port = port;
    }

    public final void requestStop() {
        try {
            SyncMessage message = new SyncMessage("TERM", "");

            this.messages.put(message);
        } catch (InterruptedException e) {
            Log.e("XFA:SyncPublisher", "interruptQueue: " + e.getClass() + "/" + e.getMessage());
        }
    }

    @Override
    public final void run () {
        try(ZContext context = ZContext.shadow(this.context)){
            // Pair socket
            ZMQ.Socket socket = context.createSocket(ZMQ.PAIR);

            // Bind to the inter thread queue
            socket.bind("inproc://pubctl");

            // Publisher socket
            ZMQ.Socket publisher = context.createSocket(ZMQ.PUB);
            // Bind it to our client port
            publisher.bind("tcp://*:" + this.port);

            // Wait to receive a message
            while (!Thread.currentThread().isInterrupted()) {
                SyncMessage message = this.messages.take();

                // TERM is a reserved channel, so requestStop and any caller that queues a message
                // on channel TERM both stop the thread.
                if (message.channel.equals("TERM")) {
                    socket.send("TERM".getBytes(), 0);
                    break;
                }

                // Channel frame, more frames follow
                publisher.send(message.channel.getBytes(ZMQ.CHARSET), ZMQ.SNDMORE);
                // Each message goes out as two frames, and subscribers filter on the first. For
                // example, channel M with text abc is sent as M, then abc.
                publisher.send(message.message.getBytes(ZMQ.CHARSET), 0);
            }
        } catch (Exception e) {
            Log.e("XFA:SyncPublisher", "Publisher Sync REQ: " + e.getClass() + "/" + e.getMessage());
        }
    }
}
