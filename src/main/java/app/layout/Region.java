package app.layout;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewStub;

import com.google.common.base.Strings;

import app.apk.ErrorMessages;
import app.apk.LogWriter;
import app.media.AudioMedia;
import app.media.MediaOptions;
import app.media.MediaWidget;
import app.media.StartDelayRunnable;
import app.schedule.MediaSwitchedEvent;
import app.schedule.ScheduleRevertEvent;
import app.schedule.StartSequenceMessage;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;
import app.drawable.ActionParser;
import app.xfa.action.XfaAction;
import exceptions.RegionStartException;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import de.greenrobot.event.EventBus;

/**
 * Handle a Region Request.
 */
public final class Region {

  // Class Data
  // this has to reference the MAIN Player object, so we have access to the UI
  // Thread
  public Player player;
  public MediaOptions options;

  public final SceneLayout scene;

  public String layoutName;

  // Class properties
  public String regionId;

  public Layout layout;
  public int layoutInstanceId;
  public ViewStub stub;
  public int width;
  public int height;
  public int top;
  public int left;
  public int zOrder = 1;

  /**
   * May be 1 while media holds 2 entries, when a looping single widget was cloned.
   */
  public int mediaCount;

  public Boolean isRunning = false;
  public Boolean expired = false;

  public boolean interactive = false;

  public ArrayList< MediaWidget > media = new ArrayList<>();

  public final ArrayList<XfaAction> actions = new ArrayList<>();

  /**
   * When set, currentMedia returns it instead of media at sequence.
   */
  public MediaWidget navigatedMedia;

  public MediaWidget exitingMedia;

  // Upon which sequence do we perform this action? When does the media start
  // etc?
  public int sequence = -1;
  /**
   * Milliseconds of the last exit animation or stop delay.
   */
  public long transitionDuration = 0;

  /**
   * -1 means no pending jump; startNext consumes it once.
   */
  public int pendingSequence = -1;

  /*
   * REGION SYNC
   * if Sync is enabled
   * AND we are the LEAD
   * AND we are not the 1st sequence in the layout
   * Then when we switch media, delay playing the new media by syncSwitchDelay
   */
  public Boolean syncEnabled = false;
  public int viewIndex = 0;

  public Region(Player player,  SceneLayout scene) {
    this.player = player;
    this.scene = scene;
  }

  // Region Switch Task
  public final UpdateTask switchRunnable = new UpdateTask(this);

  // Region Exit Task - let the animation finish
  public final StopTask exitRunnable = new StopTask(this);

  // Region Next Task - for postDelayed
  public final RegionNextTask changeRunnable = new RegionNextTask(this);

  /**
   * Move this region to the given sequence and expire the current media at the given tick.
   */
  public void changeToSequence(int sequence, long tickMillis, long videoPauseTick) {

    Timber.tag("XFA:Region").i("changeToSequence: %s, sequence: %s, tick: %s, videoPauseTick: %s", getLogName(), sequence, tickMillis, videoPauseTick);

    // Only an unexpired region clears expiredWithoutDelay, and only from the target sequence
    // onward.
    if (!this.expired) {
      // the region is NOT expired, do normal SCHEDULED transitions.

      for (int i = sequence; i < media.size(); i++) {
        media.get(i).expiredWithoutDelay = false;
      }

      // we cannot set pendingSequence to the current sequence
      if (this.sequence == 0 && sequence == 0) {
        // Setting pendingSequence to the sequence already showing would restart it. Instead only a
        // later video pause tick is applied, and the method returns.
        if (videoPauseTick > tickMillis) {
          Timber.tag("XFA:Region").d("changeToSequence: %s, sequence is %s, already showing sequence 0, set videoPauseTick %s", getLogName(), sequence, videoPauseTick);
          media.get(0).lastTickMillis = videoPauseTick;
        }
        else {
          Timber.tag("XFA:Region").d("changeToSequence: %s, sequence is %s, already showing sequence 0, do nothing.", getLogName(), sequence);
        }
        return;
      }
    }
    else {
      // this region is "expired", but we have a pendingSequence so can
      // continue.
      Timber.tag("XFA:Region").d("changeToSequence: %s, sequence is %s, region already expired.", getLogName(), sequence);
    }

    // a pending sequence is set, will start at that one when startNext is
    // called.
    this.pendingSequence = sequence;

    // we've set a pendingSequence, so the next one to be (pre)loaded needs to
    // be loaded
    if (this.sequence != sequence) {
      // The pending sequence is preloaded only when it differs from the one now showing.
      Timber.tag("XFA:Region").d("changeToSequence: %s, current sequence is %s, preloading %s.", getLogName(), this.sequence, sequence);
      this.preLoadNext(this.pendingSequence, videoPauseTick, false);
    }

    // make sure the current media expires at the calculated tickMillis
    try {
      currentMedia().scheduleExpiry(tickMillis);
    } catch (Exception e) {
      TaskDispatcher.report(new LogWriter(this.player.getApplicationContext(), 1, "XFA:Region", ErrorMessages.appendExceptionMessage(e, new StringBuilder("changeToSequence: Exception expiring media: "))), true);
      // If expiry cannot be scheduled, the pending jump is dropped and startNext returns to normal
      // order.
      this.pendingSequence = -1;
    }
  }

