/*
 * Builds and runs one scheduled layout on the screen. constructFromFile either parses the layout's
 * XLF file into regions, a drawer and actions, or builds a single ad region. The layout's design
 * size is fitted into the host bounds by calculateScaling, and the same scale places every region.
 * start begins every region and posts a layout_start state event. Regions report back through
 * notifyRegionExpired, which posts one LayoutExpiredEvent per start once every region has expired.
 * stop records the display duration and stops each region. The other methods let interactive
 * actions swap in drawer widgets, step through regions or resync them, and relay the layout on
 * resize.
 */
package app.layout;

import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.AbsoluteLayout;

import app.apk.ErrorMessages;
import app.apk.LogWriter;
import app.drawable.ActionParser;
import de.greenrobot.event.EventBus;
import exceptions.NoAdException;
import timber.log.Timber;
import app.media.MediaOptions;
import app.media.MediaWidget;
import app.media.ShellCommandWidget;
import app.media.StaticImage;
import app.media.TextMedia;
import app.schedule.LayoutExpiredEvent;
import app.schedule.SessionState;
import app.settings.AppStatus;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;
import app.settings.StatusUpdateTask;
import app.xfa.action.XfaAction;

import adspace.exchange.Creative;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;

/**
 * Use is constructFromFile, then canRun as a gate, then start, and later stop and destroy. The
 * stopping and destroyed flags, guarded by lock, keep a second stop from running while one is
 * under way or after destruction.
 */
public final class Layout
{
    /**
     * Every read and write of stopping and destroyed in this class happens inside this monitor.
     */
    public final Object lock = new Object();
    public boolean isConstructed = false;
    public boolean stopping = false;
    public boolean destroyed = false;
    public boolean layoutExpiredRaised = false;

    /**
     * nextInt(10000) gives 0 to 9999, so the id is 20 to 10019. describe() prints it to tell apart
     * two instances of the same layoutId.
     */
    public final int instanceId = new Random().nextInt(10000) + 20;

    // Layout Attributes
    public final int layoutId;
    public String fileName; // path to layout file or "0.xlf"
    public String bgColor; // background colour hex
    /**
     * The screen rectangle the host gives this layout. calculateScaling fits width and height
     * inside it.
     */
    public Bounds bounds;
    /**
     * Set first to the design size from the XLF, then replaced by calculateScaling with the
     * fitted, scaled size.
     */
    public int width = 0;
    public int height = 0;
    /**
     * Top-left of the fitted layout on screen: the bounds origin plus the centring margin from
     * calculateScaling.
     */
    public int offsetY = 0;
    public int offsetX = 0;
    /**
     * Layout-level z-index from the XLF. It is -1 when the attribute is missing or not an integer,
     * and the background region uses it.
     */
    public int zIndex = 0;

    public String background;
    /**
     * Ratio of fitted size to design size. Region positions and sizes from the XLF are multiplied
     * by it.
     */
    public double scale = 1;
    /**
     * Modification time of the XLF file at the moment it was read.
     */
    public long fileModified = 0;
    /**
     * Set by start and cleared by stop. A null value in stop means the layout never ran, so a zero
     * duration is recorded.
     */
    public LocalDateTime startTime;

    // Media Attributes
    public ArrayList<Region> regions = new ArrayList<>();
    /**
     * Region built from the XLF drawer element with zero size. Its widgets are not shown until
     * showWidget or executeShellCommand picks them by id.
     */
    public Region drawer;
    /**
     * Sent with each layout_start and layout_end event. Ad layouts, the 0.xlf layout and XLFs with
     * enableStat="0" turn it off.
     */
    public boolean statsEnabled = true;

    // Interactive actions
    public final ArrayList<XfaAction> actions = new ArrayList<>();

    // Various container references
    public Player player;
    /**
     * Scene whose layout view receives the background colour in start and hosts every region's
     * views.
     */
    public final SceneLayout host;

    // ScheduledScene from which this Layout originated
    public final ScheduledScene layoutInfo;

    /**
     * Only copies references and the id and file name from layoutInfo. Nothing is parsed or shown
     * until constructFromFile is called.
     */
    public Layout(final Player player, final Bounds bounds, final ScheduledScene layoutInfo, final SceneLayout host)
    {
        this.player = player;
        this.bounds = bounds;
        this.layoutId = layoutInfo.layoutId;
        this.fileName = layoutInfo.fileName;
        this.layoutInfo = layoutInfo;
        this.host = host;
    }

