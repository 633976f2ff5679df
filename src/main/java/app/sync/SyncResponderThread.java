package app.sync;

import android.os.SystemClock;
import android.util.Log;

import messaging.Zmq;
import messaging.ZmqContext;
import messaging.ZmqException;

public final class SyncResponderThread extends Thread {
    public ZmqContext context;
    public int port;

    public SyncResponderThread(ZmqContext context, int port) {
        this.context = context;
        this.port = port;
    }

    @Override
    public final void run () {
        Log.v("XFA:SyncResponder", "run: started");
        try(ZmqContext context = ZmqContext.acquire(this.context)) {
            Zmq.ZmqPoller poller = new Zmq.ZmqPoller(context.handle);

            // Connect to the inter thread queue with a pair socket
            Zmq.ZmqSocket socket = context.createSocket(0);
            socket.connect("inproc://pubctl");

            // Reply socket
            Zmq.ZmqSocket server = context.createSocket(4);
            // Bind it to our client port
            server.base.bind("tcp://*:" + this.port);
            server.listen();
            // Registration order sets the poller indexes: 0 is the pair socket and 1 is the reply
            // socket.
            poller.register(socket);
            poller.register(server);

            // Wait to receive a message
            while (true) {
                if (Thread.currentThread().isInterrupted())
                    break;

                try {
                    poller.poll();

                    // Is this our terminator?
                    if (poller.isReadable(0)) {
                        break;
                    }

                    // Else maybe it is a ping
                    if (poller.isReadable(1)) {
                        // The request body is discarded. A reply socket must receive before it may
                        // send, and each request gets exactly one reply.
                        server.receive();
                        // The reply is milliseconds since boot as decimal text, which the pinger
                        // parses with Long.parseLong.
                        server.send((SystemClock.elapsedRealtime() + "").getBytes(), 0);
                    }
                } catch (ZmqException ze) {
                    // Context terminated
                    if (ze.code == 156384765)
                        break;
                    else
                        Log.e("XFA:SyncResponder", "Error processing message: " + ze.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("XFA:SyncResponder", "Publisher Sync REQ: " + e.getClass() + "/" + e.getMessage());
        }
    }
}