  public void destroy() {
    if (this.media != null) {
      // at this point all the media are "not running" so calling destroy on them
      // is pretty safe.
      for (MediaWidget aMedia : this.media) {
        try {
          aMedia.destroy();
        } catch (Exception e) {
          Timber.tag("XFA:Region").e("destroy: %s. Unable to Destroy Media, this is odd.", getLogName(), e.getMessage());
        }
      }

      this.media.clear();
    }
    else {
      Timber.tag("XFA:Region").i("stop: %s. Media null, this is odd.", getLogName());
    }

    actions.clear();

    // Remove the view stub
    try {
      Timber.tag("Scene").i("destroy: removeViewStub: %s, children: %s", getLogName(), scene.getViewCount());
      if (stub != null) {
        stub.setTag(layoutInstanceId + "_stub");
        scene.layout.removeView(stub);
        stub = null;
      }
    }
    catch (Exception e) {
      // nothing
    }

    // After this, player, layout, media and options are null, so no other method on this region
    // may run.
    player = null;
    regionId = null;
    layout = null;
    media = null;
    navigatedMedia = null;
    exitingMedia = null;
    mediaCount = 0;
    options.options.clear();
    options.options = null;
    options = null;
  }

  public MediaWidget currentMedia() {
    if (this.navigatedMedia != null)
      return this.navigatedMedia;

    // Before the first startNext, sequence is -1 and this throws IndexOutOfBoundsException unless
    // navigatedMedia is set.
    return this.media.get(this.sequence);
  }

  public Bounds getBounds() {
    return new Bounds(top, left, width, height);
  }

  public MediaWidget findMedia(int widgetId) {
    for (MediaWidget mediaWidget : media) {
      // Ids are compared as decimal strings, so generated ids that start with "x" never match.
      if (mediaWidget.mediaId.equals(widgetId + ""))
        return mediaWidget;
    }
    return null;
  }

  public void addMedia(MediaWidget media) {
    media.markReady();
    if (!media.isReady()) {
      media.destroy();
      return;
    }
    this.media.add(media);
    mediaCount++;
  }

  public String getLogName() {
    return this.layoutName + ", regionId: " + this.regionId;
  }

  /**
   * Has our media finished?
   */
  public synchronized void mediaExpired() {
    if (this.navigatedMedia == null) {
      Timber.tag("XFA:Region").i("mediaExpired: %s, sequence is %s", getLogName(), this.sequence);

      // A single non-looping widget expires the region and returns early. The widget is not
      // stopped and stays shown.
      if (this.mediaCount == 1 && !this.options.getOrDefault("loop", "0").equals("1")) {
        // only one widget in this region, is set to expired.
        this.expired = true;
        this.layout.notifyRegionExpired(this.regionId);
        return;
      }

      // only one sequence is applicable when there are no previous next buttons
      if (this.sequence + 2 > this.mediaCount && this.pendingSequence == -1) {
        // This is the last sequence inside this Region
        Timber.tag("XFA:Region").i("mediaExpired: %s, this Region has expired.", getLogName());
        // Reached only on the last sequence with no pending jump. For example, mediaCount 3 and
        // sequence 2 gives 4 > 3. The region is flagged expired but keeps wrapping unless the
        // layout reports that it has expired as a whole.
        this.expired = true;

        if (layout.notifyRegionExpired(this.regionId)) {
          Timber.tag("XFA:Region").i("mediaExpired: %s, the whole Layout has expired, doing nothing.", getLogName());
          return;
        }
        Timber.tag("XFA:Region").i("mediaExpired: %s, the Layout has not expired, will continue.", getLogName());
      }
    } else {
      Timber.tag("XFA:Region").i("mediaExpired: %s, navigated widgetId: %s", getLogName(), this.navigatedMedia.mediaId);
    }

    // A sync follower with no cached sync message, or an old one, falls back to normal scheduling
    // through ScheduleRevertEvent.
    if (AppSettings.isSyncFollower() && syncEnabled) {
      boolean error;

      // is last sync message too old?
      DateTime lastSyncMessage = Xibo.lastSyncMessage;
      if (lastSyncMessage != null) {
        BaseDateTime syncExpiry = lastSyncMessage.plusSeconds(60);
        error = syncExpiry.getMillis() < new DateTime().getMillis();
      } else {
        error = true;
      }

      if (error) {
        // revert to "normal" scheduling
        Timber.tag("XFA:Region").d("mediaExpired: %s, last sync message is old, reverting to normal scheduling", getLogName());
        EventBus.getDefault().post(new ScheduleRevertEvent());
      }
    }

    // stop "running" widget
    // need to figure out if we need a transition.
    // at this point in time we need to keep the current media running until the
    // layout transition has finished.

    // get the current media
    exitingMedia = currentMedia();

    // See if we have transition information
    boolean needsTransition = false;
    // A transition is used only when the outgoing widget is finished and has a transOut.
    if (exitingMedia.isFinished() && exitingMedia.options.hasTransition("transOut")) {
      needsTransition = true;
    }

    // Transition not needed, simple stop and go to the next
    if (!needsTransition) {
      try {
        // Suspending makes switchMedia skip its immediate stop, so the outgoing widget stays
        // visible until the posted stop runs.
        if (AppSettings.isSyncLead() && syncEnabled) {
          // call stop soon.
          exitingMedia.setSuspended(true);
          new Handler().postDelayed(exitingMedia::stop, AppSettings.syncSwitchDelay);

        } else if (shouldUseGapless()) {
          // gapless
          exitingMedia.setSuspended(true);
          // Gapless switching keeps the old widget for 300 ms while the next one starts.
          new Handler().postDelayed(exitingMedia::stop, 300);
        }
        switchMedia();
      } catch (Exception e) {
        Timber.tag("XFA:Region").e("Exception calling stop. e = %s", e.getMessage());
      }
    } else {
      stopWithTransition();
    }
  }

