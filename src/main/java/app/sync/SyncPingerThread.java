package app.sync;

import android.os.SystemClock;
import android.util.Log;

import com.google.common.base.Strings;

import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;

import uk.org.galrivio.sync.ISyncSubscriberActivity;
import uk.org.galrivio.sync.SyncMessage;

import org.zeromq.ZMQ;
import org.zeromq.ZContext;

/**
 * Sends one PING for each queued string and reports the computed clock offset to the listener. TERM
 * ends the loop.
 */
public final class SyncPingerThread extends Thread {
    public ISyncSubscriberActivity listener;
    public final LinkedBlockingQueue<String> pings = new LinkedBlockingQueue<>();
    public final ZContext context;
    public final String endpoint;
    public DateTime lastPing;

    public SyncPingerThread(ZContext context, String endpoint) {
        this.context = context;
        this.endpoint = endpoint;
        this.lastPing = new DateTime();
    }

    public final void requestStop() {
        try {
            this.pings.put("TERM");
        } catch (InterruptedException e) {
            Log.e("XFA:SyncPinger", "interruptQueue: " + e.getClass() + "/" + e.getMessage());
        }
    }

    @Override
    public final void run () {
        try(ZContext context = ZContext.shadow(this.context)){
            // Request socket
            ZMQ.Socket socket = context.createSocket(ZMQ.REQ);

            // 2 second receive and send timeouts
            socket.setReceiveTimeOut(2000);
            socket.setSendTimeOut(2000);
            socket.setReqCorrelate(true);
            // A reply that timed out does not block the next request
            socket.setReqRelaxed(true);

            socket.connect(this.endpoint);

            // Wait to receive a message
            while (!Thread.currentThread().isInterrupted()) {
                // Each entry other than TERM triggers exactly one request and reply round trip.
                String message = this.pings.take();

                // Is this the terminate signal
                if (message.equals("TERM"))
                    break;
                try {
                    // Pings
                    long start = SystemClock.uptimeMillis();

                    socket.send("PING".getBytes(ZMQ.CHARSET), 0);
                    // A failed, empty or unparsable reply ends up in the catch below. It is
                    // logged, lastPing is left unchanged, and the loop waits for the next entry.
                    String reply = socket.recvStr();

                    // Mark when we received the PING reply
                    long finish = SystemClock.uptimeMillis();

                    // Parse the reply
                    if (Strings.isNullOrEmpty(reply))
                        throw new Exception("Empty");

                    // The reply must be plain decimal text, which is what the responder sends.
                    long serverTime = Long.parseLong(reply);
                    // For example, start 1000, finish 1040 and serverTime 500 give
                    // ((500-1040)+(500-1000))/2 = -520, negated to 520. Integer division truncates
                    // toward zero.
                    long offset = (((serverTime - finish) + (serverTime - start)) / 2) * -1;

                    // This was a successful ping
                    // (written under the lock the heartbeat reads it with)
                    synchronized (this) {
                        this.lastPing = new DateTime();
                    }

                    // Build a message structure
                    if (this.listener != null) {
                        // The offset goes out as decimal text on channel H.
                        this.listener.deliverMessage(new SyncMessage("H", offset + ""));
                    }
                } catch (Exception e) {
                    Log.e("XFA:SyncPinger", "Ping failed, e=" + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("XFA:SyncPinger", "Pinger: " + e.getClass() + "/" + e.getMessage());
        }
    }
}
