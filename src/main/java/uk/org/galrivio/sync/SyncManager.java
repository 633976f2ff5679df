/*
 * Coordinates playback sync between players by binding to a local publisher service when this
 * device is the sync lead, or to a subscriber service when it follows a group. SyncConfigureEvent
 * handling picks the role from AppSettings and binds, pings or unbinds. Schedule and sequence
 * events are forwarded to the publisher as JSON on channel "M". Incoming subscriber messages are
 * turned back into EventBus events. The two ServiceConnections and the bound flags are the shared
 * state: connect callbacks set the flags, and disconnects clear them and post a new
 * SyncConfigureEvent so the role logic binds again.
 */
package uk.org.galrivio.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.apk.LogWriter;

import app.schedule.NextScheduleMessage;
import app.schedule.ScheduleRevertEvent;
import app.schedule.ScheduleTick;
import app.schedule.NextScheduleEvent;
import app.schedule.StartScheduleMessage;
import app.schedule.SyncWidgetStartEvent;
import app.schedule.StartSequenceMessage;
import app.schedule.SyncConfigureEvent;
import app.schedule.SyncLeadEvent;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.base.BaseDateTime;
import org.json.JSONException;
import org.json.JSONObject;

import network.NetworkStatus;

import app.settings.TaskDispatcher;
import app.settings.AppSettings;

import timber.log.Timber;

import org.joda.time.format.PeriodFormat;

import uk.org.galrivio.player.Xibo;

public final class SyncManager {
  public final Context context;

  /**
   * Set in publisherConnection.onServiceConnected and cleared by stopPublisher and on disconnect;
   * senders check publisherBound before using it, not whether it is null.
   */
  public ISyncPublisherService publisher = null;

  /**
   * Both flags are set on connect and cleared on disconnect, on a failed callback registration, or
   * after a successful unbind; they decide both whether to rebind and whether to send.
   */
  public boolean publisherBound = false;
  public boolean subscriberBound = false;

  public SyncManager(final Context context) {
    this.context = context;
  }

  public final void stopPublisher() {
    Timber.tag("XFA:SyncManager").d("stopPub");
    // The flag is cleared only when unbindService returns normally, so if unbinding throws, the
    // flag stays set.
    if (this.publisherBound) {
      try {
        this.context.unbindService(this.publisherConnection);
        this.publisherBound = false;
      } catch (final Exception e) {
        Timber.tag("XFA:SyncManager").e("stopPub: e = %s", e.getMessage());
      }
    }
    publisher = null;
    // Stopping the publisher also stops the subscriber, so this call tears down both roles.
    stopSubscriber();
  }

  public final void stopSubscriber() {
    Timber.tag("XFA:SyncManager").d("stopSub");
    if (this.subscriberBound) {
      try {
        this.context.unbindService(this.subscriberConnection);
        this.subscriberBound = false;
      } catch (final Exception e) {
        Timber.tag("XFA:SyncManager").e("stopSub: e = %s", e.getMessage());
      }
    }
  }

