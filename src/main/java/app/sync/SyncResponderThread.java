package app.sync;

import android.os.SystemClock;
import android.util.Log;

import org.zeromq.ZMQ;
import org.zeromq.ZContext;
import org.zeromq.ZMQException;

import zmq.ZError;

public final class SyncResponderThread extends Thread {
    public ZContext context;
    public int port;

    public SyncResponderThread(ZContext context, int port) {
        this.context = context;
        this.port = port;
    }

    @Override
    public final void run () {
        Log.v("XFA:SyncResponder", "run: started");
        try(ZContext context = ZContext.shadow(this.context)) {
            ZMQ.Poller poller = context.createPoller(2);

            // Connect to the inter thread queue with a pair socket
            ZMQ.Socket socket = context.createSocket(ZMQ.PAIR);
            socket.connect("inproc://pubctl");

            // Reply socket
            ZMQ.Socket server = context.createSocket(ZMQ.REP);
            // Bind it to our client port
            server.bind("tcp://*:" + this.port);
            poller.register(socket);
            // Registration order fixes the poller indices used below: 0 is the inproc PAIR and 1
            // is the REP.
            poller.register(server);

            // Wait to receive a message
            while (true) {
                if (Thread.currentThread().isInterrupted())
                    break;

                try {
                    // poll() has no timeout, so the interrupt check above runs only after a socket
                    // wakes the poll or an exception ends it.
                    poller.poll();

                    // Is this our terminator?
                    if (poller.pollin(0)) {
                        break;
                    }

                    // Else maybe it is a ping
                    if (poller.pollin(1)) {
                        server.recvStr();
                        // The request body is ignored, and the reply is uptimeMillis as decimal
                        // text, so 123456 is sent as "123456". REP must send this reply before it
                        // can receive the next request.
                        server.send((SystemClock.uptimeMillis() + "").getBytes(), 0);
                    }
                } catch (ZMQException ze) {
                    // Context terminated
                    if (ze.getErrorCode() == ZError.ETERM)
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
