/*
 * An Android service that, on bind, starts a publisher thread and a responder thread over one
 * shared ZeroMQ context and returns a binder to the client. The port comes from the SYNC_PUB_PORT
 * extra, and the responder uses the next port up. Text sent through the binder is queued on the
 * publisher thread; PING text is dropped. Failures to queue a message are sent back to the
 * registered callback as error SyncMessages. On unbind, a background task asks the publisher to
 * stop, waits, closes the context, then interrupts and joins both threads.
 */
package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.sync.SyncPublisherThread;
import app.sync.SyncResponderThread;

import timber.log.Timber;

import org.zeromq.ZContext;

public class SyncPublisherService extends Service
{
    public ZContext socketContext = null;
    public SyncPublisherThread publisherThread;
    public SyncResponderThread pingThread;

    public SyncPublisherService()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // We need the binding interface between the Service and Activity
        // to link'em.
        BaseBundle extras = intent.getExtras();

        // Without extras no threads start, and the client receives a null binder.
        if (extras == null)
            return null;

        // getInt yields 0 if the key is absent.
        int port = extras.getInt("SYNC_PUB_PORT");
        Log.v("XFA:SyncPublishService", "onBind: binding a PUB socket to " + port);

        // Shared context for the publisher and responder threads.
        socketContext = new ZContext();

        publisherThread = new SyncPublisherThread(socketContext, port);
        publisherThread.start();

        // This is our ping thread.
        pingThread = new SyncResponderThread(socketContext, port+1);
        // For example, a port of 5000 puts the publisher on 5000 and the responder on 5001.
        pingThread.start();

        // onBind return the binder that this client is going to use.
        return (binder);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.tag("XFA:SyncPublishService").d("onUnbind");
        // Stopping sleeps and joins threads, so it runs on AsyncTask's executor instead of the
        // thread calling onUnbind.
        AsyncTask.execute(stopTask);
        return super.onUnbind(intent);
    }

    public final PublisherBinder binder = new PublisherBinder();
    class PublisherBinder extends ISyncPublisherService.SyncPublisherServiceStub {

        @Override
        public void sendMessage(String channel, String message) throws RemoteException {
            Timber.tag("XFA:SyncPublishService").d("ISyncPublisherService: sendMessage: Sync Message Received. channel: %s, message %s", channel, message);

            // The comparison ignores case, so "ping" is dropped too; message must be non-null
            // here.
            if (message.equalsIgnoreCase("PING")) {
                // PING messages are not published
                return;
            }

            // The field is null when onBind returned early, so the caller gets an exception
            // instead of a silent drop.
            if (publisherThread == null) {
                throw new RemoteException("Publisher disconnected");
            }

            SyncMessage msg = new SyncMessage();
            msg.channel = channel;
            msg.message = message;

            // put the message into the queue
            try {
                // Errors while queuing are not thrown to the caller; they go to the callback
                // through reportError.
                publisherThread.messages.put(msg);
            } catch (InterruptedException e) {
                Log.e("XFA:SyncPublishService", "ISyncPublisherService: interrupted, message not sent.");
                reportError("Interrupted, message not sent.");
            } catch (Exception e) {
                Log.e("XFA:SyncPublishService", "ISyncPublisherService: exception, message not sent. E = " + e.getMessage());
                reportError("Message not sent. E = " + e.getMessage());
            }
        }

        @Override
        public void registerCallback(PublisherCallback publisherCallback) {
            // Each registration replaces the previous one; only the last callback receives errors.
            callback = publisherCallback;
        }
    }

    /** The callback registered by the bound client; errors are handed back to it. */
    public PublisherCallback callback;

    /**
     * When no callback is registered, the error is dropped.
     */
    public final void reportError(String text) {
        if (callback == null)
            return;
        SyncMessage msg = new SyncMessage("", text);
        msg.error = true;
        try {
            // Wrapping the callback in the activity proxy sends the error through that stub's
            // onTransact, which logs messages flagged as errors.
            new ISyncPublisherActivity.SyncPublisherActivityStub.SyncPublisherActivityProxy(callback).deliverSyncMessage(msg);
        } catch (RemoteException e) {
            Log.e("XFA:SyncPublishService", "Unable to report an error: " + e.getMessage());
        }
    }


    public final PublisherStopTask stopTask = new PublisherStopTask();

    class PublisherStopTask implements Runnable
    {
        public void run()
        {
            try
            {
                // Asking the thread to stop before closing the context lets it flush queued
                // messages during the sleep below.
                publisherThread.requestStop();

                // Give the publisher time to drain its queue before
                // closing the context
                Thread.sleep(500);

                if (socketContext != null)
                    socketContext.close();

                // Interrupt and join run only for a thread that is still alive; join waits for it
                // to finish.
                if (publisherThread.isAlive())
                {
                    try
                    {
                        publisherThread.interrupt();
                        publisherThread.join();
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }

                if (pingThread.isAlive())
                {
                    try
                    {
                        pingThread.interrupt();
                        pingThread.join();
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }
            } catch (Exception e) {
                // Any failure during shutdown lands here, including a null thread field when
                // onBind had returned early.
                Log.e("XFA:SyncPublishService", "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
            }
        }
    }
}
