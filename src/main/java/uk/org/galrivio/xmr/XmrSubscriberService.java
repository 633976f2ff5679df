/*
 * onBind starts a subscriber thread on a fresh socket context, using the address and channel from
 * the intent's extras, and returns the binder through which the client registers its listener;
 * unbinding stops the thread on a background task and then closes the context. A bind with no
 * extras returns null and starts nothing.
 */
package uk.org.galrivio.xmr;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.IBinder;
import android.util.Log;

import org.zeromq.ZContext;

/**
 * Bound service that subscribes to the CMS's push-message server at XMR_ADDRESS on the channel
 * XMR_CHANNEL, and hands each message and heartbeat to the listener the client registers.
 */
public class XmrSubscriberService extends Service {
    public ZContext socketContext = null;
    public XmrSubscriberThread subscriberThread;

    @Override
    public IBinder onBind(Intent intent) {
        BaseBundle extras = intent.getExtras();

        if (extras == null)
            return null;

        socketContext = new ZContext();
        subscriberThread = new XmrSubscriberThread(socketContext, extras.getString("XMR_ADDRESS"), extras.getString("XMR_CHANNEL"));
        subscriberThread.start();

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stopping joins the subscriber thread, which can take up to its one-second receive
        // timeout, so it runs off the main thread.
        AsyncTask.execute(stopTask);
        return super.onUnbind(intent);
    }

    public final XmrSubscriberBinder.Stub binder = new XmrSubscriberBinder.Stub() {
        @Override
        public void register(XmrListener listener) {
            // Called on a Binder thread; the field is volatile, so the subscriber thread's next
            // deliver sees the new listener.
            subscriberThread.listener = listener;
        }
    };

    /** Stops the subscriber thread, then closes its sockets. */
    public final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (subscriberThread != null) {
                    subscriberThread.interrupt();
                    subscriberThread.join();
                }
                if (socketContext != null) {
                    socketContext.close();
                    socketContext = null;
                }
            } catch (Exception e) {
                Log.e("XFA:XmrSubscriberService", "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
            }
        }
    };
}