  public void preLoad() {
    Timber.tag("XFA:Region").i("preLoad: %s", getLogName());

    // Add the stub view where needed
    player.runOnUiThread(new AddViewStubTask(this));
  }

  /**
   * Preload the next media object in this Region
   *
   * @param sequence - the sequence to preload
   */
  public void preLoadNext(int sequence, long videoPauseTick, boolean force) {
    try {
      Timber.tag("XFA:Region").i("preLoadNext: %s, sequence = %s. force = %s, videoPause = %s", getLogName(), sequence, force, videoPauseTick);

      // Only preload if we are actually rendering
      if (!isRunning && !force)
        return;

      // Only wraps at the top. With 3 media, 3 becomes 0; a negative sequence throws and is logged
      // below.
      if (sequence + 1 > this.media.size())
        sequence = 0;

      boolean alreadyLoaded = true;
      // Only media that is ready and has finished still false is processed. markFinished sets the
      // flag, so a repeat call returns early.
      if (this.media.get(sequence).isReady()) {
        MediaWidget nextMedia = this.media.get(sequence);
        synchronized (nextMedia.stateLock) {
          alreadyLoaded = nextMedia.finished;
        }
      }

      if (alreadyLoaded) {
        Timber.tag("XFA:Region").i("preLoadNext: %s, media not initialised or already preloaded", getLogName());
        return;
      }

      this.media.get(sequence).markFinished();

      // in syncevent and we have a video, set the next pause
      if (videoPauseTick > 0 && media.get(sequence).sourceId.equalsIgnoreCase("video"))
        media.get(sequence).lastTickMillis = videoPauseTick;
    } catch (Exception e) {
      // Failures are logged only; callers always continue.
      Timber.tag("XFA:Region").e("preLoadNext: %s, exception pre-loading media: %s", getLogName(), e.getMessage());
    }
  }