  /**
   * Re-evaluates the sync role each time a SyncConfigureEvent arrives. The service connections post one
   * on disconnect, so this is also the reconnect path.
   */
  public void onEventAsync(final SyncConfigureEvent event) {
    Timber.tag("XFA:SyncManager").d("SyncConfigureEvent");
    // A set "on" flag forces a full teardown first, so the lead or follower branch below binds
    // from scratch rather than reusing a live connection.
    if (event.on) {
      Timber.tag("XFA:SyncManager").d("SyncConfigureEvent: restart necessary");
      stopPublisher();
    }

    // The lead check runs first; when isSyncLead is true, the follower branch is never reached.
    if (AppSettings.isSyncLead()) {
      Timber.tag("XFA:SyncManager").d("SyncConfigureEvent: we are publishing.");
      // we are the sync lead - we should be publishing..
      // send message
      if (this.publisherBound) {
        try {
          // The PING on an empty channel tests the existing binding: success returns with nothing
          // rebound, while a RemoteException falls through to a fresh bind below.
          publisher.sendMessage("", "PING");
          return;
        } catch (final RemoteException e) {
          Timber.tag("XFA:SyncManager").e("SyncConfigureEvent:  Cannot send message: %s", e.getMessage());
        }
      }
      {
        final Intent i = new Intent(this.context, SyncPublisherService.class);
        i.putExtra("SYNC_PUB_PORT", AppSettings.syncPublisherPort);
        // BIND_AUTO_CREATE creates the service if needed; publisher and publisherBound are set
        // only later in onServiceConnected, not when this call returns.
        this.context.bindService(i, publisherConnection, Context.BIND_AUTO_CREATE);
      }
    } else if (AppSettings.isSyncFollower()) {
      Timber.tag("XFA:SyncManager").d("SyncConfigureEvent: we are following on %s", AppSettings.syncGroup);
      // we are the sync sub - we should be subscribing..

      final Period timeSinceLastSyncMessage = new Period(Xibo.getLastSyncMessage(), new DateTime());
      Timber.tag("XFA:SyncManager").i("SyncSubscribeEvent: Last Sync Message is from %s ago.", PeriodFormat.getDefault().print(timeSinceLastSyncMessage));

      // the subscriber is restarted once the last sync message is too old
      final DateTime lastSyncMessage = Xibo.getLastSyncMessage();
      // Example: with the last message at 10:00 the limit is 10:15, so a check at 10:16 unbinds
      // and the block below rebinds, while a check at 10:10 keeps the binding.
      final BaseDateTime errorLimit = lastSyncMessage.plusMinutes(15);
      if (errorLimit.getMillis() < System.currentTimeMillis()) {
        stopSubscriber();
      }

      // This is reached unbound either after the stale-message unbind above or after
      // onServiceDisconnected cleared the flag.
      if (!this.subscriberBound) {

        final Intent i = new Intent(this.context, SyncSubscriberService.class);
        i.putExtra("SYNC_ADDRESS", "tcp://" + AppSettings.syncGroup);
        // The subscriber uses the same port setting the publisher binds with, so the lead and its
        // followers must share that setting.
        i.putExtra("SYNC_PORT", AppSettings.syncPublisherPort);
        this.context.bindService(i, this.subscriberConnection, Context.BIND_AUTO_CREATE);
      }


    } else {
      // With neither role configured, stopPublisher unbinds both services.
      stopPublisher();
      // all sync is disabled..
    }
  }

  public void onEventBackgroundThread(final NextScheduleMessage event) {
    // Forwarded only while leading and bound; otherwise the event is dropped without notice. Send
    // and format failures are reported through TaskDispatcher instead of being thrown.
    if (AppSettings.isSyncLead() && this.publisherBound) {
      try {
        publisher.sendMessage("M", event.toJson());
      } catch (final JSONException e) {
        TaskDispatcher.report(new LogWriter(this.context, "XFA:SyncManager", "SyncPubScheduleNext: Message format incorrect: " + e.getMessage()), true);
      } catch (final RemoteException e) {
        TaskDispatcher.report(new LogWriter(this.context, "XFA:SyncManager", "SyncPubScheduleNext: Cannot send message: " + e.getMessage()), true);
      }
    }
  }

  public void onEventBackgroundThread(final SyncLeadEvent event) {
    if (AppSettings.isSyncLead() && this.publisherBound) {
      try {
        final JSONObject o = new JSONObject();
        // The fixed JSON {"type":"NormalSchedule"} is what the subscriber side maps to a
        // ScheduleRevertEvent.
        o.put("type", "NormalSchedule");
        publisher.sendMessage("M", o.toString());
      } catch (final JSONException e) {
        TaskDispatcher.report(new LogWriter(this.context, "XFA:SyncManager", "SyncPubScheduleNormal: Message format incorrect: " + e.getMessage()), true);
      } catch (final RemoteException e) {
        TaskDispatcher.report(new LogWriter(this.context, "XFA:SyncManager", "SyncPubScheduleNormal: Cannot send message: " + e.getMessage()), true);
      }
    }
  }

  public void onEventBackgroundThread(final StartSequenceMessage event) {
    if (AppSettings.isSyncLead() && this.publisherBound) {
      try {
        publisher.sendMessage("M", event.toJson());
      } catch (final JSONException e) {
        TaskDispatcher.report(new LogWriter(this.context, "XFA:SyncManager", "SyncPubWidgetStart: Message format incorrect: " + e.getMessage()), true);
      } catch (final RemoteException e) {
        TaskDispatcher.report(new LogWriter(this.context, "XFA:SyncManager", "SyncPubWidgetStart: Cannot send message: " + e.getMessage()), true);
      }
    }
  }