    /**
     * Builds the regions, the drawer and the actions from the XLF, or builds one ad region when
     * layoutInfo.isAdspace is set. isConstructed is true only when this returns normally.
     */
    public final void constructFromFile() throws Exception
    {
        try
        {
            // The ad path reads no file and does not call calculateScaling. The single region
            // fills the host bounds at the current offsets.
            if (layoutInfo.isAdspace)
            {
                // Assign all of the layout information
                this.width = bounds.width;
                this.height = bounds.height;
                this.bgColor = "#000000";
                this.statsEnabled = false;

                // Any NoAdException raised while building this region is caught below and rethrown
                // unchanged, so callers can tell a missing ad from a broken layout.
                final Creative creative = player.displayManager.getAdManager().requestCreative(null, width, height, false);
                final Region region = new Region(player, host);

                region.initRegion(this, "axe", width, height, offsetY, offsetX, 0);
                region.addMedia(MediaWidget.createNativeWidget(player, host, region, creative));

                regions.add(region);

                isConstructed = true;
                return;
            }

            // The file's timestamp is read before it is opened so fileModified matches the copy
            // that is about to be parsed.
            final File file = FileManager.fileFor(player, fileName);
            fileModified = file.lastModified();

            // Get the XLF
            final FileInputStream fis = FileManager.getInstance(player).openFile(player, fileName);

            // Load the document object
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder builder = factory.newDocumentBuilder();
            final Document dom;
            // The finally block closes the stream even when parsing throws. The parse error then
            // reaches the generic catch at the end.
            try
            {
                dom = builder.parse(new InputSource(fis));
            }
            finally
            {
                fis.close();
            }
            final Element layoutElement = dom.getDocumentElement();

            // Assign all of the layout information
            this.width = Integer.parseInt(layoutElement.getAttribute("width"));
            this.height = Integer.parseInt(layoutElement.getAttribute("height"));
            this.bgColor = layoutElement.getAttribute("bgcolor");
            this.background = layoutElement.getAttribute("background");

            // A missing zindex attribute reads as an empty string, which fails parseInt and gives
            // -1 rather than aborting construction.
            try
            {
                zIndex = Integer.parseInt(layoutElement.getAttribute("zindex"));
            }
            catch (Exception ex)
            {
                zIndex = -1;
            }

            Timber.tag("XFA:Layout").d("constructFromFile: %s, size: %s", describe(), bounds.describe());

            // Must run after width and height hold the design size and before regions are read,
            // because region positions use scale and the offsets.
            calculateScaling();

            // Only the exact value "0" disables stats. A missing attribute or any other value
            // keeps the default of true.
            if (layoutElement.hasAttribute("enableStat"))
            {
                if (layoutElement.getAttribute("enableStat").equals("0"))
                {
                    this.statsEnabled = false;
                }
            }

            // An empty bgcolor falls back to black, so start always has a colour to parse for
            // layouts built from a file.
            if (bgColor.equals(""))
            {
                this.bgColor = "#000000";
            }

            // The 0.xlf layout never records stats. A non-empty splash replacement from settings
            // overrides its background before the background region is built.
            if (fileName.equals("0.xlf"))
            {
                this.statsEnabled = false;

                if (!AppSettings.splashScreenReplacement.equals(""))
                {
                    background = AppSettings.splashScreenReplacement;
                }
            }

            // The background region is added before the XLF regions. It takes the layout zIndex
            // and is later sorted with them by z-order.
            if (!background.equals(""))
            {
                addBackgroundRegion(zIndex);
            }

            // Layout actions
            try
            {
                // Layout-level actions get zero offsets and zero size. A parse failure is only
                // logged, so a layout with bad actions still builds.
                this.actions.addAll(XfaAction.createFromNodeList(ActionParser.getActionNodes(layoutElement), 0, 0, 0, 0, false));
            }
            catch (Exception ex)
            {
                Timber.tag("XFA:Layout").i("constructFromFile: unable to parse layout actions, e = %s", ex.getMessage());
            }

            try
            {
                // Only the first drawer element is used. A parse failure here is logged and leaves
                // drawer unset.
                final NodeList drawerList = dom.getElementsByTagName("drawer");

                if (drawerList.getLength() > 0)
                {
                    final Node regionNode = drawerList.item(0);

                    if (regionNode instanceof Element)
                    {
                        final Element regionElement = (Element) regionNode;

                        // Construct the drawer as an interactive region
                        drawer = new Region(player, host);
                        drawer.interactive = true;
                        // The drawer gets zero position and size. showWidget gives each drawer
                        // widget its real rectangle at the moment it is shown.
                        drawer.setRegionData(
                                this,
                                regionElement.getAttribute("id"),
                                0, 0, 0, 0,
                                0,
                                regionElement.getElementsByTagName("media"),
                                regionElement.getElementsByTagName("options"),
                                0,
                                0,
                                regionElement.getAttribute("id")
                        );

                        // Actions declared on drawer widgets join the layout's list, so they can
                        // fire even while the drawer itself has no area.
                        actions.addAll(drawer.actions);
                    }
                }
            }
            catch (Exception ex)
            {
                Timber.tag("XFA:Layout").i("constructFromFile: unable to parse drawer, e = %s", ex.getMessage());
            }

            // Get a list of regions
            final NodeList regionList = dom.getElementsByTagName("region");

            // getElementsByTagName searches the whole document, so this count includes region
            // elements at any depth.
            if (regionList.getLength() == 0)
            {
                throw new Exception("Unable to create Layout without any Regions");
            }

            // Loop through each region and initialise
            int maxZIndex = 0;

            for (int i = 0; i < regionList.getLength(); i++)
            {
                // The loop stops once i reaches maxRegionCount. With maxRegionCount 3, indices
                // 0 to 2 are kept and the loop breaks at index 3.
                if (AppSettings.isRegionCountLimited() && i >= AppSettings.maxRegionCount)
                {
                    Timber.tag("XFA:Layout").e("Layout %s has more Regions [%s] than the maximum allowed by this Player [%s].", layoutId, i + 1, AppSettings.maxRegionCount);
                    break;
                }

                final Node regionNode = regionList.item(i);

                if (!(regionNode instanceof Element))
                {
                    continue;
                }

                final Element regionElement = (Element) regionNode;

                // Base sizes keep the design values, floored, while scaled sizes and the top and
                // left positions are multiplied by scale first. For example, top 100 with scale
                // 1.5 gives 150 before offsetY is added.
                int baseWidth = (int) Math.floor(Double.parseDouble(regionElement.getAttribute("width")));
                int baseHeight = (int) Math.floor(Double.parseDouble(regionElement.getAttribute("height")));
                int scaledWidth = (int) Math.floor(Double.parseDouble(regionElement.getAttribute("width")) * scale);
                int scaledHeight = (int) Math.floor(Double.parseDouble(regionElement.getAttribute("height")) * scale);
                final int top = (int) Math.floor(Double.parseDouble(regionElement.getAttribute("top")) * scale);
                final int left = (int) Math.floor(Double.parseDouble(regionElement.getAttribute("left")) * scale);

                // Regions must not be zero sized
                if (scaledWidth == 0)
                {
                    // Both base and scaled values are replaced together. A design width of 0.4 at
                    // scale 1 floors to 0, so base and scaled width both become 10.
                    baseWidth = 10;
                    scaledWidth = 10;
                }

                if (scaledHeight == 0)
                {
                    baseHeight = 10;
                    scaledHeight = 10;
                }

                int zIndex;

                // A region without a valid zindex is placed just above the highest seen so far.
                // Regions with zindex 2, none and 5 get 2, 3 and 5, leaving maxZIndex at 5.
                try
                {
                    zIndex = Integer.parseInt(regionElement.getAttribute("zindex"));
                }
                catch (Exception ex)
                {
                    zIndex = maxZIndex + 1;
                }

                maxZIndex = Math.max(zIndex, maxZIndex);

                // Create the region and add it to our global list
                final Region region = new Region(player, host);
                // The region's screen position is its scaled top and left plus the layout's
                // centring offsets. The syncKey attribute is passed on for setRegionSequence.
                region.setRegionData(
                        this,
                        regionElement.getAttribute("id"),
                        scaledWidth,
                        scaledHeight,
                        offsetY + top,
                        left + offsetX,
                        zIndex,
                        regionElement.getElementsByTagName("media"),
                        regionElement.getElementsByTagName("options"),
                        baseWidth,
                        baseHeight,
                        regionElement.getAttribute("syncKey")
                );

                // Region actions
                try
                {
                    // Region actions are bounded by the region's own scaled rectangle. If parsing
                    // fails, the region's media actions are skipped too, but the region is still
                    // added.
                    final ArrayList<XfaAction> regionActions = XfaAction.createFromNodeList(ActionParser.getActionNodes(regionElement), top + offsetY, left + offsetX, scaledWidth, scaledHeight, false);
                    actions.addAll(regionActions);

                    // Media actions in a region
                    actions.addAll(region.actions);
                }
                catch (Exception ex)
                {
                    Timber.tag("XFA:Layout").i("constructFromFile: unable to parse actions from region, e: %s", ex.getMessage());
                }

                regions.add(region);
            }

            // With licence status 3 on the 0.xlf layout, a notice region is placed one above the
            // highest region z-index, so it sits above every XLF region.
            if (fileName.equals("0.xlf") && AppStatus.getLicenceStatus(player) == 3)
            {
                addLicenceNotice(maxZIndex + 1);
            }

            // Actions are ordered by source type before use. The order in which they were added
            // above does not decide their final order.
            Collections.sort(actions, new ActionSourceTypeComparator());

            int viewId = 0;
            // Regions are sorted before viewIndex is assigned, so each region's view index
            // follows the sorted order. start() logs this value as the view index.
            Collections.sort(regions, new RegionZOrderComparator());
            // preLoad runs on each region in z-order, after viewIndex is set.
            for (Region region : regions)
            {
                region.viewIndex = viewId;
                region.preLoad();
                ++viewId;
            }

            isConstructed = true;
        }
        catch (NoAdException e)
        {
            // isConstructed is reset so canRun refuses this layout, and the ad failure propagates
            // with its own type.
            isConstructed = false;
            throw e;
        }
        catch (Exception e)
        {
            // Catch any errors thrown while trying to construct the layout
            TaskDispatcher.report(new LogWriter(player.getApplicationContext(), "XFA:Layout", "Construct Layout " + describe() + ". E = " + e.getMessage()), true);
            // The file's entry is dropped from the file manager after a failed build. The caller
            // then gets a generic exception, and the original message appears only in the report.
            FileManager.getInstance(player).removeEntry(fileName);
            isConstructed = false;

            // Every failure other than a missing ad ends here with the same message.
            throw new Exception("Unable to create layout");
        }
    }