  public MediaWidget processNode(NodeList mediaNodes, int originalWidth, int originalHeight, int i, boolean clone) {
    Node mediaNode = mediaNodes.item(i);
    if (!(mediaNode instanceof Element))
      return null;

    Element element = (Element) mediaNode;

    // Add the basic items
    String type = element.getAttribute("type");
    String render = element.getAttribute("render");

    String mediaId = element.getAttribute("id");

    // getAttribute returns "" for a missing attribute, so a missing or non-numeric duration throws
    // NumberFormatException out of this method.
    int duration = Integer.parseInt(element.getAttribute("duration"));

    // The generated id is "x" followed by a random long, which may be negative.
    if (Strings.isNullOrEmpty(mediaId)) {
      // If the Media Id is false, generate one for it
      Random rand = new Random();
      mediaId = "x" + rand.nextLong();
    }

    // Work out if enableStat is on or off
    boolean enableStat = true;
    if (element.hasAttribute("enableStat")) {
      // Override anything in there
      if (element.getAttribute("enableStat").equals("0")) {
        enableStat = false;
      }
    }

    // No stats for 0.xlf
    if (this.layout.fileName.equals("0.xlf")) {
      enableStat = false;
    }

    // Parse the options
    NodeList mediaOptionNodes = element.getElementsByTagName("options").item(0).getChildNodes();
    // Each media element must contain options and raw elements; otherwise item(0) is null and this
    // throws.
    NodeList mediaRawNodes = element.getElementsByTagName("raw").item(0).getChildNodes();

    // this might need to be per main widget
    MediaOptions mediaOptions = new MediaOptions();

    // Get the merged media options.
    for (int j = 0; j < mediaOptionNodes.getLength(); j++) {
      Node node = mediaOptionNodes.item(j);
      if (!(node instanceof Element))
        continue;

      Element optionElement = (Element) node;
      mediaOptions.setOption(optionElement.getTagName(), optionElement.getTextContent());
    }

    // Raw entries are applied after options, so on a shared name the raw value is the later
    // setOption call.
    for (int j = 0; j < mediaRawNodes.getLength(); j++) {
      Node node = mediaRawNodes.item(j);
      if (!(node instanceof Element))
        continue;

      Element optionElement = (Element) node;
      mediaOptions.setOption(optionElement.getTagName(), optionElement.getTextContent());
    }

    // set specific stuff here.
    mediaOptions.setOption("scaleFactor", "" + this.layout.scale);
    mediaOptions.setOption("background-color", this.layout.bgColor);
    mediaOptions.setOption("background-image", this.layout.background);
    mediaOptions.setOption("originalWidth", "" + originalWidth);
    mediaOptions.setOption("originalHeight", "" + originalHeight);
    mediaOptions.setOption("cyclePlayback", element.getAttribute("cyclePlayback"));
    mediaOptions.setOption("isRandom", element.getAttribute("isRandom"));
    mediaOptions.setOption("playCount", element.getAttribute("playCount"));
    mediaOptions.setOption("parentWidgetId", element.getAttribute("parentWidgetId"));

    if (element.hasAttribute("fileId"))
      mediaOptions.setOption("fileId", element.getAttribute("fileId"));


    // parse the audio nodes
    final NodeList audioNodes = element.getElementsByTagName("audio");
    final ArrayList<MediaOptions> audioItems = new ArrayList<>();

    // Only the first audio element is read. Each of its child elements becomes one audio item with
    // duration 0.
    if (audioNodes.getLength() > 0) {
      NodeList audioItemsNodeList = audioNodes.item(0).getChildNodes();
      for (int audioItemIndex = 0; audioItemIndex < audioItemsNodeList.getLength(); audioItemIndex++) {
        Node node = audioItemsNodeList.item(audioItemIndex);
        if (!(node instanceof Element))
          continue;

        Element audioItemElement = (Element)node;

        MediaOptions audioItemOptions = new MediaOptions();

        audioItemOptions.setOption("duration", "0");
        audioItemOptions.setOption("loop", audioItemElement.getAttribute("loop"));
        audioItemOptions.setOption("volume", audioItemElement.getAttribute("volume"));

        audioItemOptions.setOption("uri", audioItemElement.getTextContent());

        audioItems.add(audioItemOptions);
      }
    }

    // first ask the MediaWidget class to create the correct version of the widget
    final MediaWidget media;
    try {
      // An unknown render or type gives null, and the widget is skipped.
      media = MediaWidget.createWidget(render, type);
    } catch (Exception e) {
      Timber.tag("XFA:Region").d("processNode: cannot initialise widget. e: %s", e.getMessage());
      return null;
    }

    // set some stuff that the MediaWidget requires in order to work.
    media.player = player;
    media.scene = scene;

    // initialize the media object
    media.initialize(this, mediaId, type, width, height, top, left, duration, enableStat, mediaOptions);

    org.joda.time.format.DateTimeFormatter fmt = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    // Assess the scheduling information
    if (element.hasAttribute("fromDt")) {
      // A fromDt or toDt that fails to parse is reported, and processing carries on with that date
      // unset here.
      try {
        media.startDateTime = fmt.parseDateTime(element.getAttribute("fromDt"));
      } catch (Exception e) {
        TaskDispatcher.report(new LogWriter(this.player.getApplicationContext(), 1, "XFA:Region", ErrorMessages.appendExceptionMessage(e, new StringBuilder("setRegionData: Unable to parse fromDt: "))), true);
      }
    }

    if (element.hasAttribute("toDt")) {
      try {
        media.stopDateTime = fmt.parseDateTime(element.getAttribute("toDt"));
      } catch (Exception e) {
        TaskDispatcher.report(new LogWriter(this.player.getApplicationContext(), 1, "XFA:Region", ErrorMessages.appendExceptionMessage(e, new StringBuilder("setRegionData: Unable to parse toDt: "))), true);
      }
    }

    // Are we in date for this event
    final BaseDateTime currentTime = new DateTime();
    final DateTime start, end;

    if (media.startDateTime == null) {
      start = new DateTime().minusYears(10);
    } else {
      start = media.startDateTime;
    }

    if (media.stopDateTime == null) {
      end = new DateTime().plusYears(10);
    } else {
      end = media.stopDateTime;
    }

    final boolean inDate = currentTime.getMillis() > start.getMillis() && currentTime.getMillis() < end.getMillis();
    if (inDate) {

      // Add the actions to the media
      if (!clone) {
        // Clones skip action parsing so that a looped single widget does not add its actions
        // twice.
        try {
          actions.addAll(XfaAction.createFromNodeList(ActionParser.parse(element), this.top, this.left, this.width, this.height, this.interactive));
        } catch (Exception e) {
          Timber.tag("XFA:Region").d("processNode: failed to parse actions. e = %s", e.getMessage());
        }
      }

      // Audio children are attached only to a parent that is ready. A child that is not ready is
      // dropped with a log message.
      media.markReady();
      if (media.isReady()) {
        // add audio items
        for (int audioIndex = 0; audioIndex < audioItems.size(); audioIndex++) {
          AudioMedia aMedia = new AudioMedia();
          aMedia.player = player;
          aMedia.scene = scene;
          MediaOptions audioItemOptions = audioItems.get(audioIndex);
          aMedia.parentWidget = media;
          aMedia.description = media.getDescription();
          aMedia.parentRegion = media.region;
          aMedia.sourceId = "audio";
          aMedia.widgetType = null;
          aMedia.left = 0;
          aMedia.top = 0;
          aMedia.width = 0;
          aMedia.height = 0;
          aMedia.duration = 0;
          aMedia.statsEnabled = false;
          aMedia.options = audioItemOptions;

          aMedia.markReady();
          if (aMedia.isReady())
            media.childWidgets.add(aMedia);
          else {
            Timber.tag("XFA:Region").d("processNode: %s. Child Audio Media not initialised.", getLogName());
          }
        }

        audioItems.clear();
        return media;
      }
      else {
        Timber.tag("XFA:Region").d("processNode: %s. Media will not initialise.", getLogName());
        media.destroy();
        return null;
      }
    }
    else {
      // Out-of-date widgets are reported and give null.
      TaskDispatcher.report(new LogWriter(this.player.getApplicationContext(), 2, "XFA:Region", "setRegionData: media " + mediaId + " not in date, skipping."), true);
    }

    return null;
  }

