package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.IBinder;
import android.util.Log;

import app.sync.SyncControllerThread;
import app.sync.SyncPingerThread;
import app.sync.SyncSubscriberThread;

import org.joda.time.DateTimeUtils;

import com.google.common.base.Strings;

import java.util.concurrent.ThreadLocalRandom;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;

import org.zeromq.ZContext;

public class SyncSubscriberService extends Service
{
    public ZContext socketContext = null;
    public String address;
    public int port;
    public SyncControllerThread controllerThread;
    public SyncSubscriberThread subscriberThread;
    public SyncPingerThread pingerThread;
    public Thread heartbeatThread;

    public SyncSubscriberService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We need the binding interface between the Service and Activity
        // to link'em.
        BaseBundle extras = intent.getExtras();

        if (extras == null)
            return null;

        // A missing address leaves this null. The heartbeat then never queues pings.
        address = extras.getString("SYNC_ADDRESS");
        port = extras.getInt("SYNC_PORT");

        // Shared context for all threads
        socketContext = new ZContext();

        // Run the controller thread
        controllerThread = new SyncControllerThread(socketContext);
        controllerThread.start();

        // Run a thread that listens for messages on the network
        subscriberThread = new SyncSubscriberThread(socketContext, address + ":" + port);
        subscriberThread.start();

        // Run a thread that sends the PING messages
        pingerThread = new SyncPingerThread(socketContext, address + ":" + (port + 1));
        pingerThread.start();

        // Run a thread that queues the PING messages
        heartbeatThread = new Thread(heartbeatTask);
        // Started last because the heartbeat uses pingerThread.
        heartbeatThread.start();

        // onBind return the binder that this client is going to use.
        return (binder);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AsyncTask.execute(stopTask);
        return super.onUnbind(intent);
    }

    public final SubscriberBinder binder = new SubscriberBinder();

    // This is our ISyncSubscriberService implementation.
    class SubscriberBinder extends ISyncSubscriberService.Stub {
        @Override
        public void registerCallback(ISyncSubscriberActivity listener) {
            // Add this as a listener to the subscriberThread
            subscriberThread.listener = listener;

            pingerThread.listener = listener;
        }
    }

    // Stops the threads in the background.
    public final SubscriberStopTask stopTask = new SubscriberStopTask();

    class SubscriberStopTask implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // Only the controller and pinger are asked to stop. The subscriber and heartbeat
                // end only through interrupt.
                controllerThread.requestStop();
                pingerThread.requestStop();

                // Wait briefly before closing the context
                Thread.sleep(100);

                if (socketContext != null)
                {
                    socketContext.close();
                    // Cleared so a second stop does not close the context again.
                    socketContext = null;
                }

                if (heartbeatThread != null)
                {
                    // The heartbeat is stopped first, so it no longer queues pings on
                    // pingerThread while that thread is torn down.
                    if (heartbeatThread.isAlive())
                    {
                        try
                        {
                            heartbeatThread.interrupt();
                            heartbeatThread.join();
                            // References are cleared only after a live thread has been joined. A
                            // thread that had already ended stays referenced.
                            heartbeatThread = null;
                        } catch (InterruptedException e) {
                            // Ignored
                        }
                    }
                }

                if (pingerThread != null)
                {
                    if (pingerThread.isAlive())
                    {
                        try
                        {
                            pingerThread.interrupt();
                            pingerThread.join();
                            pingerThread = null;
                        } catch (InterruptedException e) {
                            // Ignored
                        }
                    }
                }

                if (subscriberThread != null)
                {
                    if (subscriberThread.isAlive())
                    {
                        try
                        {
                            subscriberThread.interrupt();
                            subscriberThread.join();
                            subscriberThread = null;
                        } catch (InterruptedException e) {
                            // Ignored
                        }
                    }
                }

                if (controllerThread != null)
                {
                    if (controllerThread.isAlive())
                    {
                        try
                        {
                            controllerThread.interrupt();
                            controllerThread.join();
                            controllerThread = null;
                        } catch (InterruptedException e) {
                            // Ignored
                        }
                    }
                }

            } catch (Exception e) {
                Log.e("XFA:SyncSubService", "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
            }
        }
    }

    /**
     * Heartbeat runs continuously when the sync service is running
     * so we can ping
     */
    public final HeartbeatTask heartbeatTask = new HeartbeatTask();

    class HeartbeatTask implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // Loops until interrupted. An InterruptedException from put or sleep also ends the
                // loop quietly.
                while (!Thread.currentThread().isInterrupted())
                {
                    // Ping!
                    if (!Strings.isNullOrEmpty(address)) {
                        // Queued for the pinger thread to send.
                        pingerThread.pings.put("PING");

                        // Check to see if we have been pinged in the last 30 seconds, if not, notify the listener.
                        if (pingerThread != null) {
                            DateTime lastPing;
                            // Read while holding pingerThread's lock, so writes made under the
                            // same lock are seen.
                            synchronized (pingerThread) {
                                lastPing = pingerThread.lastPing;
                            }
                            // Last ping time plus 30 seconds
                            BaseDateTime expiry = lastPing.plusSeconds(30);
                            long now = DateTimeUtils.getInstantMillis(new DateTime());
                            if (expiry.getMillis() < now) {
                                if (pingerThread.listener != null) {
                                    // Post message
                                    SyncMessage syncMessage = new SyncMessage("T", "");
                                    pingerThread.listener.deliverMessage(syncMessage);
                                }
                            }
                        }
                    }

                    // Sleep for a random interval between 1 and 15 seconds
                    Thread.sleep(ThreadLocalRandom.current().nextLong(1000, 15000));
                }
            } catch (InterruptedException e) {
                // This is fine
            } catch (Exception e) {
                // Any other exception ends the heartbeat, and no further pings are queued.
                Log.e("XFA:SyncSubService", "mHeartbeat: " + e.getClass() + "/" + e.getMessage());
            }
        }
    }
}