    public final void calculateScaling()
    {
        // Uses the smaller ratio so the whole layout fits. For bounds 1920x1080 and design
        // 1000x1000, the ratios are 1.92 and 1.08, so scale is 1.08 and the size becomes
        // 1080x1080.
        scale = Math.min((bounds.width / (double) width), (bounds.height / (double) height));
        // A zero ratio, as with zero-width or zero-height bounds, falls back to 1 so the design
        // size is kept.
        scale = (scale == 0) ? 1 : scale;

        // Scale the layout size
        this.width = (int) (this.width * scale);
        // Casting truncates, so 1000 * 1.08 gives 1080 and 719.5 would give 719. The method works
        // from the current width and height, whatever earlier calls left there.
        this.height = (int) (this.height * scale);

        int offsetY = 0, offsetX = 0;

        try
        {
            // The leftover space is split evenly to centre the layout. In the 1920x1080 example,
            // 840 spare pixels across give offsetX 420 and offsetY 0.
            offsetX = Math.abs(bounds.width - this.width);
            offsetY = Math.abs(bounds.height - this.height);

            offsetX = (offsetX == 0) ? offsetX : offsetX / 2;
            offsetY = (offsetY == 0) ? offsetY : offsetY / 2;
        }
        catch (Exception ignored)
        {
            offsetX = 0;
        }

        // The margins are relative to the bounds, so the bounds origin is added to get screen
        // coordinates.
        this.offsetY = bounds.y + offsetY;
        this.offsetX = bounds.x + offsetX;
    }