  public void regionExit() {
    try {
      // Only a running region stops its current widget; every widget is destroyed either way.
      if (this.isRunning) {
        try {
          currentMedia().stop();
        } catch (Exception e) {
          Timber.tag("XFA:Region").d("regionExit: %s. Exception stopping media in region exit at sequence %s. e = %s", getLogName(), this.sequence, e.getMessage());
        }
      }

      if (this.media != null) {
        // at this point all the media are "not running" so calling destroy on them
        // is pretty safe.
        for (MediaWidget aMedia : this.media) {
          try {
            aMedia.destroy();
          }
          catch (Exception e) {
            Timber.tag("XFA:Region").d("regionExit: %s. Exception cleaning up media, e =  %s", getLogName(), e.getMessage());
          }
        }
        this.media.clear();
      }

      // isRunning is cleared before the layout checks for running regions.
      isRunning = false;

      Timber.tag("XFA:Region").i("regionExit: %s", getLogName());

      // Tell the layout we are exited.
      Layout currentLayout = this.layout;
      // The running-region check and onAllRegionsExited both happen while holding the layout's
      // monitor.
      synchronized (currentLayout) {
        Timber.tag("XFA:Layout").i("notifyRegionExited: %s", currentLayout.describe());
        if (!currentLayout.isActive()) {
          currentLayout.onAllRegionsExited();
        }
      }
    }
    catch (Exception e) {
      Timber.tag("XFA:Region").d("regionExit: %s, error: %s", getLogName(), e.getMessage());
    }
  }

  public void initRegion(Layout layout, String id, int width, int height, int top, int left, int zOrder) {
    this.layoutName = layout.describe();
    this.layoutInstanceId = layout.instanceId;
    this.regionId = id;
    this.layout = layout;
    this.width = width;
    this.height = height;
    this.top = top;
    this.left = left;
    this.zOrder = zOrder;
    this.options = new MediaOptions();
  }

  public void setRegionData(Layout layout, String id, int width, int height, int top, int left, int zOrder, NodeList mediaNodes, NodeList optionNodes, int originalWidth, int originalHeight, String syncKey) {
    this.layoutName = layout.describe();
    this.layoutInstanceId = layout.instanceId;
    this.regionId = id;
    this.layout = layout;
    this.width = width;
    this.height = height;
    this.top = top;
    this.left = left;
    this.zOrder = zOrder;

    // Parse the optionNodes
    if (optionNodes.getLength() > 0) {
      MediaOptions regionOptions = new MediaOptions();
      for (int i = 0; i < optionNodes.getLength(); i++) {
        NodeList optionArray = optionNodes.item(i).getChildNodes();
        for (int j = 0; j < optionArray.getLength(); j++) {
          Node option = optionArray.item(j);
          if (option instanceof Element) {
            Element optionElement = (Element) option;
            // Only option elements whose grandparent is named "region" are kept. Options under any
            // other parent in the list are ignored.
            if (optionElement.getParentNode().getParentNode().getNodeName().equals("region"))
              regionOptions.setOption(optionElement.getTagName(), optionElement.getTextContent());
          }
        }
      }

      this.options = regionOptions;
    } else {
      this.options = new MediaOptions();
    }

    // Work out if we are syncing
    syncEnabled = layout.layoutInfo.isSyncEvent;

    // assert syncKey
    this.options.setOption("syncKey", Strings.isNullOrEmpty(syncKey) ? this.regionId : syncKey);

    // intermediate list
    Hashtable<String, ArrayList<MediaWidget>> cycleList = new Hashtable<>();
    // "flat" holds the play order. It contains non-cycle widgets and one placeholder per cycle
    // group. The group lists are keyed by parentWidgetId.
    cycleList.put("flat", new ArrayList<>());

    // Each node's widget, or null, by node index
    ArrayList<MediaWidget> parsed = new ArrayList<>();
    for (int i = 0; i < mediaNodes.getLength(); i++) {
      MediaWidget widget = processNode(mediaNodes, originalWidth, originalHeight, i, false);
      parsed.add(widget);
      if (widget != null) {
        if (widget.options.getBoolean("cyclePlayback")) {
          // The first widget seen for each parentWidgetId is put into "flat" once, as a
          // placeholder that keeps the group's place in play order. Every member, including that
          // first one, goes into the group's own list.
          if (!cycleList.containsKey(widget.getParentWidgetId())) {
            cycleList.put(widget.getParentWidgetId(), new ArrayList<>());
            ArrayList<MediaWidget> flat = cycleList.get("flat");
            assert flat != null;
            flat.add(widget);
          }

          ArrayList<MediaWidget> list = cycleList.get(widget.getParentWidgetId());
          assert list != null;
          list.add(widget);
        } else {
          ArrayList<MediaWidget> flat = cycleList.get("flat");
          assert flat != null;
          flat.add(widget);
        }
      }
    }

    // iterate over the items, choosing one widget per cyclesetid
    for (MediaWidget widget : cycleList.get("flat")) {
      if (widget.options.getBoolean("cyclePlayback")) {
        FileManager layoutLibrary = FileManager.getInstance(player.getApplicationContext());
        // LayoutLibrary keeps, per parentWidgetId, the last chosen position in cyclePositions and its play
        // count in cyclePlayCounts. This lets the choice carry over to later builds of the layout. -1 means
        // no position has been chosen yet.
        int lastPos = layoutLibrary.cyclePositions.containsKey(widget.getParentWidgetId()) ? layoutLibrary.cyclePositions.get(widget.getParentWidgetId()) : -1;
        int playFlag = layoutLibrary.cyclePlayCounts.containsKey(widget.getParentWidgetId()) ? layoutLibrary.cyclePlayCounts.get(widget.getParentWidgetId()) : 0;

        // A cycle position is kept while it has played fewer times than playCount. With playCount
        // 3, position 0 is chosen on the first, second and third build; on the fourth the flag is
        // 3, so the position moves on and the flag restarts.
        if (lastPos > -1 && lastPos < cycleList.get(widget.getParentWidgetId()).size() && widget.options.getIntOrDefault(0, "playCount") > 1 && playFlag < widget.options.getIntOrDefault(0, "playCount")) {
          // not incrementing positions.
          ArrayList<MediaWidget> group = cycleList.get(widget.getParentWidgetId());
          assert group != null;
          this.media.add(group.get(lastPos));
        } else {

          int size = cycleList.get(widget.getParentWidgetId()).size();
          int newPos;

          if (widget.options.getBoolean("isRandom")) {
            Random rand = new Random();
            newPos = rand.nextInt(size);
          }
          else {
            // Sequential cycling advances by one and wraps. With 4 members, lastPos 3 gives 0, and
            // lastPos -1 gives 0 on the first build. A random pick may repeat the previous
            // position.
            newPos = lastPos + 1;
            if (newPos >= size)
              newPos = 0;
          }

          // add this position to the list
          ArrayList<MediaWidget> group = cycleList.get(widget.getParentWidgetId());
          assert group != null;
          this.media.add(group.get(newPos));

          // reset the position data
          if (layoutLibrary.cyclePositions.containsKey(widget.getParentWidgetId())) {
            layoutLibrary.cyclePositions.remove(widget.getParentWidgetId());
          }

          layoutLibrary.cyclePositions.put(widget.getParentWidgetId(), newPos);

          // reset the flag
          if (layoutLibrary.cyclePlayCounts.containsKey(widget.getParentWidgetId())) {
            layoutLibrary.cyclePlayCounts.remove(widget.getParentWidgetId());
          }

          layoutLibrary.cyclePlayCounts.put(widget.getParentWidgetId(), 0);
        }

        // increment the play flag
        if (layoutLibrary.cyclePlayCounts.containsKey(widget.getParentWidgetId())) {
          playFlag = layoutLibrary.cyclePlayCounts.get(widget.getParentWidgetId());

          layoutLibrary.cyclePlayCounts.remove(widget.getParentWidgetId());
        }

        playFlag += 1;
        layoutLibrary.cyclePlayCounts.put(widget.getParentWidgetId(), playFlag);
      } else {
        this.media.add(widget);
      }
    }

    // Counts the final play order, with one entry per cycle group.
    mediaCount = this.media.size();

    // A single widget in a looping region is parsed a second time with clone set, so that no
    // actions are added twice. media.size() is then 2 while mediaCount stays 1.
    if (mediaCount == 1 && this.options.getOrDefault("loop", "0").equals("1")) {
      Timber.tag("XFA:Region").d("set_regionData: %s, Region Loop is enabled and only 1 node is present. Cloning it.", getLogName());
      this.media.add(processNode(mediaNodes, originalWidth, originalHeight, parsed.indexOf(this.media.get(0)), true));
    }
  }

