/*
 * Holds the player's configuration in static fields that the rest of the app reads directly,
 * filled from SharedPreferences by loadSettings. Every value is read with a fallback default, so a
 * missing, empty or wrongly typed preference never stops loading; numbers are stored as strings
 * and parsed by getInt. Before reloading, loadSettings keeps the previous CMS keys, collect
 * interval, screenshot interval, XMR address, storage location and sync settings, and posts an
 * EventBus event for each group that changed, so listeners react to edits without polling. Derived
 * helpers then turn the raw values into an XMR channel hash, an upgrade-window check, an
 * action-bar Intent and video-engine decisions.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import app.schedule.CollectIntervalChanged;
import app.schedule.InfoScrapeEvent;
import app.schedule.ScreenShotIntervalEvent;
import app.schedule.ScreenShotRequested;
import app.schedule.ServerChanged;
import app.schedule.StorageLocationChanged;
import app.schedule.XmrReconfigureEvent;
import app.schedule.SyncConfigureEvent;

import org.joda.time.format.DateTimeFormatter;

import de.greenrobot.event.EventBus;

import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.command.Command;

import adspace.exchange.AdspaceExchangeManager;

public final class AppSettings
{
    /**
     * Joda DateTimeFormatter instances are immutable, so this one static instance can be shared by
     * every caller and thread.
     */
    public static final DateTimeFormatter dateTimeFormat = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Set to true at the start of loadSettings; later calls then return immediately unless
     * forceReload is passed.
     */
    public static boolean initialised = false;

    public static boolean   autoRestart            = true;
    public static boolean   externalStorage        = false;
    public static boolean   forceHttps             = false;
    /**
     * Set true by loadSettings when the XMDS url, server key or hardware key changes; nothing in
     * this class sets it back to false.
     */
    public static boolean   serverChanged          = false;
    public static boolean   startOnBoot            = true;
    public static boolean   blacklistVideo         = true;
    public static boolean   sendLayoutStatus       = false;
    /**
     * While this is true, each loadSettings call posts both a ScreenShotRequested and an
     * InfoScrapeEvent.
     */
    public static boolean   screenShotRequested    = false;
    public static boolean   expireModifiedLayouts  = false;
    public static boolean   licenceProvidedByCms   = false;
    public static boolean   installWithAdb         = false;
    public static boolean   timeSyncFromCms        = false;
    public static boolean   statsEnabled           = true;
    public static boolean   webCacheEnabled        = false;
    public static boolean   restartWifiOnConnectionFailure = false;
    public static boolean   checkDateTimeOnStart = false;

    public static boolean  installWithLoadedLinkLibraries   = true;
    /**
     * Loaded from the "isRecordGeoLocationOnProofOfPlay" key, whose name differs from the field's.
     */
    public static boolean   recordGeoLocationOnProofOfPlay = true;
    public static boolean   embeddedServerAllowWan      = false;
    public static boolean   isTouchEnabled         = false;
    public static boolean isAdspaceEnabled = false;

    /**
     * loadSettings derives xmdsUrl from this by appending "/xmds.php", so xmdsUrl always follows
     * the stored address.
     */
    public static String serverAddress              = "";

    // Xmds Connection Settings
    public static String xmdsUrl                    = "";
    /**
     * A change to this key, to xmdsUrl or to hardwareKey on reload flags serverChanged and resets
     * the cached xmrChannel.
     */
    public static String serverKey                  = "";
    public static String hardwareKey                = "";
    /**
     * Null until the first load; loadSettings falls back to getDeviceName when no name is stored.
     */
    public static String displayName                = null;

    public static String emailAddress               = null;
    /**
     * Null until setExternalStorage first runs, which is why that first call never posts a
     * StorageLocationChanged event.
     */
    public static String storageDirectory           = null;
    public static String settingsPassword          = "";
    public static String splashScreenReplacement    = "";
    public static String screenDimensions           = "";
    public static String installStatus              = "";
    public static String upgradeWindowStatus        = "";
    public static String clientVersion                = "";
    public static String displayTag                 = "";
    // The CMS's update instructions (JSON naming the APK "file"), from registration.
    public static String pendingUpdate              = "";

    /**
     * Parsed by Gson from the JSON string in the "tags" preference; replaced by an empty list if
     * parsing throws.
     */
    public static ArrayList<Tag> tags;

    public static String screenShotIntent = null;

    public static String webViewPluginState = "";
    /**
     * MD5 hex string computed lazily by getXmrChannel; a null or empty value means it is
     * recomputed on the next call.
     */
    public static String xmrChannel = null;
    /**
     * An empty value, or "DISABLED" in any letter case, turns XMR off in isXmrEnabled.
     */
    public static String xmrNetworkAddress = null;

    // Timed upgrades.
    public static String updateStartWindow    = "00:00";
    /**
     * "HH:mm" strings read by getUpdateStartTime and getUpdateEndTime; equal start and end, as in
     * these defaults, leave the upgrade window open all day.
     */
    public static String updateEndWindow      = "00:00";

    /* Timed Downloads */
    public static String downloadStartWindow    = "00:00";
    /**
     * Stored in the same "HH:mm" form as the upgrade window, but only loaded in this class.
     */
    public static String downloadEndWindow      = "00:00";

    public static int     hardwareAccelerateWebViewMode = 2;
    public static int     orientation               = 0;
    public static String  logLevel                  = "";
    public static int     maxLogAge                 = 10;
    public static String  displayTimeZone           = null;

    /**
     * Milliseconds once loaded, although the preference holds seconds; this initial value is only
     * the baseline the first load compares against, so that load posts CollectIntervalChanged
     * unless the stored value also yields 60000.
     */
    public static int     collectInterval           = 60000;
    /**
     * Floor applied by loadSettings, so any stored interval below 30 seconds is raised to 30000
     * ms.
     */
    public static int     minCollectInterval        = 30000;
    public static int     screenShotRequestInterval = 0;
    public static int     startOnBootDelay          = 60;

    public static int     actionBarMode             = 1;
    public static int     actionBarDisplayDuration  = 30;
    public static String  actionBarIntent           = "";

    /**
     * Parsed by Gson from the "commands" preference and searched by getCommandForCode; replaced by
     * an empty list when parsing throws.
     */
    public static ArrayList<Command> commands;

    /*
     * ScreenShot Size
     */
    public static int screenShotSize = 0;

    /*
     * Embedded server port
     */
    public static int serverPort = 9696;

    /*
     * Aggregation level - defaults to Individual
     */
    public static String aggregationLevel = "Individual";

    /*
     * New CMS url and key
     */
    public static String newCmsAddress = null;
    /**
     * loadSettings reads both with an empty-string default, so they are null only before the first
     * load.
     */
    public static String newCmsKey = null;


    /*
     * videoEngine
     */
    public static String videoEngine = "default"; // default or exoplayer
    /**
     * Also gates isMultipleVideoDecodersEnabled: when false, that method returns false whatever
     * the decoder setting.
     */
    public static boolean useSurfaceVideoView = true;

    /*
     * Synchronisation variables
     */

    // SyncGroup, "lead" on the leading display.
    public static String  syncGroup             = null;

    // Port
    public static int    syncPublisherPort     = 9590;

    public static int    syncSwitchDelay       = 750;

    public static int    syncVideoPauseDelay   = 100;

    // Use multiple video decoders
    public static String useMultipleVideoDecoders = "default";

    /**
     * A value of 0 or below means no limit, per isRegionCountLimited.
     */
    public static int maxRegionCount      = 0;

    /*
     * The licence server, the ad exchange and the display's own control port (SICP), each
     * pointed elsewhere by its setting
     */
    public static String licenceServer = LicenceChecker.LICENCE_SERVER;
    /**
     * Both this and licenceServer keep their class constants as defaults, and loadSettings falls
     * back to those constants when the preference is missing or empty.
     */
    public static String adspaceExchangeUrl = AdspaceExchangeManager.EXCHANGE_URL;
    /**
     * Read with getInt on load, so a non-numeric stored value falls back to 5000.
     */
    public static int displayControlPort = 5000;

    /**
     * Set the storage directory from the configured external storage location
     *
     * @param context the application context
     * @param input the configured external storage location
     */
    public static void setExternalStorage(Context context, String input)
    {
        // Kept so the new directory can be compared with the previous one after the branches below
        // have replaced it.
        String oldStorageDirectory = storageDirectory;
        String appPackage = AppStatus.getPackageName(context);

        // Three cases: no location means internal app storage; a location already containing the
        // package name is used unchanged; otherwise the package's data folder is built under it,
        // so "/mnt/sd" with package P becomes "/mnt/sd/Android/data/P/files/".
        if (Strings.isNullOrEmpty(input))
            storageDirectory = context.getFilesDir().getAbsolutePath();
        else if (input.contains(appPackage))
            storageDirectory = input;
        else
        {
            storageDirectory = input + "/Android/data/" + appPackage + "/files/";
            File directory = new File(storageDirectory);

            // if running under another package, move existing data over
            if (!appPackage.equals("uk.org.galrivio.client"))
            {
                // Folder the fixed default client package would use on the same volume.
                String oldDir = input + "/Android/data/uk.org.galrivio.client/files/";
                File dirToRename = new File(oldDir);
                // Data is moved only if the old folder exists and the new one does not, so files
                // already at the new location are not replaced; mkdirs below then creates the
                // folder whether or not the rename took place.
                if (dirToRename.exists() && !directory.exists())
                    dirToRename.renameTo(directory);
            }

            // mkdirs simply returns false when the directory already exists, so repeated loads
            // leave existing data alone.
            directory.mkdirs();
        }

        // Skipped on the first call, while oldStorageDirectory is still null, and when the
        // location is unchanged, so listeners only hear about real moves.
        if (!Strings.isNullOrEmpty(oldStorageDirectory) && !oldStorageDirectory.equals(storageDirectory))
        {
            EventBus.getDefault().post(new StorageLocationChanged(oldStorageDirectory, storageDirectory));
        }

        // True for any directory other than the internal files dir, including a passed location
        // that already contained the package name.
        externalStorage = !context.getFilesDir().getAbsolutePath().equals(storageDirectory);
    }

    public static String getDisplayName() {
        return displayName;
    }

    /**
     * Loads the settings into the static Settings class
     * @param preferences
     * @param appContext
     * @param forceReload
     */
    public static synchronized void loadSettings(final SharedPreferences preferences, final Context appContext, final boolean forceReload) {
        // Only do this once
        if (initialised && !forceReload)
            return;

        // Set before anything is read; because the method is synchronized, a concurrent caller
        // waits and then returns early unless it forces a reload.
        initialised = true;

        // Previous values are captured first; comparing them with the freshly loaded ones below
        // decides which change events are posted.
        final String originalXmdsUrl = xmdsUrl;
        final String originalServerKey = serverKey;
        final String originalHardwareKey = hardwareKey;

        final String originalXmrNetworkAddress = xmrNetworkAddress;

        serverAddress                  = getString(preferences, "serverAddress",                  "");
        xmdsUrl                        = serverAddress + "/xmds.php";
        serverKey                      = getString(preferences, "serverKey",                      "");
        hardwareKey                    = getString(preferences, "hardwareKey",                    "");
        newCmsAddress                  = getString(preferences, "newCmsAddress",                  "");
        newCmsKey                      = getString(preferences, "newCmsKey",                      "");

        try {
            // A ClassCastException, thrown when the key holds a value of another type, falls back
            // to the same default used when the key is absent; every boolean below follows this
            // pattern.
            forceHttps                 = preferences.getBoolean("forceHttps",                     false);
        } catch (ClassCastException e) {
            forceHttps = false;
        }

        // Default the display name to the device name
        displayName = getString(preferences, "displayName", "");
        // getString already maps an empty stored name to the "" default, so this test catches both
        // absent and blank names.
        if (Strings.isNullOrEmpty(displayName))
            displayName = getDeviceName();

        xmrNetworkAddress              = getString(preferences, "xmrNetworkAddress",              "");

        // If any of the keys changed, flag the server as changed
        if (!originalXmdsUrl.equals(xmdsUrl) || !originalServerKey.equals(serverKey) || !originalHardwareKey.equals(hardwareKey))
        {
            // On the very first load this branch always runs: originalXmdsUrl is still "" while
            // xmdsUrl is now at least "/xmds.php", so ServerChanged is posted at startup too.
            serverChanged = true;
            // Cleared so getXmrChannel recomputes from the new url and keys instead of returning
            // the cached value.
            xmrChannel = null;
            EventBus.getDefault().post(new ServerChanged());
        }

        // Requires a non-empty previous address, so the first load, with the address still null,
        // posts no XmrReconfigureEvent.
        if (!Strings.isNullOrEmpty(originalXmrNetworkAddress) && !originalXmrNetworkAddress.equals(xmrNetworkAddress))
        {
            EventBus.getDefault().post(new XmrReconfigureEvent());
        }

        int oldCollectInterval = collectInterval;

        // The preference is in seconds: the default 300 becomes 300000 ms, and a stored "10"
        // becomes 10000, which the next line raises to 30000.
        collectInterval              = getInt(preferences,    "collectInterval",                  300)  * 1000;
        collectInterval              = Math.max(collectInterval, minCollectInterval);

        // Compared after clamping, so changing the stored value between two numbers below the
        // floor posts nothing.
        if (oldCollectInterval != collectInterval)
            EventBus.getDefault().post(new CollectIntervalChanged());

        // Runs on every load, so it can post StorageLocationChanged whenever the stored location
        // differs from the one in use.
        setExternalStorage(appContext, getString(preferences, "externalStorageLocation", ""));

        try {
            autoRestart                = preferences.getBoolean("autoRestart",                    true);
        } catch (ClassCastException e) {
            autoRestart = true;
        }

        try {
            startOnBoot                = preferences.getBoolean("startOnBoot",                    true);
        } catch (ClassCastException e) {
            startOnBoot = true;
        }

        startOnBootDelay             = getInt(preferences,    "startOnBootDelay",                 60);
        actionBarMode                = getInt(preferences,    "actionBarMode",                   1);
        actionBarDisplayDuration     = getInt(preferences,    "actionBarDisplayDuration",        30);
        actionBarIntent              = getString(preferences, "actionBarIntent",                 "");
        maxLogAge                    = getInt(preferences,    "maxLogAge",                       10);
        // Because getString treats an empty stored value like a missing one, "DEMAND" applies in
        // both cases.
        webViewPluginState           = getString(preferences, "webViewPluginState",              "DEMAND");
        hardwareAccelerateWebViewMode= getInt(preferences,    "hardwareAccelerateWebViewMode",   2);

        try {
            timeSyncFromCms          = preferences.getBoolean("timeSyncFromCms",                false);
        } catch (ClassCastException e) {
            timeSyncFromCms = false;
        }

        try {
            statsEnabled = preferences.getBoolean("statsEnabled",true);
        } catch (ClassCastException e) {
            statsEnabled = true;
        }

        try {
            recordGeoLocationOnProofOfPlay = preferences.getBoolean("isRecordGeoLocationOnProofOfPlay",true);
        } catch (ClassCastException e) {
            recordGeoLocationOnProofOfPlay = true;
        }

        aggregationLevel             = getString(preferences, "aggregationLevel",                "Individual");
        logLevel                     = getString(preferences, "logLevel",                        "error");
        displayTimeZone              = getString(preferences, "displayTimeZone",                 "");

        try {
            isTouchEnabled           = preferences.getBoolean("isTouchEnabled",                 false);
        } catch (ClassCastException e) {
            isTouchEnabled = false;
        }

        try {
            blacklistVideo           = preferences.getBoolean("blacklistVideo",                 true);
        } catch (ClassCastException e) {
            blacklistVideo = true;
        }

        emailAddress                 = getString(preferences, "emailAddress",                    "");
        settingsPassword             = getString(preferences, "settingsPassword",                "");
        splashScreenReplacement      = getString(preferences, "splashScreenReplacement",         "");
        orientation                  = getInt(preferences,    "orientation",                     0);
        screenDimensions             = getString(preferences, "screenDimensions",                "");

        try {
            sendLayoutStatus         = preferences.getBoolean("sendCurrentLayoutAsStatusUpdate", false);
        } catch (ClassCastException e) {
            sendLayoutStatus = false;
        }

        // Kept so a ScreenShotIntervalEvent is posted only when the loaded interval differs from
        // the one in use.
        int originalScreenShotRequestInterval = screenShotRequestInterval;
        screenShotRequestInterval    = getInt(preferences,    "screenShotRequestInterval",       0);

        try {
            screenShotRequested      = preferences.getBoolean("screenShotRequested",             false);
        } catch (ClassCastException e) {
            screenShotRequested = false;
        }

        // Null default: an unset or empty intent preference leaves this field null.
        screenShotIntent = getString(preferences, "screenShotIntent", null);
        // The default here is 640, not the field's initial 0, so after any load the size is 640
        // unless a value is stored.
        screenShotSize = getInt(preferences, "screenShotSize", 640);

        // Did the request interval change
        if (originalScreenShotRequestInterval != screenShotRequestInterval)
            EventBus.getDefault().post(new ScreenShotIntervalEvent());

        // Take a screenshot now
        if (screenShotRequested) {
            // Posted on every load while the stored flag stays true; this method does not reset
            // the preference.
            EventBus.getDefault().post(new ScreenShotRequested());
            EventBus.getDefault().post(new InfoScrapeEvent());
        }

        try {
            expireModifiedLayouts    = preferences.getBoolean("expireModifiedLayouts",          false);
        } catch (ClassCastException e) {
            expireModifiedLayouts = false;
        }

        try {
            licenceProvidedByCms    = preferences.getBoolean("licenceProvidedByCms", false);
        } catch (ClassCastException e) {
            licenceProvidedByCms = false;
        }

        try {
            installWithAdb           = preferences.getBoolean("installWithAdb", false);
        } catch (ClassCastException e) {
            installWithAdb = false;
        }

        try {
            installWithLoadedLinkLibraries  = preferences.getBoolean("installWithLoadedLinkLibraries", true);
        } catch (ClassCastException e) {
            installWithLoadedLinkLibraries = true;
        }

        updateStartWindow            = getString(preferences, "updateStartWindow",               "00:00");
        updateEndWindow              = getString(preferences, "updateEndWindow",                 "00:00");

        downloadStartWindow          = getString(preferences, "downloadStartWindow",             "00:00");
        downloadEndWindow            = getString(preferences, "downloadEndWindow",               "00:00");

        // Read by usesExoPlayer, where "default" in any case or exactly "exoplayer" selects
        // ExoPlayer.
        videoEngine                  = getString(preferences, "videoEngine",                     "default");
        try {
            useSurfaceVideoView      = preferences.getBoolean("useSurfaceVideoView",             true);
        } catch (ClassCastException e) {
            useSurfaceVideoView = true;
        }

        // The stored key differs from the field name; "off", "default" or any other value is
        // interpreted by isMultipleVideoDecodersEnabled.
        useMultipleVideoDecoders     = getString(preferences, "isUseMultipleVideoDecoders",      "default");

        try {
            webCacheEnabled          = preferences.getBoolean("webCacheEnabled",                false);
        } catch (ClassCastException e) {
            webCacheEnabled = false;
        }

        try {
            restartWifiOnConnectionFailure = preferences.getBoolean("restartWifiOnConnectionFailure", false);
        } catch (ClassCastException e) {
            restartWifiOnConnectionFailure = false;
        }

        // Commands
        String commandString = getString(preferences, "commands", "");
        try {
            // The TypeToken subclass carries the generic element type that Gson needs to build
            // Command objects; any exception during parsing leaves an empty list.
            commands = (ArrayList<Command>) new Gson().fromJson(commandString, new CommandListToken().getType());
        } catch (Exception e) {
            commands = new ArrayList<Command>();
        }

        // Tags
        String tagString = getString(preferences, "tags", "");
        try {
            tags = (ArrayList<Tag>) new Gson().fromJson(tagString, new TagListToken().getType());
        } catch (Exception e) {
            tags =  new ArrayList<Tag>();
        }

        // Port
        serverPort = getInt(preferences, "serverPort", 9696);

        try {
            embeddedServerAllowWan = preferences.getBoolean("embeddedServerAllowWan", false);
        } catch (ClassCastException e) {
            embeddedServerAllowWan = false;
        }

        // Captured before reading so the sync check below compares against the values in use.
        String oldSyncGroup = syncGroup;
        int oldSyncPort = syncPublisherPort;

        // Null default: an unset or empty group means the display is neither sync lead nor
        // follower.
        syncGroup                    = getString(preferences, "syncGroup",                       null);
        syncPublisherPort            = getInt(preferences,    "syncPublisherPort",               9590);
        syncSwitchDelay              = getInt(preferences,    "syncSwitchDelay",                 750);
        syncVideoPauseDelay          = getInt(preferences,    "syncVideoPauseDelay",             100);

        // If the syncGroup or PORT changed, then notify.
        if ((oldSyncGroup != null && !oldSyncGroup.equalsIgnoreCase(syncGroup)) || oldSyncPort != syncPublisherPort) {
            // Posted when a previously set group changes (ignoring case, including to null) or the
            // port changes; on the first load the group is still null, so it is posted only if the
            // stored port differs from 9590.
            EventBus.getDefault().post(new SyncConfigureEvent(0));
        }

        maxRegionCount = getInt(preferences, "maxRegionCount", 0);

        try {
            checkDateTimeOnStart = preferences.getBoolean("checkDateTimeOnStart", false);
        } catch (ClassCastException e) {
            checkDateTimeOnStart = false;
        }

        try {
            isAdspaceEnabled = preferences.getBoolean("isAdspaceEnabled", false);
        } catch (ClassCastException e) {
            isAdspaceEnabled = false;
        }

        licenceServer                = getString(preferences, "licenceServer",                   LicenceChecker.LICENCE_SERVER);
        adspaceExchangeUrl           = getString(preferences, "adspaceExchangeUrl",              AdspaceExchangeManager.EXCHANGE_URL);
        displayControlPort           = getInt(preferences,    "displayControlPort",              5000);
    }

    /**
     * Get an int preference from the settings manager, checking that it is an appropriate value
     * @param preferences
     * @param key
     * @param defaultValue
     * @return
     */
    public static int getInt(final SharedPreferences preferences, final String key, final int defaultValue) {
        // Numbers are stored as strings, so the default is passed in string form and the result
        // parsed: "45" gives 45, while "abc" or a value stored with a non-string type gives
        // defaultValue.
        int result = defaultValue;
        try {
            result = Integer.parseInt(preferences.getString(key, defaultValue + ""));
        } catch (ClassCastException | NumberFormatException e) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Get a settings value from the settings manager and check the value
     * @param preference
     * @param key
     * @param defaultValue
     * @return
     */
    public static String getString(final SharedPreferences preference, final String key, final String defaultValue) {
        try {
            // An empty stored string counts as missing, so a non-empty default cannot be
            // overridden with ""; when defaultValue is null the result can be null.
            if (!Strings.isNullOrEmpty(preference.getString(key, defaultValue)))
                return preference.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }

        return defaultValue;
    }

    /**
     * Get the device name
     * @return the name of the device
     */
    public static String getDeviceName() {
        // With model "X1", serial "AB12" gives "X1-AB12", and an empty or null serial gives "X1
        // Android Player".
        String serial = Build.SERIAL;

        if (Strings.isNullOrEmpty(serial)) {
            return Build.MODEL + " Android Player";
        } else {
            return Build.MODEL + "-" + serial;
        }
    }

    public static String getClientVersion() {
        return clientVersion;
    }

    public static String getAggregationLevel() {
        return aggregationLevel;
    }

    public static Command getCommandForCode(String code) {
        // Linear search returning the first command whose code matches exactly and
        // case-sensitively; no match throws NoSuchElementException instead of returning null.
        for (Command command : commands) {
            if (command.code.equals(code))
                return command;
        }
        throw new NoSuchElementException("Command not found");
    }

    public static String getXmrChannel() {
        if (Strings.isNullOrEmpty(xmrChannel)) {
            // MD5 of the url and both keys concatenated, encoded with the platform default charset
            // and rendered as 32 lowercase hex characters; kept until loadSettings clears it after
            // a key change.
            xmrChannel = Hashing.md5().hashString(xmdsUrl + serverKey + hardwareKey, Charset.defaultCharset()).toString();
        }

        return xmrChannel;
    }

    public static String getLocalServerUrl() {
        // serverPort is inserted as loaded, and the result always ends with a slash.
        return "http://localhost:" + serverPort + "/";
    }

    public static int getScreenShotRequestInterval() {
        return screenShotRequestInterval;
    }

    /**
     * Get the Upgrade Window End Time
     * @return
     */
    public static LocalDateTime getUpdateEndTime() {
        try {
            // Today's date with the configured hour and minute; any failure, such as a missing ":"
            // part, non-numeric text or an out-of-range hour, yields midnight today.
            String[] components = updateEndWindow.split(":");
            LocalDateTime localDateTime = new LocalDateTime();
            localDateTime = localDateTime.withTime(Integer.parseInt(components[0]), Integer.parseInt(components[1]), 0, 0);
            return localDateTime;
        } catch (Exception e) {
            return new LocalDateTime().withTime(0, 0, 0, 0);
        }
    }

    /**
     * Get the Upgrade Window Start Time
     * @return
     */
    public static LocalDateTime getUpdateStartTime() {
        try {
            // Parsed the same way as the end time with the same midnight fallback, so if both are
            // malformed they both become 00:00 and the window counts as always open.
            String[] components = updateStartWindow.split(":");
            LocalDateTime localDateTime = new LocalDateTime();
            localDateTime = localDateTime.withTime(Integer.parseInt(components[0]), Integer.parseInt(components[1]), 0, 0);
            return localDateTime;
        } catch (Exception e) {
            return new LocalDateTime().withTime(0, 0, 0, 0);
        }
    }

    /**
     * Build the action bar intent, configured as "action|extraKey,extraValue"
     * @return
     */
    public static Intent createActionBarIntent() {
        Intent intent = new Intent();
        // The pipe is escaped because split takes a regex: "ACTION_X|mode,kiosk" sets action
        // ACTION_X and one string extra mode=kiosk, and with no pipe the whole string becomes the
        // action.
        String[] split = actionBarIntent.split("\\|");

        intent.setAction(split[0]);

        if (split.length > 1) {
            String[] extra = split[1].split(",");

            // Only the first key and value are used; a part with no comma adds no extra, and text
            // after a second comma is dropped.
            if (extra.length > 1) {
                intent.putExtra(extra[0], extra[1]);
            }
        }

        return intent;
    }

    public static String getInstallStatus() {
        return installStatus;
    }

    public static String getUpgradeWindowStatus() {
        return upgradeWindowStatus;
    }

    public static String getDisplayTag() {
        return displayTag;
    }

    public static boolean isExternalStorage() {
        return externalStorage;
    }

    public static String getXmdsUrl() {
        return xmdsUrl;
    }

    public static String getXmrNetworkAddress() {
        return xmrNetworkAddress;
    }

    public static boolean isAdspaceEnabled() {
        return isAdspaceEnabled;
    }

    /**
     * Is the Upgrade Window open?
     * @return
     */
    public static boolean isUpgradeWindowOpen() {
        // Start and end both fall on today's date, so a window crossing midnight has to be handled
        // by the reversed comparison below.
        LocalDateTime now = new LocalDateTime();
        LocalDateTime startDateTime = getUpdateStartTime();
        LocalDateTime endDateTime = getUpdateEndTime();

        // A window whose end is not after its start runs past midnight
        if (startDateTime.compareTo(endDateTime) == 0
                || (startDateTime.isBefore(endDateTime)
                    ? (startDateTime.isBefore(now) && now.isBefore(endDateTime))
                    : (!endDateTime.isBefore(now) || !now.isBefore(startDateTime)))) {
            // Equal times mean always open; start before end means strictly between them;
            // otherwise the window wraps midnight and is open when now is at or before end or at
            // or after start, so with 22:00 to 02:00, 23:30 and 01:00 are inside and 12:00 is
            // outside.
            upgradeWindowStatus = "Inside Upgrade Window";
            return true;
        } else {
            // The status string records why the window is closed, showing hours and minutes only.
            DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("HH:mm");
            upgradeWindowStatus = "Now: " + now.toString(formatter) + " not between " + startDateTime.toString(formatter) + " and " + endDateTime.toString(formatter);
            return false;
        }
    }

    public static boolean isRegionCountLimited() {
        return  (maxRegionCount > 0);
    }

    /* Synchronised Playback */
    public static boolean isSyncFollower() {
        // Any non-empty group other than "lead", in any letter case, makes the display a follower.
        return (!Strings.isNullOrEmpty(syncGroup) && !syncGroup.equalsIgnoreCase("lead"));
    }

    public static boolean isSyncLead() {
        return !Strings.isNullOrEmpty(syncGroup) && syncGroup.equalsIgnoreCase("lead");
    }

    /* Use ExoPlayer */
    public static boolean usesExoPlayer() {
        // Returns true for "default" in any letter case or for exactly "exoplayer"; any other
        // value, including "ExoPlayer", gives false.
        boolean isDefault = videoEngine.equalsIgnoreCase("default");

        if (isDefault && AppStatus.isPhilipsDevice())
            return true;

        // The default engine or an explicit exoplayer selection
        return isDefault || videoEngine.equals("exoplayer");
    }

    /* Multiple decoders needed */
    public static boolean isMultipleVideoDecodersEnabled() {
        // "off" disables multiple decoders; "default" enables them only when the device check or
        // the manufacturer match below succeeds; any other value enables them on every device,
        // provided SurfaceView playback is on.
        boolean off = useMultipleVideoDecoders.equalsIgnoreCase("off");
        boolean defaultValue = useMultipleVideoDecoders.equalsIgnoreCase("default");

        boolean supportsMulti = (AppStatus.isPhilipsDevice()
          || Build.MANUFACTURER.equalsIgnoreCase("Sony"));

        return !off && ((!defaultValue || supportsMulti)) && useSurfaceVideoView;
    }

    /* Use SurfaceVideoView or TextureView */
    public static boolean isUseSurfaceVideoView() {
        return useSurfaceVideoView;
    }

    public static boolean isXmrEnabled() {
        return !Strings.isNullOrEmpty(xmrNetworkAddress) && !xmrNetworkAddress.equalsIgnoreCase("DISABLED");
    }
}
