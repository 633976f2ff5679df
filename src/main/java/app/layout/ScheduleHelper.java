/*
 * Reads schedule.xml through FileManager into scene, command and action lists, then filters and
 * orders those scenes for playback. loadFromFile walks the top-level elements, builds a
 * ScheduledScene for each layout, default or overlay through parseScheduleItem, and keeps only the
 * best current actions through loadActions. addLayouts then appends override scenes to the same
 * scheduleItems list. getValidScheduleItems filters that list by time, hourly cap, location and
 * file validity. resolveAdspaceItem may supply an adspace marker, and buildSequence turns the
 * valid items into an hour-long playlist. loadFromFile clears scheduleItems, so overrides must be
 * added again after every reload.
 */
package app.layout;

import android.content.Context;

import com.cocoahero.android.geojson.Point;
import com.google.common.base.Strings;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import adspace.exchange.AdspaceExchangeManager;
import app.apk.LogWriter;
import app.schedule.LayoutChangeAction;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;
import app.xfa.action.XfaAction;
import app.command.ScheduledCommand;
import org.joda.time.format.DateTimeFormatter;
import errors.InvalidScheduleException;
import geo.GeoFence;
import timber.log.Timber;

import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public final class ScheduleHelper {

    /**
     * Only getAppContext reads this, so every FileManager call and log writer goes through the
     * application context.
     */
    public final Context context;
    /**
     * Read and refreshed by resolveAdspaceItem, whose lastRefresh, ads and shareOfVoice decide
     * whether an adspace marker is built.
     */
    public final AdspaceExchangeManager adspaceManager;

    /**
     * Filled by loadFromFile and addLayouts; getValidScheduleItems sets the valid and isCurrent
     * flags on these same objects.
     */
    public final ArrayList<ScheduledScene> scheduleItems = new ArrayList<ScheduledScene>();
    /**
     * One entry per top-level "command" element, cleared at the start of each load.
     */
    public final ArrayList<ScheduledCommand> commands = new ArrayList<ScheduledCommand>();
    /**
     * Holds only the highest-priority actions whose window contains the moment they were loaded;
     * loadFromFile clears it before each load.
     */
    public final ArrayList<XfaAction> actions = new ArrayList<XfaAction>();
    /**
     * Replaced only when a "dependants" element is present, because loadFromFile does not clear it
     * with the other lists.
     */
    public final ArrayList<String> globalDependants = new ArrayList<String>();

    /**
     * Parses every date attribute; Joda throws IllegalArgumentException on text that does not
     * match, such as an absent attribute read as an empty string.
     */
    public final DateTimeFormatter dateFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * getCachedValue(scheduleId) gives the play count that is compared with maxPlaysPerHour.
     */
    public final StatManager statManager;

    public ScheduledScene defaultLayout;

    /**
     * When a candidate has this layoutId and expireModifiedLayouts is off, its file checks are
     * skipped so the layout now playing stays valid.
     */
    public int currentLayoutId = 0;

    public ScheduleHelper(
            Context context,
            AdspaceExchangeManager adspaceManager,
            StatManager statManager,
            ScheduledScene defaultLayout
    ) {
        this.context = context;
        this.adspaceManager = adspaceManager;
        this.statManager = statManager;
        this.defaultLayout = defaultLayout;
    }

    /**
     * Returns the earliest time at which the schedule changes, capped at one day from now: current
     * items pull it down to their end and non-current items to their start. Example: now 10:00, a
     * current item ends 12:00 and a non-current item starts 11:00, giving 12:00 and then 11:00.
     */
    public static LocalDateTime findLatestEnd(ArrayList<ScheduledScene> items) {
        // Despite its name, this is the current time; items that have already ended are ignored.
        var epoch = new LocalDateTime();
        var latest = new LocalDateTime().plusDays(1);
        for (ScheduledScene item : items) {
            // Recomputed on each pass; items that start more than 50 years back or end more than
            // 50 years ahead never move the result.
            var threshold = new LocalDateTime().minusYears(50);
            var limit = new LocalDateTime().plusYears(50);
            var crossesBoundary = item.startTime.isBefore(threshold) || item.endTime.isAfter(limit);
            if (crossesBoundary) continue;
            if (item.endTime.isBefore(epoch)) continue;
            if (item.isCurrent && item.endTime.isBefore(latest)) {
                latest = item.endTime;
            } else if (!item.isCurrent && item.startTime.isBefore(latest)) {
                latest = item.startTime;
            }
        }
        return latest;
    }

    /**
     * Keeps overlays only. Any override overlay wins outright; otherwise the overlays tied at the
     * highest priority are returned and numbered by suffixCode from 1 in list order. Example:
     * priorities 1, 3, 3 give [a] and then [b, c] with codes 1 and 2. Peak starts at 0, so
     * negative priorities are never kept.
     */
    public static ArrayList<ScheduledScene> selectOverlays(ArrayList<ScheduledScene> items) {
        var peak = 0;
        var stuck = new ArrayList<ScheduledScene>();
        var fresh = new ArrayList<ScheduledScene>();
        for (ScheduledScene item : items) {
            if (!item.isOverlay) continue;
            if (item.isOverride) {
                stuck.add(item);
                continue;
            }
            if (item.priority > peak) {
                fresh.clear();
                peak = item.priority;
            }
            if (item.priority == peak) {
                // Items dropped by a later, higher priority keep the suffixCode they got here.
                item.suffixCode = fresh.size() + 1;
                fresh.add(item);
            }
        }
        return stuck.size() > 0 ? stuck : fresh;
    }

    /**
     * Same highest-priority tie selection as selectOverlays, but only for plain sync events;
     * overlays, defaults, overrides and share-of-voice items are skipped.
     */
    public static ArrayList<ScheduledScene> selectSyncEvents(ArrayList<ScheduledScene> items) {
        var peak = 0;
        var list = new ArrayList<ScheduledScene>();
        for (ScheduledScene item : items) {
            if (item.isOverlay || item.isDefault || item.hasShareOfVoice() || item.isOverride || !item.isSyncEvent) continue;
            if (item.priority > peak) {
                list.clear();
                peak = item.priority;
            }
            if (item.priority == peak) {
                item.suffixCode = list.size() + 1;
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Folds cycle-playback items by groupKey: the first item of each key stays in the flat list
     * and later items with that key become its children, behind a new blank ScheduledScene.
     * Example: A(key g), B(no cycle), C(key g) gives [A, B] with A.children = [blank, C].
     */
    public static ArrayList<ScheduledScene> groupCyclePlayback(ArrayList<ScheduledScene> items) {
        var grouped = new Hashtable<String, ArrayList<ScheduledScene>>();
        grouped.put("flat", new ArrayList<>());
        for (ScheduledScene item : items) {
            // Clearing first keeps repeated calls on the same items from stacking children.
            item.children.clear();
            if (!item.cyclePlayback) {
                grouped.get("flat").add(item);
                continue;
            }
            // The first item seen for a key represents the group and opens its bucket; only later
            // items go into the bucket.
            if (!grouped.containsKey(item.groupKey)) {
                grouped.get("flat").add(item);
                grouped.put(item.groupKey, new ArrayList<>());
                continue;
            }
            grouped.get(item.groupKey).add(item);
        }
        for (ScheduledScene node : grouped.get("flat")) {
            if (node.cyclePlayback) {
                node.children.add(new ScheduledScene());
                node.children.addAll(grouped.get(node.groupKey));
            }
        }
        return grouped.get("flat");
    }

    public final Context getAppContext() {
        return context.getApplicationContext();
    }

    /**
     * A missing or non-numeric "file", "priority" or "scheduleid" attribute throws here;
     * loadFromFile catches that in its general handler, so elements after it in the document are
     * not loaded.
     */
    public final ScheduledScene parseScheduleItem(String tag, Element element) {
        var item = new ScheduledScene();
        item.type = tag;
        item.layoutId = Integer.parseInt(element.getAttribute("file"));
        item.fileName = item.layoutId + ".xlf";
        item.isOverride = false;
        item.isDefault = item.type.equals("default");
        // A comma-separated attribute; any "dependents" child elements are appended to the same
        // list further down.
        var rawDependents = element.getAttribute("dependents");
        if (!Strings.isNullOrEmpty(rawDependents)) {
            item.dependents = new ArrayList<>(Arrays.asList(rawDependents.split(",")));
        } else {
            item.dependents = new ArrayList<>();
        }
        // Only "layout" and "overlays" carry schedule attributes. Defaults get a fixed 2000 to
        // 2020 window, priority 0 and scheduleId -1; getValidScheduleItems skips the time check
        // for defaults, so that window never excludes them.
        var hasSchedule = item.type.equals("layout") || item.type.equals("overlays");
        if (!hasSchedule) {
            item.startTime = dateFormatter.parseLocalDateTime("2000-01-01 00:00:00");
            item.endTime = dateFormatter.parseLocalDateTime("2020-01-01 00:00:00");
            item.priority = 0;
            item.scheduleId = -1;
            item.isOverlay = false;
        } else {
            item.startTime = dateFormatter.parseLocalDateTime(element.getAttribute("fromdt"));
            item.endTime = dateFormatter.parseLocalDateTime(element.getAttribute("todt"));
            item.priority = Integer.parseInt(element.getAttribute("priority"));
            item.scheduleId = Integer.parseInt(element.getAttribute("scheduleid"));
            item.isOverlay = item.type.equals("overlays");
            // DOM getAttribute returns an empty string for an absent attribute, so a missing
            // syncEvent reads as false.
            item.isSyncEvent = element.getAttribute("syncEvent").equals("1");
            // Unlike cyclePlayback and maxPlaysPerHour, bad numbers for shareOfVoice and duration
            // are not caught here and abort the element.
            if (element.hasAttribute("shareOfVoice")) {
                item.shareOfVoice = Integer.parseInt(element.getAttribute("shareOfVoice"));
            }
            if (element.hasAttribute("duration")) {
                item.durationSeconds = Integer.parseInt(element.getAttribute("duration"));
            }
            // Geo-awareness is read only when both attributes exist; only the value 1 turns it on.
            if (element.hasAttribute("isGeoAware") && element.hasAttribute("geoLocation")) {
                item.useLocation = Integer.parseInt(element.getAttribute("isGeoAware")) == 1;
                item.geoFence = element.getAttribute("geoLocation");
            }
            if (element.hasAttribute("cyclePlayback")) {
                // cyclePlayback and groupKey are assigned before playCount is parsed, so a bad
                // playCount is logged but leaves those two set.
                try {
                    var cyclePlayback = Integer.parseInt(element.getAttribute("cyclePlayback")) == 1;
                    item.cyclePlayback = cyclePlayback;
                    item.groupKey = element.getAttribute("groupKey");
                    item.playCount = Integer.parseInt(element.getAttribute("playCount"));
                } catch (NumberFormatException ex) {
                    Timber.tag("XFA:ScheduleManager").d("getScheduleItemFromElement: invalid cycle playback configuration.");
                }
            }
            if (element.hasAttribute("maxPlaysPerHour")) {
                try {
                    item.maxPlaysPerHour = Integer.parseInt(element.getAttribute("maxPlaysPerHour"));
                } catch (NumberFormatException ex) {
                    Timber.tag("XFA:ScheduleManager").d("getScheduleItemFromElement: invalid maxPlaysPerHour.");
                }
            }
        }
        // Each element child of a "dependents" child contributes its text as one more dependent
        // file name.
        var kids = element.getChildNodes();
        for (var i = 0; i < kids.getLength(); i++) {
            var kid = kids.item(i);
            if (!(kid instanceof Element)) continue;
            if (!kid.getNodeName().equals("dependents")) continue;
            var deps = kid.getChildNodes();
            for (var j = 0; j < deps.getLength(); j++) {
                var dep = deps.item(j);
                if (!(dep instanceof Element)) continue;
                item.dependents.add(dep.getTextContent());
            }
        }
        return item;
    }

    /**
     * Reports a missing file at level 2 and returns with the lists empty. Reports an unparsable
     * file at level 1 and rethrows it as InvalidScheduleException. Any other failure is reported,
     * and the items parsed before it are kept.
     */
    public final void loadFromFile() {
        try {
            scheduleItems.clear();
            commands.clear();
            actions.clear();
            Document doc;
            // The stream is closed once parsing finishes, before the DOM is walked.
            try (var in = FileManager.getInstance(getAppContext()).openFile(getAppContext(), "schedule.xml")) {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(in));
            }
            var body = doc.getDocumentElement().getChildNodes();
            for (var i = 0; i < body.getLength(); i++) {
                var node = body.item(i);
                if (!(node instanceof Element)) continue;
                var element = (Element) node;
                var tag = element.getTagName();
                switch (tag) {
                    case "layout":
                    case "default":
                        scheduleItems.add(parseScheduleItem(tag, element));
                        break;
                    case "overlays":
                        // "overlays" is a container: each element child becomes its own scene,
                        // with tag "overlays" so parseScheduleItem marks it as an overlay.
                        var overlays = element.getChildNodes();
                        for (var j = 0; j < overlays.getLength(); j++) {
                            var node2 = overlays.item(j);
                            if (!(node2 instanceof Element)) continue;
                            scheduleItems.add(parseScheduleItem(tag, (Element) node2));
                        }
                        break;
                    // Failures here are reported on their own, so a bad dependants list does not
                    // stop the rest of the schedule from loading.
                    case "dependants":
                        try {
                            globalDependants.clear();
                            var deps = element.getChildNodes();
                            for (var j = 0; j < deps.getLength(); j++) {
                                var node2 = deps.item(j);
                                if (!(node2 instanceof Element)) continue;
                                globalDependants.add(node2.getTextContent());
                            }
                        } catch (Exception ex) {
                            TaskDispatcher.report(new LogWriter(getAppContext(), 1, "ScheduleManager - loadFromFile", "Unable to parse global dependants. Ex = " + ex.getMessage()), true);
                        }
                        break;
                    case "command":
                        var command = new ScheduledCommand();
                        command.code = element.getAttribute("code");
                        // An unparsable date throws out to the general catch below and ends the
                        // load.
                        command.time = dateFormatter.parseLocalDateTime(element.getAttribute("date"));
                        commands.add(command);
                        break;
                    case "actions":
                        loadActions(element.getChildNodes());
                        break;
                }
            }
        } catch (FileNotFoundException ex) {
            TaskDispatcher.report(new LogWriter(getAppContext(), 2, "XFA:ScheduleManager", "The Schedule has not been downloaded yet."), true);
        } catch (SAXParseException ex) {
            TaskDispatcher.report(new LogWriter(getAppContext(), 1, "XFA:ScheduleManager", "The Schedule has been downloaded, but it is invalid. E = " + ex.getMessage()), true);
            // sneakyThrow always throws; the throw keyword only tells the compiler that this path
            // ends here.
            throw sneakyThrow(new InvalidScheduleException());
        } catch (Exception ex) {
            TaskDispatcher.report(new LogWriter(getAppContext(), "XFA:ScheduleManager", ex.getMessage()), true);
        }
    }

    /**
     * Overrides that still need a download are skipped. The rest become override scenes that start
     * one second before their creation time and end a year after it, with the override uuid as
     * variant.
     */
    public final void addLayouts(ArrayList<LayoutChangeAction> overrides) {
        for (var override : overrides) {
            if (override.downloadRequired) continue;
            var item = new ScheduledScene();
            item.type = "layout";
            item.layoutId = override.layoutId;
            item.fileName = item.layoutId + ".xlf";
            // Starting one second early lets the exclusive isAfter check in getValidScheduleItems
            // pass for override overlays, which are the only overrides that are time-checked.
            item.startTime = override.createdAt.minusSeconds(1);
            item.endTime = override.createdAt.plusYears(1);
            item.priority = 0;
            item.isOverride = true;
            item.scheduleId = -1;
            item.variant = override.uuid;
            item.isOverlay = override.isOverlay;
            scheduleItems.add(item);
        }
    }

    /**
     * Keeps the actions that are active now and tied at the highest priority. Each node is tried
     * on its own, so a malformed action is logged and skipped without stopping the rest. Priority
     * 0 is kept because winner starts at 0, but negative priorities never are.
     */
    public final void loadActions(NodeList nodeList) {
        // Read once, so every action in the list is judged against the same moment.
        final var now = new LocalDateTime();
        var winner = 0;
        for (var i = 0; i < nodeList.getLength(); i++) {
            var node = nodeList.item(i);
            if (!(node instanceof Element)) continue;
            try {
                var el = (Element) node;
                var from = dateFormatter.parseLocalDateTime(el.getAttribute("fromdt"));
                var until = dateFormatter.parseLocalDateTime(el.getAttribute("todt"));
                var prio = Integer.parseInt(el.getAttribute("priority"));
                // Both bounds are exclusive: an action whose fromdt equals now is skipped.
                if (!now.isAfter(from) || !now.isBefore(until)) continue;
                if (el.hasAttribute("isGeoAware") && el.hasAttribute("geoLocation")) {
                    var isGeoAware = Integer.parseInt(el.getAttribute("isGeoAware")) == 1;
                    var geoLocation = el.getAttribute("geoLocation");
                    if (isGeoAware) {
                        // Without a location fix a geo-aware action is skipped; so is one with an
                        // empty fence or a device position outside it.
                        if (!LocationTracker.locationUpdated) continue;
                        if (Strings.isNullOrEmpty(geoLocation)) continue;
                        var deviceLocation = LocationTracker.scheduleLocation;
                        var point = new Point(deviceLocation.getLatitude(), deviceLocation.getLongitude(), deviceLocation.getAltitude());
                        if (!GeoFence.contains(point, geoLocation)) continue;
                    }
                }
                if (prio > winner) {
                    actions.clear();
                    winner = prio;
                }
                if (prio == winner) {
                    actions.add(XfaAction.createScheduled(el));
                }
            } catch (Exception e) {
                Timber.tag("XFA:ScheduleManager").d("loadFromFile: failed to create action from node, e = %s", e.getMessage());
            }
        }
    }

    // Returns the items that are active now and whose layout and dependent files are valid
    public final ArrayList<ScheduledScene> getValidScheduleItems() {
        // Only the items that pass every check are collected here; scheduleItems keeps all items,
        // with flags updated.
        var ownedItems = new ArrayList<ScheduledScene>();
        var clock = new LocalDateTime();

        for (var candidate : scheduleItems) {
            // Reset on each call, so an item that fails a check now does not stay valid from an
            // earlier pass.
            candidate.valid = false;
            // Scheduled items and override overlays must be strictly inside their window; defaults
            // and non-overlay overrides skip it.
            if (!candidate.isDefault && (!candidate.isOverride || candidate.isOverlay)) {
                if (!clock.isAfter(candidate.startTime)) continue;
                if (!clock.isBefore(candidate.endTime)) continue;
            }
            // A cap of 0 means unlimited. Example: maxPlaysPerHour 4 and a cached count of 4 drops
            // the item for now.
            if (candidate.maxPlaysPerHour > 0 && statManager.getCachedValue(candidate.scheduleId) >= candidate.maxPlaysPerHour) {
                Timber.tag("XFA:ScheduleManager").i("parseSchedule: hourly play count met");
                continue;
            }
            try {
                // A fence that is not valid GeoJSON drops the item instead of failing the whole
                // pass.
                if (!candidate.matchesLocation()) continue;
            } catch (JSONException ex) {
                Timber.tag("XFA:ScheduleManager").d("parseSchedule: Invalid GeoJSON. e = %s", ex.getMessage());
                continue;
            }
            // Set before the file checks, so an item whose files are invalid still counts as
            // current for findLatestEnd.
            candidate.isCurrent = true;
            var admitted = false;
            if (AppSettings.expireModifiedLayouts || candidate.layoutId != currentLayoutId) {
                if (!FileManager.getInstance(getAppContext()).isFileValid(getAppContext(), candidate.fileName)) {
                    Timber.tag("XFA:ScheduleManager").d("isValid: scheduleId %s, %s is not valid", candidate.scheduleId, candidate.fileName);
                    admitted = false;
                } else if (candidate.dependents != null) {
                    boolean missing = false;
                    // The first invalid dependent ends the scan and rejects the item.
                    for (var dependent : candidate.dependents) {
                        if (FileManager.getInstance(getAppContext()).isFileValid(getAppContext(), dependent)) continue;
                        Timber.tag("XFA:ScheduleManager").d("isValid: scheduleId %s, dependent %s is not valid", candidate.scheduleId, dependent);
                        missing = true;
                        break;
                    }
                    admitted = !missing;
                } else admitted = true;
            } else {
                admitted = true;
                Timber.tag("XFA:ScheduleManager").d("isValid: scheduleId %s, skipping validity check on current layout: %s", candidate.scheduleId, currentLayoutId);
            }
            if (admitted) {
                candidate.valid = true;
                ownedItems.add(candidate);
            }
        }
        return ownedItems;
    }

    /**
     * Drops ads older than an hour and refreshes when no usable ads exist and the last refresh was
     * over three minutes ago. Then, if shareOfVoice is positive, returns a ready-made adspace
     * scene that buildSequence takes as its interrupt item; otherwise returns null. Example: ads
     * filled 70 minutes ago are cleared, and because 70 minutes is over 3, refreshAds runs.
     */
    public final ScheduledScene resolveAdspaceItem() {
        var manager = adspaceManager;
        if (manager.lastRefresh.isBefore(new LocalDateTime().minusHours(1)) && manager.ads.size() > 0) {
            Timber.tag("AdspaceExchangeManager").w("configure: clearing ads as last fill date is too old");
            manager.ads.clear();
        }
        // Ads on hand with a positive share of voice need no refresh this time.
        if (manager.ads.size() > 0 && manager.shareOfVoice > 0) {
            Timber.tag("AdspaceExchangeManager").i("configure: we do not need to configure this time around");
        } else if (manager.lastRefresh.isBefore(new LocalDateTime().minusMinutes(3))) {
            manager.refreshAds(true);
        }
        ScheduledScene marker = null;
        if (adspaceManager.shareOfVoice > 0) {
            Timber.tag("AdspaceExchangeManager").i("resolveSpot: shareOfVoice: %s", adspaceManager.shareOfVoice);
            var shareOfVoice = adspaceManager.shareOfVoice;
            if (shareOfVoice > 0) {
                var duration = adspaceManager.averageDuration;
                // The marker is already flagged valid and current, with a window from today's
                // midnight for a year, so it does not go through getValidScheduleItems.
                marker = new ScheduledScene();
                marker.isAdspace = true;
                marker.type = "layout";
                marker.layoutId = -1;
                marker.scheduleId = -1;
                marker.fileName = "axe";
                marker.isOverride = false;
                marker.isOverlay = false;
                marker.priority = 0;
                marker.isDefault = false;
                marker.isCurrent = true;
                marker.durationSeconds = duration;
                marker.shareOfVoice = shareOfVoice;
                marker.startTime = new LocalDateTime().withTime(0, 0, 0, 0);
                marker.endTime = new LocalDateTime().withTime(0, 0, 0, 0).plusYears(1);
                marker.useLocation = false;
                marker.geoFence = null;
                marker.valid = true;
            }
            if (marker != null) {
                Timber.tag("XFA:ScheduleManager").i("Resolved adspace exchange schedule item - sov: %s, duration: %s", marker.shareOfVoice, marker.durationSeconds);
                return marker;
            }
        }
        return null;
    }

    /**
     * Builds an hour of playback. Share-of-voice items at the top priority are interrupts; other
     * plain items at their own top priority are the normal items. If there are interrupts, each is
     * repeated until its share of voice in seconds is met, the rest of the hour is filled with
     * normal items, and the two lists are interleaved. With no interrupts, the normal queue is
     * returned as it is.
     */
    public final ArrayList<ScheduledScene> buildSequence(ArrayList<ScheduledScene> valid, ScheduledScene interruptItem) {
        var interruptQueue = new ArrayList<ScheduledScene>();
        var sovPriority = 0;
        for (ScheduledScene item : valid) {
            if (item.isOverlay || item.isDefault || item.isOverride || !item.hasShareOfVoice()) continue;
            if (item.priority > sovPriority) {
                interruptQueue.clear();
                sovPriority = item.priority;
            }
            if (item.priority == sovPriority) {
                item.suffixCode = interruptQueue.size() + 1;
                interruptQueue.add(item);
            }
        }
        // Sync events join the normal queue only when this device leads sync.
        var syncEvent = AppSettings.isSyncLead();
        var normalQueue = new ArrayList<ScheduledScene>();
        var normalPriority = 0;
        for (ScheduledScene item : valid) {
            if (item.isOverlay || item.isDefault || item.hasShareOfVoice() || item.isOverride) continue;
            if (item.isSyncEvent && !syncEvent) continue;
            if (item.priority > normalPriority) {
                normalQueue.clear();
                normalPriority = item.priority;
            }
            if (item.priority == normalPriority) {
                item.suffixCode = normalQueue.size() + 1;
                normalQueue.add(item);
            }
        }
        if (interruptItem != null) {
            var total = 0;
            for (ScheduledScene item : interruptQueue) {
                total += item.shareOfVoice;
            }
            Timber.tag("XFA:ScheduleManager").i("resolveNormalAndInterrupts: reducing AXE SOV by total interrupt SOV: %s", total);
            // Other interrupts take their share out of the adspace share. Example: adspace 900
            // with interrupts of 300 and 200 leaves 400, so the adspace item is appended; at 0 or
            // less it is left out.
            interruptItem.shareOfVoice -= total;
            if (interruptItem.shareOfVoice > 0) {
                interruptQueue.add(interruptItem);
            }
        }
        // Is there an item to run at a custom share of voice at that priority?
        if (interruptQueue.size() > 0) {
            // Fall back to first valid, default layout
            if (normalQueue.size() <= 0) {
                // Interrupts need something to play between them, so the first default in valid
                // order is used, or a splash scene when there is none.
                normalQueue = new ArrayList<>();
                ScheduledScene candidate = null;
                for (ScheduledScene item : valid) {
                    if (!item.isDefault) continue;
                    candidate = item;
                    break;
                }
                if (candidate == null) {
                    candidate = ScheduledScene.createSplash();
                }
                normalQueue.add(candidate);
            }
            ArrayList<ScheduledScene> sequential = new ArrayList<>();
            var interruptPlays = new ArrayList<ScheduledScene>();
            var normalPlays = new ArrayList<ScheduledScene>();
            var filled = false;
            var interruptSeconds = 0;
            var i = 0;
            // Keep cycling the interrupts until each has reached its share of voice
            while (!filled) {
                // On each wrap the loop checks whether every interrupt has reached its share. If
                // so, the body still runs once more with i at 0, but that item is already full, so
                // nothing is added.
                if (i >= interruptQueue.size()) {
                    var exhausted = true;
                    for (ScheduledScene item : interruptQueue) {
                        if (item.scheduledSeconds >= item.shareOfVoice) continue;
                        exhausted = false;
                        break;
                    }
                    if (exhausted) {
                        filled = true;
                    }
                    i = 0;
                }
                ScheduledScene item = interruptQueue.get(i);
                // Plays are whole, so a share can be overshot. Example: a share of 300 with a 120
                // s layout gives plays at 120, 240 and 360 seconds.
                if (item.scheduledSeconds < item.shareOfVoice) {
                    int duration = item.getDuration(getAppContext());
                    // A layout not yet shown to its end has a stored duration of 0. It counts as
                    // 60 s, as in the fill loop below, so that the share of voice fills.
                    if (duration <= 0) duration = 60;
                    item.scheduledSeconds += duration;
                    interruptSeconds += duration;
                    interruptPlays.add(item);
                }
                i++;
            }
            // Interrupts that fill the hour alone return the interrupt queue itself rather than
            // the list of individual plays.
            if (interruptSeconds >= 3600) return interruptQueue;
            // Fill the rest of the hour with normal items
            var gap = 3600 - interruptSeconds;
            i = 0;
            while (gap > 0) {
                if (i >= normalQueue.size()) {
                    i = 0;
                }
                ScheduledScene item = normalQueue.get(i);
                int duration = item.getDuration(getAppContext());
                gap -= duration <= 0 ? 60 : duration;
                normalPlays.add(item);
                i++;
            }
            // Interleave interrupts between the normal items
            var batchSize = Math.max(interruptPlays.size(), normalPlays.size());
            var ratio = batchSize * 1.0;
            var normalStep = (int) Math.ceil(ratio / normalPlays.size());
            var interruptStep = (int) Math.floor(ratio / interruptPlays.size());
            var seconds = 0;
            var interruptIndex = 0;
            var normalIndex = 0;
            i = 0;
            while (i < batchSize) {
                // i starts at 0, so the sequence always opens with a normal play.
                if (i % normalStep == 0) {
                    if (normalIndex >= normalPlays.size()) {
                        normalIndex = 0;
                    }
                    sequential.add(normalPlays.get(normalIndex));
                    // This total is counted from durationSeconds, not getDuration, with 60 used
                    // when it is 0 or less.
                    int j = normalPlays.get(normalIndex).durationSeconds;
                    normalIndex++;
                    seconds += j <= 0 ? 60 : j;
                }
                if (i % interruptStep == 0 && interruptIndex < interruptPlays.size()) {
                    sequential.add(interruptPlays.get(interruptIndex));
                    int j = interruptPlays.get(interruptIndex).durationSeconds;
                    interruptIndex++;
                    seconds += j <= 0 ? 60 : j;
                }
                i++;
            }
            // Tops up with further normal plays until the counted seconds reach an hour.
            while (seconds < 3600) {
                if (normalIndex >= normalPlays.size()) {
                    normalIndex = 0;
                }
                sequential.add(normalPlays.get(normalIndex));
                int j = normalPlays.get(normalIndex).durationSeconds;
                seconds += j <= 0 ? 60 : j;
                normalIndex++;
            }
            // The interleaved list is returned in place of the plain normal queue.
            normalQueue = sequential;
        }
        return normalQueue;
    }

    // The names DisplayManager calls these by
    public static LocalDateTime nextChange(ArrayList<ScheduledScene> items) {
        // The result is the earliest upcoming change, not the latest end.
        return findLatestEnd(items);
    }

    public static ArrayList<ScheduledScene> filterOverlays(ArrayList<ScheduledScene> items) {
        return selectOverlays(items);
    }

    public static ArrayList<ScheduledScene> filterNormal(ArrayList<ScheduledScene> items) {
        // Groups cycle-playback items; every item without cycle playback is kept.
        return groupCyclePlayback(items);
    }

    public static ArrayList<ScheduledScene> filterSync(ArrayList<ScheduledScene> items) {
        return selectSyncEvents(items);
    }

    public final void loadSchedule() {
        // The reload clears scheduleItems, so applyOverrides must be called again after it.
        loadFromFile();
    }

    public final void applyOverrides(ArrayList<LayoutChangeAction> overrides) {
        addLayouts(overrides);
    }

    public final ArrayList<ScheduledScene> currentItems() {
        // Also rewrites the valid and isCurrent flags on the scheduled items.
        return getValidScheduleItems();
    }

    public final ScheduledScene adspaceLayout() {
        return resolveAdspaceItem();
    }

    public final ArrayList<ScheduledScene> buildPlaylist(ArrayList<ScheduledScene> valid, ScheduledScene interruptItem) {
        return buildSequence(valid, interruptItem);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased, so the
        // exception is thrown unchanged without a throws clause.
        throw (T) thrown;
    }
}