  public boolean shouldUseGapless() {
    // Navigated media never switches gaplessly.
    if (navigatedMedia != null)
      return false;

    try {
      int next = sequence + 1;
      if (next >= media.size())
        next = 0;

      MediaWidget nextMedia = media.get(next);

      // Without multiple decoders, a next video cannot overlap the current one.
      if (nextMedia.sourceId.equals("video") && !AppSettings.isMultipleVideoDecodersEnabled())
        return false;

      // check for transitions
      return nextMedia.options.hasTransition("transIn") || nextMedia.sourceId.equals("video") || nextMedia.sourceId.equals("image");
    } catch(Exception e) {
      Timber.tag("XFA:Region").d(ErrorMessages.appendExceptionMessage(e, new StringBuilder("shouldUseGapLess: defaulting true, e = ")));
      // Any failure here defaults to gapless.
      return true;
    }
  }

  /*
   * STARTING A MEDIA OBJECT
   * When syncing as the lead, followers are told when the media starts and
   * the media is started at that tick.
   */

  public void startMedia(MediaWidget media) {
    if (syncEnabled && AppSettings.isSyncLead()) {

      // no delay for the first sequence of a region that has not expired yet
      long startDelayMillis = 0;
      // The only start without a delay is the first sequence of a region that has not expired.
      // Every later switch on the sync lead waits syncSwitchDelay.
      if (expired || sequence != 0) {
        startDelayMillis = AppSettings.syncSwitchDelay;
      }

      // The start tick uses SystemClock.uptimeMillis because Handler.postAtTime below reads its
      // time in that same clock. For example, uptime 50000 with a 500 ms delay gives a start tick
      // of 50500.
      long startTickMillis = SystemClock.uptimeMillis() + startDelayMillis;
      // Followers receive this.sequence with these ticks, so the sequence must already be set
      // before startMedia runs, as startNext does. The sync key falls back to regionId.
      long videoPauseTick = startTickMillis + AppSettings.syncVideoPauseDelay;

      Timber.tag("XFA:Region").i("startNext: %s, start at %s which is a %s delay", getLogName(), startTickMillis, startDelayMillis);

      // Broadcast to our followers
      EventBus.getDefault().post(new StartSequenceMessage(layout.layoutInfo.scheduleId, this.sequence, options.getOrDefault("syncKey", regionId), startTickMillis, videoPauseTick));

      // pause a video widget until the given tick
      if (media.sourceId.equalsIgnoreCase("video")) {
        Timber.tag("XFA:Region").i("startNext: %s, pausing video until %s", getLogName(), videoPauseTick);
        Timber.tag(media.logTag).i("pauseUntilTick: %s, tick: %s", media.getDescription(), videoPauseTick);
        media.lastTickMillis = videoPauseTick;
      }

      if (startDelayMillis > 0) {
        Timber.tag(media.logTag).i("startWithDelay: %s, tick: %s", media.getDescription(), startTickMillis);
        media.ensureHandler();
        // The delayed start runs on the media's own handler at the absolute uptime tick, not after
        // a relative delay.
        media.handler.postAtTime(new StartDelayRunnable(media), startTickMillis);
      }
      else media.start(0);
    }
    else {
      media.start(0);
    }
  }