    /**
     * Destroy this layout
     */
    public final void destroy()
    {
        // With a player, the teardown is posted to the UI thread through DestroyTask. Without one,
        // the flags are set here directly and nothing else happens.
        Timber.tag("XFA:Layout").i("destroy: %s", describe());

        // Stop and remove any left over views.
        if (player == null)
        {
            // No views can be removed without a player, so the layout is just marked as no longer
            // stopping and as destroyed.
            Timber.tag("XFA:Layout").d("destroy: %s, player null.", describe());

            synchronized (lock)
            {
                stopping = false;
            }

            synchronized (lock)
            {
                destroyed = true;
            }

            return;
        }

        player.runOnUiThread(new DestroyTask(this));
    }

    /**
     * Called by the last region to exit: the stop is over, so the layout may be destroyed.
     */
    public final void onAllRegionsExited()
    {
        // Clearing stopping lets a later stop call get past its first guard. After that, only the
        // destroyed flag stops it.
        synchronized (lock)
        {
            stopping = false;
        }
    }

    /**
     * Calls sendErrorUrls on every widget in every region list. Drawer widgets are not in that
     * list.
     */
    public final void releaseWidgets()
    {
        if (regions != null)
        {
            for (Region region : regions)
            {
                if (region.media != null)
                {
                    for (MediaWidget widget : region.media)
                    {
                        widget.sendErrorUrls();
                    }
                }
            }
        }
    }

