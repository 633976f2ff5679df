package app.sync;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import org.zeromq.ZMQ;
import org.zeromq.ZContext;

public final class SyncControllerThread extends Thread {
    public final ZContext context;
    public final LinkedBlockingQueue<ControlMessage> controlQueue = new LinkedBlockingQueue<>();

    public SyncControllerThread(ZContext context) {
        this.context = context;
    }

    public final void requestStop() {
        try {
            ControlMessage message = new ControlMessage();
            message.command = "TERM";
            // The queue is created with no capacity limit, so put does not wait for space here and
            // an interrupt is its only failure.
            this.controlQueue.put(message);
        } catch (InterruptedException e) {
            Log.e("XFA:SyncController", "interruptQueue: " + e.getClass() + "/" + e.getMessage());
        }
    }

    @Override
    public final void run () {
        try(ZContext context = ZContext.shadow(this.context)){
            // Pair socket
            ZMQ.Socket socket = context.createSocket(ZMQ.PAIR);

            // Bind to the inter thread queue
            socket.bind("inproc://subctl");

            // Wait to receive a message
            while (!Thread.currentThread().isInterrupted()) {
                ControlMessage message = this.controlQueue.take();

                // Commands other than TERM are taken and dropped. The loop ends after the first
                // TERM, and an interrupt during take() ends it through the outer catch.
                if (message.command.equals("TERM")) {
                    // Tell our listener
                    socket.send("TERM".getBytes(), 0);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("XFA:SyncController", e.getClass() + "/" + e.getMessage());
        }
    }
}