  /**
   * The main tick method.
   *
   * @param allowRestart just starting a new media object in the region or also restart existing one if needed
   */
  public void startNext(boolean allowRestart) {
    Timber.tag("XFA:Region").i("startNext: %s at %s", getLogName(), SystemClock.uptimeMillis());

    boolean shouldNavigate = false;
    int attemptNavigate = 0;
    int currentSequence = this.sequence;

    // Get the next sequence
    do {
      this.sequence++;
      // Wraps past the end to 0. With 3 media, sequence 2 becomes 3 and wraps to 0, so the loop
      // never leaves the list's range through the increment.
      if (this.sequence + 1 > this.media.size())
        this.sequence = 0;

      // a pending sequence takes precedence over the next one
      if (this.pendingSequence != -1) {
        // A pending sequence set by changeToSequence replaces the increment and is cleared at
        // once, so it is used for one start only.
        this.sequence = this.pendingSequence;
        this.pendingSequence = -1;
      }

      // Start the appropriate media for this sequence
      // Wrap this in a try, because it could go wrong.
      MediaWidget media = null;
      try {
        // With allowRestart false, landing back on the sequence that was showing counts as a
        // failed attempt instead of restarting it. In a one-widget region this is how the loop
        // ends without replaying the same media.
        if (!allowRestart && this.sequence == currentSequence)
          throw new Exception("Restarting not allowed");

        media = currentMedia();
        startMedia(media);
        attemptNavigate++;
        shouldNavigate = true;
      } catch (Exception e) {
        // Failed to start media, log a message and continue to the next one if there is one.
        Timber.tag("XFA:Region").w("startNext: %s, Exception starting media: %s", getLogName(), e.getMessage());

        // destroy this widget
        if (media != null) {
          try {
            media.destroy();
          } catch (Exception destructionException) {
            // ignored...
          }
        }

        // With one or zero media a single failure adds 2, so attemptNavigate reaches 2, which is
        // more than the size, and the loop stops after one pass.
        if (this.media.size() <= 1) {
          // If we only have one item and we failed to start it, go up one more
          // time in the loop
          // so we get an actual fail
          attemptNavigate++;
        }
        attemptNavigate++;
      }

      // Stops once attempts pass the media count. With 3 media that keep failing, the fourth
      // failed attempt gives 4 > 3 and ends the loop.
      if(attemptNavigate > this.media.size()) {
        Timber.tag("XFA:Region").w("startNext: %s, Region failed to start after %s attempts", getLogName(), attemptNavigate);

        // When restart is allowed the failure goes to the caller as RegionStartException. The
        // region is then not marked expired here.
        if (allowRestart)
          throw new RegionStartException("Region failed to start after " + attemptNavigate + " attempts");

        this.expired = true;
        layout.notifyRegionExpired(this.regionId);

        // we have tried all the media items and not been able to play anything
        // so notify the layout that we've expired.
        break;
      }
    } while (!shouldNavigate);
  }