  /**
   * This forwarder is the same as the others, but as onEventAsync it runs on an EventBus pool
   * thread rather than the background thread.
   */
  public void onEventAsync(final StartScheduleMessage event) {
    if (AppSettings.isSyncLead() && this.publisherBound) {
      try {
        publisher.sendMessage("M", event.toJson());
      } catch (final JSONException e) {
        TaskDispatcher.report(new LogWriter(this.context, "XFA:SyncManager", "SyncPubLayoutStart: Message format incorrect: " + e.getMessage()), true);
      } catch (final RemoteException e) {
        TaskDispatcher.report(new LogWriter(this.context, "XFA:SyncManager", "SyncPubLayoutStart: Cannot send message: " + e.getMessage()), true);
      }
    }
  }

  public final ServiceConnection subscriberConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      // The flag is set before registration and cleared again if registering the callback throws a
      // RemoteException.
      SyncManager.this.subscriberBound = true;
      // use the local interface when the service runs in this process, otherwise a proxy
      final ISyncSubscriberService mSyncSubscriber;
      if (service == null) {
        mSyncSubscriber = null;
      } else {
        final IInterface localInterface = service.queryLocalInterface("uk.org.galrivio.sync.ISyncSubscriberService");
        mSyncSubscriber = localInterface != null && localInterface instanceof ISyncSubscriberService
            ? (ISyncSubscriberService) localInterface
            : new ISyncSubscriberService.Stub.Proxy(service);
      }
      try {
        // Registering subscriberCallback is what routes received messages into deliverMessage
        // below.
        mSyncSubscriber.registerCallback(subscriberCallback);
      } catch (final android.os.RemoteException e) {
        Timber.tag("XFA:SyncManager").e("mSyncSubscriber: onServiceConnected: Remote exception providing Activity Interface");
        SyncManager.this.subscriberBound = false;
      }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      Timber.tag("XFA:SyncManager").i("mSyncSubscriber: onServiceDisconnected: ServiceConnection has disconnected.");
      SyncManager.this.subscriberBound = false;
      // Unbinds explicitly and posts a SyncConfigureEvent so the role logic runs again and binds a new
      // connection.
      SyncManager.this.context.unbindService(SyncManager.this.subscriberConnection);
      EventBus.getDefault().post(new SyncConfigureEvent());
    }
  };

  /**
   * One callback instance is reused across every publisher reconnection.
   */
  public final PublisherCallback publisherCallback = new PublisherCallback();

  public final ServiceConnection publisherConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      Timber.tag("XFA:SyncManager").d("mSyncPublisher: onServiceConnected: ServiceConnection has connected");
      // use the local interface when the service runs in this process, otherwise a proxy
      if (service == null) {
        publisher = null;
      } else {
        final IInterface localInterface = service.queryLocalInterface("uk.org.galrivio.sync.ISyncPublisherService");
        publisher = localInterface != null && localInterface instanceof ISyncPublisherService
            ? (ISyncPublisherService) localInterface
            : new ISyncPublisherService.SyncPublisherServiceStub.SyncPublisherServiceProxy(service);
      }

      // When the binder was null, publisher is null, so registerCallback throws the
      // NullPointerException caught below and the flag ends up false.
      SyncManager.this.publisherBound = true;
      try {
        publisher.registerCallback(publisherCallback);
      } catch (final android.os.RemoteException e) {
        Timber.tag("XFA:SyncManager").e("mSyncPublisher: onServiceConnected: Remote exception providing Activity Interface");
        SyncManager.this.publisherBound = false;
      } catch (final NullPointerException e) {
        Timber.tag("XFA:SyncManager").e("mSyncPublisher: onServiceConnected: NPE providing Activity Interface");
        SyncManager.this.publisherBound = false;
      }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      Timber.tag("XFA:SyncManager").d("mSyncPublisher: onServiceConnected: ServiceConnection has disconnected");
      // The reference and flag are cleared before the repost, so the configure handler sees the
      // publisher unbound and binds a new one instead of pinging a null publisher.
      SyncManager.this.publisher = null;
      SyncManager.this.publisherBound = false;
      SyncManager.this.context.unbindService(SyncManager.this.publisherConnection);
      EventBus.getDefault().post(new SyncConfigureEvent());
    }
  };

  /**
   * The activity's interface to receive messages from the SyncSubscriberService
   */
  public final ISyncSubscriberActivity.SyncSubscriberActivityStub subscriberCallback = new ISyncSubscriberActivity.SyncSubscriberActivityStub() {

    @Override
    public void deliverMessage(final SyncMessage message) {
      Timber.tag("XFA:SyncManager").d("mSyncActivity: received message: %s", message);

      // Dispatch is by channel: error messages are logged; "H" carries a heartbeat timestamp, "T"
      // reports stale sync, and any other channel carries a JSON command.
      if (message.error) {
        Timber.tag("XFA:SyncManager").e("mSyncActivity: error = %s ", message.message);
      } else if (message.channel.equalsIgnoreCase("H")) {
        // The receive time is recorded before parsing, so even a malformed heartbeat counts as
        // recent.
        Xibo.lastSyncMessage = new DateTime();

        try {
          final long newTS = Long.parseLong(message.message);
          final long oldTS = Xibo.syncOffset;
          // Example: oldTS 5000 and newTS 5300 give tsDiff -300, logged as movement 300. The
          // difference is only logged, and the new value replaces the offset outright.
          final long tsDiff = oldTS - newTS;

          Timber.tag("XFA:SyncManager").i("mSyncSubscriber: offset: %s, current: %s, movement: %s", newTS, oldTS, Math.abs(tsDiff));

          // An unparsable heartbeat still refreshes the last-message time but leaves syncOffset
          // unchanged.
          Xibo.syncOffset = newTS;
        } catch (final NumberFormatException e) {
          Timber.tag("XFA:SyncManager").e("mSyncSubscriber: receiveMessage: Unexpected data in heartbeat.");
        }
      } else if (message.channel.equalsIgnoreCase("T")) {
        // Only logs; network state picks which message is written, and nothing is rebound here.
        final boolean connected = NetworkStatus.isConnected(SyncManager.this.context);
        final Period timeSinceLastSyncMessage = new Period(Xibo.getLastSyncMessage(), new DateTime());
        if (connected) {
          Timber.tag("XFA:SyncManager").e("mSyncSubscriber: Last Sync Message is old [%s]", PeriodFormat.getDefault().print(timeSinceLastSyncMessage));
        } else {
          // A null disconnectedSince yields an empty duration in the log.
          final Period timeSinceNetworkDown = NetworkStatus.disconnectedSince == null ? null : new Period(NetworkStatus.disconnectedSince, new DateTime());

          Timber.tag("XFA:SyncManager").e("mSyncSubscriber: Last Sync Message is old [%s], but network is down %s", PeriodFormat.getDefault().print(timeSinceLastSyncMessage), timeSinceNetworkDown == null ? "" : PeriodFormat.getDefault().print(timeSinceNetworkDown));
        }
      } else {
        Timber.tag("SyncMessage").d("readAndActionMessage: %s", message.message);

        try {
          // A missing key or non-JSON text throws, is caught below, is logged, and posts no event.
          final JSONObject o = new JSONObject(message.message);

          switch (o.getString("type")) {
            case "StartSequence":
              // The event takes scheduleId, sequence, region, tick and videoPauseTick in that
              // order, straight from the JSON keys.
              EventBus.getDefault().post(new SyncWidgetStartEvent(o.getInt("scheduleId"), o.getInt("sequence"), o.getString("region"), o.getLong("tick"), o.getLong("videoPauseTick")));
              break;
            case "NextSchedule":
              EventBus.getDefault().post(new NextScheduleEvent(o.getInt("scheduleId")));
              break;
            case "NormalSchedule":
              EventBus.getDefault().post(new ScheduleRevertEvent());
              break;
            case "StartSchedule":
              EventBus.getDefault().post(new ScheduleTick(o.getInt("scheduleId"), o.getLong("tick")));
              break;
            default:
              // Unrecognised types are logged and ignored, so new message types need a case here.
              Timber.tag("SyncMessage").i("readAndActionMessage: Unknown Message Received: %s", o.getString("type"));
              break;
          }
        } catch (final Exception e) {
          Timber.tag("SyncMessage").e("readAndActionMessage: Unable to open message: %s / %s", e.getClass().getCanonicalName(), e.getMessage());
        }
      }
    }
  };

  public final void stop() {
    // This delegates to stopPublisher, which also unbinds the subscriber.
    stopPublisher();
  }
}