    /**
     * All regions are checked without an early exit, so every empty region and every unplayable
     * widget gets logged in a single call.
     */
    public final Boolean canRun()
    {
        if (!isConstructed)
        {
            return false;
        }

        boolean result = true;

        for (Region region : regions)
        {
            // A region with no media is reported to the task dispatcher and makes the whole layout
            // unrunnable.
            boolean regionCanRun = (region.media.size() != 0);

            if (!regionCanRun)
            {
                TaskDispatcher.report(new LogWriter(region.player.getApplicationContext(), 2, "XFA:Region", "Layout " + region.layout.layoutId + " cannot run as it has a region without any media assigned"), true);
            }
            else
            {
                for (MediaWidget media : region.media)
                {
                    if (!media.isPlayable())
                    {
                        regionCanRun = false;
                        Timber.tag("XFA:Region").i("canRun: %s, %s in region %s failed its \"Can Run\" test. It is a %s", region.getLogName(), media.mediaId, region.regionId, media.sourceId);
                    }
                }
            }

            // A single unplayable widget is enough to fail its region, and so the layout.
            if (!regionCanRun)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Expects a successful constructFromFile. The order is: post the start event, clear stopping,
     * set the background, start the regions, then report the layout id.
     */
    public final void start()
    {
        Timber.tag("XFA:Layout").d("start: %s", describe());

        // Reset so this run of the layout can raise its own LayoutExpiredEvent in
        // notifyRegionExpired.
        layoutExpiredRaised = false;
        startTime = new LocalDateTime();
        final String stateLabel = "L" + describe();
        // The label, schedule id, layout id and plays-per-hour limit are copied from layoutInfo so
        // the start event can be matched to the layout_end that stop posts.
        final SessionState stateEvent = new SessionState("layout_start", statsEnabled);
        {
            stateEvent.label = stateLabel;
            stateEvent.scheduleId = layoutInfo.scheduleId;
            stateEvent.layoutId = layoutId;
            stateEvent.maxPlaysPerHour = layoutInfo.maxPlaysPerHour;
        }
        EventBus.getDefault().post(stateEvent);

        synchronized (lock)
        {
            stopping = false;
        }

        Timber.tag("XFA:Layout").d("setBackgroundColour: %s", describe());
        // Overlay layouts do not set the container background and do not report currentLayoutId.
        if (!layoutInfo.isOverlay)
        {
            // create background colour
            if (!bgColor.equals(""))
            {
                // Black stays the colour when parsing fails. The error is reported and the
                // background is still set.
                int color = Color.BLACK;
                try
                {
                    // A four-character value such as #abc becomes #abc000, so parseColor receives
                    // six hex digits. The padded value is also stored back in bgColor.
                    if (bgColor.length() == 4)
                    {
                        bgColor = bgColor + "000";
                    }
                    color = Color.parseColor(bgColor);
                }
                catch (Exception e)
                {
                    TaskDispatcher.report(new LogWriter(player.getApplicationContext(), "start", e.getMessage()), true);
                }

                host.layout.setBackgroundColor(color);
            }
        }

        // Each region is marked running before it starts its first media. A region with more than
        // one media preloads the following sequence at once.
        for (Region region : regions)
        {
            region.isRunning = true;
            Timber.tag("XFA:Region").d("start: %s, view index is %s", region.getLogName(), region.viewIndex);
            region.startNext(true);

            if (region.media.size() > 1)
            {
                region.preLoadNext(region.sequence + 1, 0, false);
            }
        }

        // Only non-overlay layouts report currentLayoutId, and only when layout status reporting
        // is enabled in settings.
        if (AppSettings.sendLayoutStatus)
        {
            if (!this.layoutInfo.isOverlay) // do not update layout id for overlay layouts (isOverlay)
            {
                final StatusUpdateTask statusUpdate = new StatusUpdateTask(player.getApplicationContext(), "currentLayoutId", "" + layoutId);
                TaskDispatcher.submit(statusUpdate);
            }
        }
    }

    /**
     * The stopping and destroyed guards make repeat calls return early. Each region is stopped,
     * and a region that throws is forced out through regionExit instead.
     */
    public final void stop(final boolean isDisplayManagerStopping)
    {
        final boolean isStopping;
        synchronized (lock)
        {
            isStopping = stopping;
        }

        Timber.tag("XFA:Layout").i("stop: layoutId: %s, display manager stopping: %s, layout stopping: %s", describe(), isDisplayManagerStopping, isStopping);

        // A stop already under way ends this call, so regions are not stopped twice.
        synchronized (lock)
        {
            if (stopping)
            {
                Timber.tag("XFA:Layout").i("stop: Already stopping for %s", describe());
                return;
            }
        }

        synchronized (lock)
        {
            if (destroyed)
            {
                Timber.tag("XFA:Layout").i("stop: Already stopped and destroyed for %s", describe());
                return;
            }
        }

        // Set before the duration and region work, so notifyRegionExpired and other stop calls see
        // the layout as stopping.
        synchronized (lock)
        {
            stopping = true;
        }

        final int layoutDisplayDuration;

        // secondsBetween counts whole seconds, so a run of 90.4 seconds records 90. startTime is
        // cleared so a second stop records 0 and posts no second layout_end.
        if (startTime != null)
        {
            // The layout has run.
            layoutDisplayDuration = Seconds.secondsBetween(startTime, new LocalDateTime()).getSeconds();

            // Reset the start time
            startTime = null;

            // Log it
            final String stateLabel = "L" + describe();

            final SessionState stateEvent = new SessionState("layout_end", statsEnabled);
            {
                stateEvent.label = stateLabel;
                stateEvent.scheduleId = layoutInfo.scheduleId;
                stateEvent.layoutId = layoutId;
                stateEvent.maxPlaysPerHour = layoutInfo.maxPlaysPerHour;
            }
            EventBus.getDefault().post(stateEvent);
        }
        else
        {
            // The layout was never shown / run.
            layoutDisplayDuration = 0;
        }

        // Record how long the layout was shown
        FileManager.getInstance(player.getApplicationContext()).layoutDurations.put(layoutId, layoutDisplayDuration);

        // The duration has already been stored in the file manager's layoutDurations under
        // layoutId, even when there are no regions to stop.
        if (regions == null)
        {
            Timber.tag("XFA:Layout").d("stop: %s. Regions null, this is odd.", describe());
        }
        else
        {
            // Stop and remove all Regions
            for (Region region : regions)
            {
                try
                {
                    region.stop(isDisplayManagerStopping);
                }
                catch (Exception e)
                {
                    Timber.tag("XFA:Layout").i("stop: Exception stopping region: %s", e.getMessage());

                    // regionExit runs only when region.stop throws, so that a failing region still
                    // leaves the layout.
                    region.regionExit();
                }
            }
        }
    }

    /**
     * Returns a new Bounds built from the fitted offsets and scaled size that calculateScaling
     * produced.
     */
    public final Bounds getBounds()
    {
        return new Bounds(
                this.offsetY,
                this.offsetX,
                this.width,
                this.height
        );
    }

    public final boolean isActive()
    {
        // Java monitors are reentrant, so notifyRegionExpired can call this while it already holds
        // lock.
        synchronized (lock)
        {
            if (destroyed)
            {
                return false;
            }

            boolean result = false;
            if (regions != null)
            {
                // True as soon as any region is running. A destroyed layout or one with no regions
                // is never active.
                for (Region region : regions)
                {
                    if (region.isRunning)
                        result = true;
                }
            }

            return result;
        }
    }

    /**
     * Compares only each region's current media id, so a widget that is loaded but not current
     * does not count.
     */
    public final boolean isWidgetShowing(final String mediaResourceId)
    {
        for (Region region : regions)
        {
            if (region.getCurrentMedia().mediaId.equals(mediaResourceId))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs both the point inside a region's bounds and that region's current media id to match.
     * The region's own bounds are used, not the layout's.
     */
    public final boolean isWidgetAt(final String mediaResourceId, final float x, final float y)
    {
        for (Region region : regions)
        {
            final Bounds bounds = region.getBounds();

            if (bounds.contains(x, y) && region.getCurrentMedia().mediaId.equals(mediaResourceId))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Log identity that includes the random instanceId, unlike toString, which shows only the
     * layoutId.
     */
    public final String describe()
    {
        return "instanceId: " + instanceId + ", layoutId: " + layoutId;
    }

    /**
     * The calling region is skipped. Another region counts as nearly expired when it is on a
     * navigated widget or on its last sequence, and its current widget ends within 1500 ms. The
     * result tells the caller to hold its widget instead of moving on.
     */
    public final Boolean notifyRegionExpired(final String regionId)
    {
        synchronized (lock)
        {
            boolean isAllRegionsExpired = true;
            boolean isAllRegionsNearlyExpired = true;

            for (Region region : regions)
            {
                // The id match ignores case. If the caller is the only region, both flags stay
                // true.
                if (region.regionId.equalsIgnoreCase(regionId))
                {
                    continue;
                }

                if (region.expired == false)
                {
                    isAllRegionsExpired = false;
                }

                // Regions still partway through their sequence are never nearly expired, however
                // close their current widget is to its end.
                boolean isRegionNearlyExpired = (region.navigatedMedia != null || region.sequence >= (region.media.size() - 1));

                if (isRegionNearlyExpired)
                {
                    final long remaining = region.getCurrentMedia().endUptimeMillis - SystemClock.uptimeMillis();

                    // With endUptimeMillis 10000 and uptime 8800, remaining is 1200, and 1200 -
                    // 1500 < 0 makes it nearly expired. A remaining time of 2000 would not.
                    isRegionNearlyExpired = remaining - 1500 < 0;

                    Timber.tag("XFA:Region").d("isNearlyExpired: %s, result: %s, remaining: %s",
                            region.getLogName(), isRegionNearlyExpired, remaining);
                }

                if (isRegionNearlyExpired == false)
                {
                    isAllRegionsNearlyExpired = false;
                }
            }

            Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, regionId: %s, isAllRegionsExpired: %s, isAllRegionsNearlyExpired: %s, isOverlay: %s",
                    describe(), regionId, isAllRegionsExpired, isAllRegionsNearlyExpired, layoutInfo.isOverlay);

            boolean isFulfilled = true;

            // If it is an action layout, check the inputs.
            if (!layoutInfo.variant.equals("0"))
            {
                // Any variant other than "0" is an action layout. It can expire and hold widgets
                // only once the display manager reports its action fulfilled.
                isFulfilled = player.displayManager.isActionFulfilled(layoutInfo);

                Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, this is an action: %s. Is fulfilled %s.", describe(), layoutInfo.variant, isFulfilled);
            }

            // The event needs every other region expired, a fulfilled action, at least one region
            // running and the layout not stopping.
            if (isAllRegionsExpired && isFulfilled && isActive())
            {
                boolean isStopping;
                synchronized (lock)
                {
                    isStopping = stopping;
                }

                if (!isStopping)
                {
                    // layoutExpiredRaised allows one event per start, because start resets it.
                    if (!layoutExpiredRaised)
                    {
                        layoutExpiredRaised = true;

                        Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, raising layout expired event.", describe());

                        // Tell all parties that this layout has expired.
                        EventBus.getDefault().post(new LayoutExpiredEvent(layoutId, layoutInfo, describe()));
                    }
                    else
                    {
                        Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, layout expired event already raised previously.", describe());
                    }
                }
                else
                {
                    Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, layout still active.", describe());
                }
            }
            else
            {
                Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, layout still active.", describe());
            }

            // Overlay layouts always return false.
            boolean isHoldWidget = (!layoutInfo.isOverlay && (isAllRegionsExpired || isAllRegionsNearlyExpired) && isFulfilled);

            // The hold decision uses the nearly-expired flag too, so regions wait at their last
            // widget even before every other region has fully expired.
            Timber.tag("XFA:Layout").d("notifyRegionExpired: %s, isHoldWidget: %s", describe(), isHoldWidget);

            return isHoldWidget;
        }
    }

    /**
     * A region id given as a number is matched as its string form. A null area means the widget
     * takes the target region's own bounds.
     */
    public final void showWidget(final int regionId, final int widgetId)
    {
        showWidget("" + regionId, widgetId, null);
    }

    /**
     * On the screen, the widget covers the whole layout from the region drawn on top.
     */
    public final void showWidget(final int widgetId)
    {
        // Does nothing when there are no regions.
        if (regions.size() > 0)
        {
            showWidget(regions.get(regions.size() - 1).regionId, widgetId, getBounds());
        }
    }

    /**
     * Shows a drawer widget in the region with this id, within area, or within the region when
     * area is null.
     */
    public final void showWidget(final String regionId, final int widgetId, final Bounds area)
    {
        // Widgets are looked up in the drawer, so this needs a layout whose XLF had a drawer
        // element. An unknown widgetId returns quietly.
        final MediaWidget widget = drawer.findMedia(widgetId);

        if (widget == null)
        {
            return;
        }

        for (Region region : regions)
        {
            if (!region.regionId.equals(regionId))
            {
                continue;
            }

            boolean showWidget = false;

            try
            {
                Timber.tag("XFA:Region").d("showWidget: %s. widgetId: %s", region.getLogName(), widget.mediaId);

                MediaWidget currentWidget = region.getCurrentMedia();

                // Check if this widget is already showing
                if (currentWidget.mediaId.equals(widget.mediaId))
                {
                    // We are already showing the specified widget - do nothing
                    Timber.tag("XFA:Region").d("showWidget: %s. widget already showing, ignoring.", region.getLogName(), widget.mediaId);
                }
                else
                {
                    // The drawer widget is moved into the region and sized to the area, started,
                    // and recorded as navigatedMedia. Only then is the old widget stopped, so the
                    // region has no empty moment.
                    showWidget = true;

                    // Start the navigated widget in the region.
                    widget.region = region;
                    Bounds regionBounds = (area == null) ? region.getBounds() : area;
                    widget.width = regionBounds.width;
                    widget.height = regionBounds.height;
                    widget.left = regionBounds.x;
                    widget.top = regionBounds.y;

                    // Start up this widget
                    region.startMedia(widget);

                    // notifyRegionExpired reads navigatedMedia when deciding whether this region
                    // is nearly expired.
                    region.navigatedMedia = widget;

                    // A suspended current widget is left as it is instead of being stopped a
                    // second time.
                    if (!currentWidget.isSuspended())
                    {
                        Timber.tag("XFA:Region").d("showWidget: %s. stopping widgetId: %s", region.getLogName(), currentWidget.mediaId);

                        currentWidget.stop();
                    }
                    else
                    {
                        Timber.tag("XFA:Region").i("showWidget: %s. existing widget already stopping: %s", region.getLogName(), currentWidget.mediaId);
                    }

                    // Preload the next widget for the current sequence.
                    region.preLoadNext(region.sequence, 0, false);

                    // new Handler() binds to the calling thread's Looper. The task runs 200 ms
                    // later on that thread.
                    new Handler().postDelayed(new ReportPostTask(), 200);
                }
            }
            catch (Exception e)
            {
                // Any failure leaves showWidget false, so the widget's actions keep their old
                // bounds.
                showWidget = false;
                Timber.tag("XFA:Region").e("showWidget: failed to show widgetId %s, e = %s", widget.mediaId, e.getMessage());
            }

            if (showWidget)
            {
                // After a successful show, actions sourced from this widget take the region's
                // bounds as their own.
                for (XfaAction action : actions)
                {
                    // Only enabled actions whose source is this widget are moved, so their touch
                    // area follows the widget to where it is now shown.
                    if (action.enabled && action.source.equals("widget") && action.sourceId == widgetId)
                    {
                        action.bounds = (area == null) ? region.getBounds() : area;
                    }
                }
            }

            // Only the first matching region shows the widget
            break;
        }
    }

    /**
     * Adds to the current widget's duration in every region with this id. A duration of 30
     * extended by 10 becomes 40.
     */
    public final void extendWidgetTime(final int regionId, final int duration)
    {
        for (Region region : regions)
        {
            if (region.regionId.equals("" + regionId))
            {
                final MediaWidget widget = region.getCurrentMedia();
                widget.setDuration(widget.duration + duration);
            }
        }
    }

    /**
     * Only a drawer widget whose sourceId is "shellcommand" is cast and run. Anything else,
     * including an unknown id, is logged.
     */
    public final void executeShellCommand(final int widgetId)
    {
        final MediaWidget widget = drawer.findMedia(widgetId);

        if (widget != null && widget.sourceId.equals("shellcommand"))
        {
            ((ShellCommandWidget) widget).execute();
        }
        else
        {
            Timber.tag("XFA:Layout").i("executeWidget: not a shell command, widgetId: ", widgetId);
        }
    }

    /**
     * The change is posted, not run inline. new Handler() uses the calling thread's Looper, so the
     * caller must be on a thread that has one.
     */
    public final void advanceRegion(final int regionId)
    {
        for (Region region : regions)
        {
            if (region.regionId.equals("" + regionId))
            {
                // Move on to next media (if there is one).
                new Handler().post(region.changeRunnable);
            }
        }
    }

    /**
     * Steps back one widget and wraps from the first to the last. A region with sequence 0 and 4
     * media moves to 3.
     */
    public final void goToPreviousRegion(final int regionId)
    {
        for (Region region : regions)
        {
            if (region.regionId.equals("" + regionId))
            {
                // A region with one widget or none cannot go back, so it just advances as
                // advanceRegion does.
                if (region.mediaCount <= 1)
                {
                    // Only one widget, so just move on.
                    new Handler().post(region.changeRunnable);
                }
                else
                {
                    int newSequence = region.sequence - 1;

                    if (newSequence < 0)
                    {
                        newSequence = region.media.size() - 1;
                    }

                    region.changeToSequence(newSequence, 0, 0);
                }
            }
        }
    }

    /**
     * Sets an absolute duration on the current widget, unlike extendWidgetTime, which adds to it.
     */
    public final void setWidgetValue(final int regionId, final int newDuration)
    {
        for (Region region : regions)
        {
            if (region.regionId.equals("" + regionId))
            {
                region.getCurrentMedia().setDuration(newDuration);
            }
        }
    }

    /**
     * Only the first region whose sync key matches is changed.
     */
    public final void setRegionSequence(final int sequenceId, long tickOn, long tickOff, final String regionSyncKey)
    {
        // Both ticks are offsets from the shared syncOffset, converted here to the uptime base.
        // With syncOffset 50000 and tickOn 2000, the tick is 52000, and at uptime 51500 the
        // delay is 500. The delay is only logged.
        tickOn += Xibo.syncOffset;
        tickOff += Xibo.syncOffset;
        long delay = tickOn - SystemClock.uptimeMillis();

        Timber.tag("XFA:Layout").d("changeRegionToSequence: regionSyncKey: %s, sequence: %s, tick: %s, videoPauseTick: %s, delay: %s",
                regionSyncKey, sequenceId, tickOn, tickOff, delay);

        for (Region region : regions)
        {
            // A region's sync key is its "syncKey" option, or its regionId when the option is
            // absent.
            final String syncKey = region.options.getOrDefault("syncKey", region.regionId);

            if (!syncKey.equals(regionSyncKey))
            {
                continue;
            }

            Timber.tag("XFA:Region").d("setExpiryDelay: %s, delay: %s", region.getLogName(), true);

            // Each widget in the matched region is marked as a sync follower before the sequence
            // changes, so the new widget starts with the flag already set.
            for (MediaWidget media : region.media)
            {
                media.syncFollower = true;
            }

            region.changeToSequence(sequenceId, tickOn, tickOff);

            break;
        }
    }

    /**
     * Stores the new bounds, refits the layout, and relays running regions whose current widget
     * reports isFinished.
     */
    public final void resize(final Bounds bounds)
    {
        this.bounds = bounds;

        // calculateScaling starts from the current width and height, so the new scale is relative
        // to the last fitted size.
        calculateScaling();

        for (Region region : regions)
        {
            // Every region, and every widget in it, is given the full fitted layout rectangle, not
            // a rectangle taken from its XLF position.
            int inWidth = this.width;
            int inHeight = this.height;
            int inOffsetY = this.offsetY;
            int inOffsetX = this.offsetX;

            region.width = inWidth;
            region.height = inHeight;
            region.top = inOffsetY;
            region.left = inOffsetX;

            try
            {
                for (MediaWidget widget : region.media)
                {
                    widget.width = inWidth;
                    widget.height = inHeight;
                    widget.left = inOffsetX;
                    widget.top = inOffsetY;
                }

                // Only a running region whose current widget returns true from isFinished gets its
                // view relaid. The others keep the new numbers for later.
                if (!region.isRunning || !region.getCurrentMedia().isFinished())
                {
                    continue;
                }

                final MediaWidget widget = region.getCurrentMedia();
                // AbsoluteLayout params take width, height, x and y, so left and top become the
                // view's position in the scene.
                final AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(widget.width, widget.height, widget.left, widget.top);

                widget.getView().setLayoutParams(layoutParams);

                region.scene.layout.requestLayout();
            }
            catch (Exception ex)
            {
                TaskDispatcher.report(new LogWriter(region.player.getApplicationContext(), 2, "XFA:Region", ErrorMessages.appendExceptionMessage(ex, new StringBuilder("resize: "))), true);
            }
        }
    }

    /**
     * For each running region, the current view is raised first and the exiting view after it.
     * Because bringToFront puts a view last among its siblings, an exiting widget ends up on top.
     */
    public final void bringRegionsToFront()
    {
        if (regions != null)
        {
            for (Region region : regions)
            {
                if (!region.isRunning)
                    continue;

                Timber.tag("XFA:Region").d("bringToFront: %s", region.getLogName());

                try
                {
                    // A region with no current media throws here. The exception is logged and the
                    // loop moves on to the next region.
                    if (region.getCurrentMedia().isFinished())
                    {
                        region.getCurrentMedia().getView().bringToFront();
                    }

                    if (region.exitingMedia != null && region.exitingMedia.isFinished())
                    {
                        region.exitingMedia.getView().bringToFront();
                    }
                }
                catch (Exception ex)
                {
                    Timber.tag("XFA:Region").i("bringToFront: %s, e: ", region.getLogName(), ex.getMessage());
                }
            }
        }
    }

    /**
     * Adds a region that covers the fitted layout at the given z-index and holds one image of the
     * background URI, stretched to fill it.
     */
    public final void addBackgroundRegion(final int zIndex)
    {
        // Construct the region
        Region r = new Region(player, host);

        // Uses the fitted width, height and offsets, so calculateScaling must have run first.
        r.initRegion(this, "background", width, height,
                offsetY,
                offsetX,
                zIndex
        );

        MediaOptions options = new MediaOptions();
        options.setOption("uri", background);
        options.setOption("scaleType", "stretch");

        MediaWidget img = new StaticImage();
        img.player = player;
        img.scene = host;
        img.initialize(r, "background", "image", width, height, offsetY, offsetX, 1, false, options);

        // Add the region to the layout
        r.addMedia(img);
        regions.add(r);
    }

    /**
     * Adds a 100-pixel-high text band whose bottom edge sits at the layout's vertical middle.
     */
    public final void addLicenceNotice(final int zIndex)
    {
        // Construct the region
        Region r = new Region(player, host);

        // The top is height / 2 - 100, so a 1080-high layout gets a band from 440 to 540. It is
        // measured from 0, not from offsetY, and left is 0.
        r.initRegion(this, "notice", width, 100, height / 2 - 100, 0, zIndex);

        MediaOptions options = new MediaOptions();

        // The scale and fitted size are passed so the text widget can size its 50px text to match
        // the layout.
        options.setOption("scaleFactor", "" + scale);
        options.setOption("originalWidth", width + "");
        options.setOption("originalHeight", height + "");
        options.setOption("text", "<div style='text-align: center; font-size: 50px; color: #FFF'>"
                + "This Player is not licenced. Please contact your provider for instructions." + "</div>");

        MediaWidget img = new TextMedia();

        img.player = player;
        img.scene = host;

        img.initialize(r, "notice", "text", width, 100, height / 2 - 100, 0, 30, false, options);

        // Add the region to the layout
        r.addMedia(img);
        regions.add(r);
    }

    @Override
    public final String toString()
    {
        // Shows only layoutId, so two instances of the same layout print alike. Use describe to
        // tell them apart.
        return "Layout: " + this.layoutId;
    }

    /**
     * Delegates to setRegionSequence unchanged, including the conversion of the ticks to uptime.
     */
    public final void changeRegionToSequence(final int sequenceId, long tickOn, long tickOff, final String regionSyncKey)
    {
        setRegionSequence(sequenceId, tickOn, tickOff, regionSyncKey);
    }

    /**
     * Delegates to advanceRegion, which posts the region's change runnable.
     */
    public final void nextInRegion(final int regionId)
    {
        advanceRegion(regionId);
    }
}