  public void stop(boolean isByProcessRegions) {
    MediaWidget media = currentMedia();

    // check if we are already stopping
    // could be in transition /stop.
    boolean canAnimate = true;
    // A suspended widget is already stopping, so it is not animated again.
    if (media.isSuspended()) {
      // stop in progress, don't animate again.
      Timber.tag("XFA:Region").d("stop: %s, current media in this region is already stopping. Do not animate again.", getLogName());
      canAnimate = false;
    }

    boolean canTransition = false;
    if (options.hasTransition("transitionType") || media.options != null && media.options.hasTransition("transOut"))
      canTransition = true;

    // Only do this if we are media finished, can animate and is not layout change
    if (canAnimate && !isByProcessRegions && canTransition && media.isFinished() && exitingMedia == null) {
      AnimatorSet animation;
      // A region-level transitionType takes priority over the media's own transOut.
      if (options.hasTransition("transitionType"))
        animation = options.buildAnimation(layout.bounds, media.getView(), null, "transitionType", "transitionDuration", "transitionDirection");
      else
        animation = this.currentMedia().options.buildAnimation(layout.bounds, media.getView(), null, "transOut", "transOutDuration", "transOutDirection");

      transitionDuration = animation.getDuration();

      // Set the animation end callback and start the animation
      animation.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) {
          // noop
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          Timber.tag("XFA:Region").d("stop: Animation ended calling stop. %s", getLogName());

          // The suspended flag set at animation start is cleared before exitRunnable is posted 10
          // ms later.
          media.setSuspended(false);

          new Handler().postDelayed(exitRunnable, 10);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
          // noop
        }

        @Override
        public void onAnimationStart(Animator animation) {
          Timber.tag("XFA:Region").d("stop: Animation started. %s", getLogName());
          media.setSuspended(true);
        }
      });
      animation.start();
    } else {
      // We can call the main stop item immediately
      if (isByProcessRegions || !AppSettings.isMultipleVideoDecodersEnabled() && media.sourceId.equals("video")) {
        // This path is taken when the call comes from process regions, or when the media is video
        // and multiple decoders are off. The region then exits at once without a delay or an
        // animation.
        Timber.tag("XFA:Region").d("stop: %s, stopping immediately for display manager or video without multiple decoders", getLogName());
        regionExit();
      } else {
        // If an outgoing widget is still transitioning, the exit waits its duration plus 200 ms. A
        // 1000 ms transition gives a 1200 ms wait. transitionDuration records whichever delay is
        // used.
        if (exitingMedia != null && transitionDuration > 0) {
          new Handler().postDelayed(exitRunnable, transitionDuration + 200);
        } else if (AppSettings.isSyncLead() && syncEnabled && media.isFinished()) {
          transitionDuration = AppSettings.syncSwitchDelay;
          new Handler().postDelayed(exitRunnable, AppSettings.syncSwitchDelay);
        } else {
          transitionDuration = 300;
          new Handler().postDelayed(exitRunnable, 300);
        }
      }
    }
  }

  public void stopWithTransition() {
    if (exitingMedia == null)
      return;

    boolean canTransition = false;
    if (exitingMedia.isFinished() && exitingMedia.options.hasTransition("transOut"))
      canTransition = true;

    if (!canTransition) {
      // illegal state.
      Timber.tag("XFA:Region").e("stopWithTransition: %s, called without transition. Should never happen.", getLogName());
      exitingMedia.stop();
      exitingMedia = null;
      new Handler().postDelayed(switchRunnable, 10);
      return;
    }

    // Animate or stop immediately
    AnimatorSet animation;

    // Suspending first makes switchMedia leave this widget running; it is stopped only in
    // onAnimationEnd.
    exitingMedia.setSuspended(true);
    animation = exitingMedia.options.buildAnimation(layout.bounds, exitingMedia.getView(), null, "transOut", "transOutDuration", "transOutDirection");
    transitionDuration = animation.getDuration();

    // Set the animation end callback and start the animation
    animation.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationCancel(Animator animation) {
        // noop
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        try {
          Timber.tag("XFA:Region").d("stopWithTransition: Animation ended calling stop. %s", getLogName());
          exitingMedia.stop();
          exitingMedia = null;
        } catch (Exception e) {
          Timber.tag("XFA:Region").e("stopWithTransition: Exception calling stop on Animation End. e = %s", e.getMessage());
        }
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
        // noop
      }

      @Override
      public void onAnimationStart(Animator animation) {
        // noop
      }
    });

    // On the sync lead the exit animation is held back by syncSwitchDelay, matching the delayed
    // start of the next widget.
    if (AppSettings.isSyncLead() && syncEnabled)
      animation.setStartDelay(AppSettings.syncSwitchDelay);

    // switchRunnable is posted without waiting for the animation, so it runs while the outgoing
    // widget is still animating out.
    new Handler().postDelayed(switchRunnable, 10);

    animation.start();
  }

  public void switchMedia() {
    try {
      // switch media.
      Timber.tag("XFA:Region").i("switchMedia: %s", getLogName());
      // Captured before navigatedMedia is cleared, so the outgoing widget is the navigated one
      // when it is set.
      exitingMedia = currentMedia();

      // navigated media stopping
      if (navigatedMedia != null) {
        // After navigation the sequence is stepped back so that the increment in startNext lands
        // on the same sequence again. For example, 2 becomes 1 and then 2 again, and 0 becomes -1
        // and then 0. Because this happens before startNext records currentSequence, that replay
        // is not refused as a restart.
        sequence--;
      }
      // set navigatedmedia to null, so currentMedia() points to next media;
      navigatedMedia = null;

      startNext(false);

      // Suspended media already has a stop posted by the gapless, sync or transition path, so it
      // is left running here to overlap the incoming media.
      if (!exitingMedia.isSuspended()) {
        exitingMedia.stop();
        exitingMedia = null;
      }

      // preLoadNext wraps sequence + 1 back to 0, so the last sequence preloads the first.
      if (mediaCount > 1) {
        Timber.tag("XFA:Region").i("switchMedia: %s, current swapped, calling preLoadNext", getLogName());

        // preloadnext at the point where the media has started rendering
        // and not at the point where it is finished.
        preLoadNext(this.sequence + 1, 0, false);
      } else {
        Timber.tag("XFA:Region").i("switchMedia: %s, current swapped, cannot preLoadNext as only 1 Widget in Region", getLogName());
      }

      EventBus.getDefault().post(new MediaSwitchedEvent());
    } catch (Exception e) {
      Timber.tag("XFA:Region").d("switchMedia: %s, Exception switching media at sequence %s. e = %s", getLogName(), this.sequence, e.getMessage());
      this.expired = true;
      layout.notifyRegionExpired(this.regionId);
    }
  }

  public MediaWidget findWidget(int widgetId) {
    return findMedia(widgetId);
  }

  public MediaWidget getCurrentMedia() {
    return currentMedia();
  }
}
