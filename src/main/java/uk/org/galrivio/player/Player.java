/*
 * Runs the full-screen player activity. onCreate loads settings, restores saved faults and the
 * hardware key, and builds the DisplayManager and StatusReport. onStart schedules heartbeat and
 * XMDS work, sets orientation, registers a connectivity receiver, and then either starts the
 * display manager or opens the CMS connect wizard when no server address is set; onStop and
 * onDestroy undo this. First touches run a matching XFA action, broadcast an action-bar intent or
 * reveal the UI, and a self-reposting inactivity runnable on the shared handler hides it again.
 * Settings, licence, wizard and system-menu actions go through SettingsPasswordDialog when a
 * settings password exists.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.xfa.action.XfaAction;

import app.apk.DatabaseHelper;
import app.apk.ErrorMessages;
import app.apk.LogWriter;

import app.layout.AboutDialog;
import app.layout.Bounds;
import app.layout.DeviceReport;
import app.layout.DisplayManager;
import app.layout.EventPostTask;
import app.layout.FileManager;
import app.layout.InfoScreenDialog;
import app.layout.Layout;
import app.layout.StatusReport;
import app.layout.SystemUiListener;

import app.schedule.UpdateScheduleEvent;

import logging.Blacklist;
import logging.FaultsTypeToken;

import app.settings.AppStatus;
import app.settings.DeviceId;
import app.zalsanex.XmdsBase;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;

import com.google.common.base.Strings;
import com.signage.jaesggaklo.R;

import java.util.HashMap;
import java.util.Iterator;

import org.joda.time.DateTime;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.alarms.NetworkReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import de.greenrobot.event.EventBus;
import timber.log.Timber;

/**
 * Main Xibo Player Activity
 */
public class Player extends AppCompatActivity implements SettingsPasswordDialog.PasswordDialogListener
{
    public static final int NONE = 0;
    public DisplayManager displayManager;

    public StatusReport statusReport;
    public NetworkReceiver networkReceiver;
    public PowerManager.WakeLock wakeLock;
    /**
     * Set true when the inactivity runnable fires, and reset whenever setUiVisibility reveals the
     * UI.
     */
    public boolean inactivityTimedOut = false;
    /**
     * Counts low-level onTrimMemory calls between device reports; reset to 0 each time a report is
     * logged.
     */
    public int trimCount = 0;
    public InfoScreenDialog infoDialog;
    /**
     * Tracked together with infoDialog so toggleInfoScreen can tell whether to dismiss the current
     * dialog or show a new one.
     */
    public boolean infoDialogShown = false;
    /**
     * The inactivity runnable is posted, re-posted and removed only through this one handler, so
     * removeCallbacks cancels every pending copy.
     */
    public final Handler handler = new Handler();
    /**
     * Starts at 1000 ms; onStart replaces it before the first onResume post.
     */
    public int inactivityDelayMs = 1000;

    /**
     * Periodically hides the action bar and system UI and keeps the player marked as active
     */
    public final Runnable inactivityRunnable = new Runnable() {
        @Override
        public final void run() {
            inactivityTimedOut = true;
            setUiVisibility(false, false);
            // Each run stamps the current time, so Xibo.isRecentlyActive stays true while the
            // runnable keeps firing more often than every five minutes.
            Xibo.setActive(true);
            // The runnable re-posts itself, so once started it repeats every inactivityDelayMs
            // until onPause or a UI reveal removes it.
            handler.postDelayed(inactivityRunnable, inactivityDelayMs);
        }
    };

    @Override // android.support.v4.app.FragmentActivity, android.app.Activity, android.view.KeyEvent.Callback
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // A D-pad centre press reveals only the action bar, leaving the system UI flags untouched;
        // the key event still goes on to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            setUiVisibility(true, true);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override // android.app.Activity
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Only the first touch of a gesture is examined; moves and lifts pass straight to the
        // superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (displayManager != null && displayManager.running && AppSettings.isTouchEnabled) {
                boolean handled = false;
                // Actions are scanned only when there are webhook actions, overlays, or an active
                // current layout.
                if (displayManager.webhookActions.size() > 0 || displayManager.overlays.size() > 0 || (displayManager.layoutManager != null && displayManager.layoutManager.isCurrentLayoutActive())) {
                    for (XfaAction xfaAction : displayManager.getAllActions()) {
                        if (!xfaAction.triggerType.equals("touch")) {
                            continue;
                        }
                        float eventX = event.getX();
                        float eventY = event.getY();
                        Bounds bounds = xfaAction.bounds;
                        // A null bounds never matches, while zero width and height count as the
                        // whole screen. For example, 0x0 bounds accept a tap at (900, 40), but
                        // bounds 100 wide need the point inside them.
                        boolean inBounds =
                                bounds != null &&
                                ((bounds.width == 0 && bounds.height == 0) || bounds.contains(eventX, eventY));
                        if (!inBounds) {
                            continue;
                        }
                        // Widget-sourced actions also need the tap to land on that widget, checked
                        // first in the current layout and then in each overlay until one hits.
                        // Widget ids are compared as strings.
                        if (xfaAction.source.equalsIgnoreCase("widget")) {
                            int widgetId = xfaAction.sourceId;
                            float eventXT = event.getX();
                            float eventYT = event.getY();

                            boolean widgetHit =
                                    displayManager.layoutManager != null
                                            && displayManager.layoutManager.currentLayout.isWidgetAt(
                                                    "" + widgetId, eventXT, eventYT);

                            // Otherwise look for the widget in the overlays
                            Iterator iterator = displayManager.overlays.iterator();
                            while (!widgetHit && iterator.hasNext()) {
                                widgetHit = ((Layout) iterator.next()).isWidgetAt("" + widgetId, eventXT, eventYT);
                            }

                            if (!widgetHit) {
                                continue;
                            }
                        }
                        // Run the action after a short delay
                        new Handler().postDelayed(new EventPostTask(xfaAction), 20L);
                        handled = true;
                        break;
                    }
                }

                // A handled touch skips both the action-bar intent and the UI reveal below.
                if (handled) {
                    return super.dispatchTouchEvent(event);
                }
            }

            // Intercept ActionBar touches and send Intent
            if (AppSettings.actionBarMode == 2 && !Strings.isNullOrEmpty(AppSettings.actionBarIntent)) {
                try {
                    sendBroadcast(AppSettings.createActionBarIntent());
                    return super.dispatchTouchEvent(event);
                } catch (Exception e) {
                    TaskDispatcher.report(
                            new LogWriter(
                                    getApplicationContext(),
                                    1,
                                    "onSystemUiVisibilityChange",
                                    ErrorMessages.appendExceptionMessage(
                                            e,
                                            new StringBuilder("Unable to dispatch action bar intent. E = "))),
                            true);
                }
            }

            // Any other first touch reveals both the action bar and the system UI, which also
            // restarts the inactivity timer.
            setUiVisibility(true, false);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onPasswordEntered(SettingsPasswordDialog dialog, String password)
    {
        // A wrong password, or a pendingAction not listed here, does nothing. The dialog's
        // pendingAction picks which screen opens.
        if (password.equals(AppSettings.settingsPassword))
        {
            if (dialog.pendingAction == R.id.settings)
            {
                Intent settingsActivity = new Intent(this, SettingsActivity.class);
                startActivity(settingsActivity);
            }
            else if (dialog.pendingAction == R.id.licence_check)
            {
                Intent licenceCheckActivity = new Intent(getApplicationContext(), LicenceCheckActivity.class);
                startActivity(licenceCheckActivity);
            }
            else if (dialog.pendingAction == R.id.connectWizard)
            {
                Intent connectWizardActivity = new Intent(getApplicationContext(), CmsConnectActivity.class);
                startActivity(connectWizardActivity);
            }
            else if (dialog.pendingAction == R.id.system_menu)
            {
                // Before handing over to the system settings, the heartbeat is rescheduled with
                // 900000 instead of the 300000 used in onStart.
                HeartBeatReceiver.scheduleHeartBeat(getApplicationContext(), 900000);
                startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
            }
        }
    }

    /**
     * visible true reveals the UI and false hides it. isActionBarOnly leaves the system UI flags
     * alone. show() and hide() change nothing when the action bar is already in that state, so
     * repeated calls do nothing.
     */
    public final void setUiVisibility(boolean visible, boolean isActionBarOnly)
    {
        Timber.tag("XFA:Player").i("setUiVisibility: desired = %s, isActionBarOnly = %s", visible, isActionBarOnly);
        if (visible)
        {
            // Revealing the UI is activity: the inactivity period starts again from here.
            inactivityTimedOut = false;
            handler.removeCallbacks(inactivityRunnable);
            handler.postDelayed(inactivityRunnable, inactivityDelayMs);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Mode 1 follows the requested visibility directly. Modes 0 and 2 hide the bar once
            // the runnable has timed out; before that, they follow the request like any other
            // mode.
            if (AppSettings.actionBarMode == 1)
            {
                if (visible)
                {
                    actionBar.show();
                }
                else
                {
                    actionBar.hide();
                }
            }
            else if ((AppSettings.actionBarMode == 0 || AppSettings.actionBarMode == 2) && inactivityTimedOut)
            {
                actionBar.hide();
            }
            else if (visible)
            {
                actionBar.show();
            }
            else
            {
                actionBar.hide();
            }
        }
        // Unless isActionBarOnly is set, the decor view flags change too. 0 clears them, touch
        // devices get 2048 + 2 + 1 = 2051 to add the immersive flag, and non-touch devices get 3.
        if (!isActionBarOnly)
        {
            int visibility;
            if (visible)
            {
                visibility = 0;
            }
            else if (AppSettings.isTouchEnabled)
            {
                visibility = 2051 /* SYSTEM_UI_FLAG_IMMERSIVE | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LOW_PROFILE */;
            }
            else
            {
                visibility = 3 /* SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LOW_PROFILE */;
            }
            Timber.tag("XFA:Player").i("setUiVisibility: calling setSystemUiVisibility with %s", visibility);
            getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
    }

    /**
     * With no settings password the wizard opens directly. Otherwise the dialog carries actionId,
     * and onPasswordEntered opens the screen only if the password matches.
     */
    public final void openConnectWizardOrPassword(int actionId)
    {
        if (AppSettings.settingsPassword.isEmpty())
        {
            Intent connectWizardActivity = new Intent(getApplicationContext(), CmsConnectActivity.class);
            startActivity(connectWizardActivity);
        }
        else
        {
            SettingsPasswordDialog settingsPasswordDialog = new SettingsPasswordDialog();
            settingsPasswordDialog.pendingAction = actionId;
            settingsPasswordDialog.show(getFragmentManager(), "SettingsPasswordDialog");
        }
    }

    @Override
    public final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Important: Only create APIs that depend on the ActionBar _after_ requestWindowFeature is called
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Set the action bar icon and display options
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.icon);
            int displayOptions = actionBar.getDisplayOptions();
            // Because & binds tighter than |, this is (options & ~SHOW_HOME) | SHOW_HOME, which
            // keeps the current options with DISPLAY_SHOW_HOME turned on.
            actionBar.setDisplayOptions(displayOptions & ~ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_HOME);
        }


        setContentView(R.layout.main);
        // The partial wake lock is only created here. onResume acquires it and onPause releases
        // it.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Player:run");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        findViewById(R.id.main_layout).setOnSystemUiVisibilityChangeListener(new SystemUiListener(this));

        // Apply the default preference values
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Check what kind of device we're on
        AppStatus.isTelevision = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);

        // Load initial settings (we know shared preferences or p. defaults have been set by now
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(this),getApplicationContext(), false);

        // Load any faults from disk
        Context applicationContext = getApplicationContext();
        // Faults load once per process: the static Blacklist instance outlives activity
        // recreation, so a later onCreate skips this block.
        if (Blacklist.instance == null)
        {
            Blacklist.instance = new Blacklist();
            try
            {
                // Faults are stored as JSON in the FAULTS preferences, and a missing entry reads
                // as an empty array. A parse failure is only logged, and this block then assigns
                // no entries.
                String faultsJson = applicationContext.getSharedPreferences("FAULTS", Context.MODE_PRIVATE).getString("faults", "[]");
                Blacklist faultManager = Blacklist.instance;
                faultManager.entries = (HashMap) faultManager.gson.fromJson(faultsJson, new FaultsTypeToken().getType());
            }
            catch (Exception exception)
            {
                Timber.tag("FaultManager").e("Unable to initialise faults. e: %s", exception.getMessage());
            }
        }

        // Do we have a hardware key
        if (Strings.isNullOrEmpty(AppSettings.hardwareKey))
        {
            // Store the hardware key
            AppSettings.hardwareKey = DeviceId.getHardwareKey(getApplicationContext());
            // A newly generated hardware key is committed synchronously under hardwareKey in the
            // default preferences.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("hardwareKey", AppSettings.hardwareKey);
            editor.commit();
        }

        // call schedule licence check to make sure we set the correct settings
        LicenceServiceReceiver.scheduleLicenceCheck(getApplicationContext(), 60);

        // Create an instance of display manager
        displayManager = new DisplayManager(this);
        // StatusReport shares the same DisplayManager that onStart starts and onStop stops.
        statusReport = new StatusReport(getApplicationContext(), displayManager);

        // Clock sync failures are swallowed, so a failed sync cannot stop the activity from being
        // created.
        if (AppSettings.checkDateTimeOnStart) {
            try {
                XmdsBase.syncClock(getApplicationContext());
            } catch (Exception exception) {
                // Do nothing here as we expect it to fail sometimes
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public final void onDestroy()
    {
        Timber.tag("XFA:Player").i("onDestroy");

        // Remove network receiver
        if (networkReceiver != null)
        {
            // The receiver was registered on the application context in onStart, so it is
            // unregistered there. Clearing the field lets a later onStart register a new one.
            getApplicationContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        // Close database connections as a safety measure.
        try
        {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
            // Synchronizing on the shared helper orders this close against other code that locks
            // the same instance. The field is nulled even if the database was already closed.
            synchronized (databaseHelper)
            {
                SQLiteDatabase database = databaseHelper.database;
                if (database != null && database.isOpen())
                {
                    databaseHelper.database.close();
                }
                databaseHelper.database = null;
            }
        }
        catch (Exception exception)
        {
            // Nothing to be done here
        }

        // Call the super destroy method as this destroys everything else
        super.onDestroy();
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        Timber.tag("XFA:Player").i("onKeyUp: %s", keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_C:
            {
                openConnectWizardOrPassword(R.id.connectWizard);
                return true;
            }
            case KeyEvent.KEYCODE_I:
            {
                toggleInfoScreen();
                return true;
            }
            case KeyEvent.KEYCODE_S:
            {
                openSettingsOrPassword(R.id.settings);
                return true;
            }
            default:
            {
                return super.onKeyUp(keyCode, event);
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Decide what to do based on the item selected
        int menuItemID = menuItem.getItemId();
        if (menuItemID == R.id.settings)
        {
            openSettingsOrPassword(menuItemID);
        }
        else if (menuItemID == R.id.connectWizard)
        {
            openConnectWizardOrPassword(menuItemID);
        }
        else if (menuItemID == R.id.status)
        {
            toggleInfoScreen();
        }
        else if (menuItemID == R.id.about)
        {
            AboutDialog aboutDialog = new AboutDialog();
            aboutDialog.show(getFragmentManager(), "AboutScreenDialog");
        }
        else if (menuItemID == R.id.licence_check)
        {
            // The licence check and system menu repeat the password-or-open pattern inline. They
            // pass the menu item id as pendingAction so onPasswordEntered can branch on it.
            if (AppSettings.settingsPassword.isEmpty())
            {
                Intent licenceCheckActivity = new Intent(getApplicationContext(), LicenceCheckActivity.class);
                startActivity(licenceCheckActivity);
            }
            else
            {
                SettingsPasswordDialog settingsPasswordDialog = new SettingsPasswordDialog();
                settingsPasswordDialog.pendingAction = menuItemID;
                settingsPasswordDialog.show(getFragmentManager(), "SettingsPasswordDialog");
            }
        }
        else if (menuItemID == R.id.hide_nav)
        {
            setUiVisibility(false, false);
        }
        else if (menuItemID == R.id.system_menu)
        {
            if (AppSettings.settingsPassword.isEmpty())
            {
                HeartBeatReceiver.scheduleHeartBeat(getApplicationContext(), 900000);
                startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
            }
            else
            {
                SettingsPasswordDialog settingsPasswordDialog = new SettingsPasswordDialog();
                settingsPasswordDialog.pendingAction = menuItemID;
                settingsPasswordDialog.show(getFragmentManager(), "SettingsPasswordDialog");
            }
        }
        else
        {
            // Unknown items go to the superclass, and every handled item returns true.
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public final void onPause()
    {
        Timber.tag("XFA:Player").i("onPause");
        // Release the wake lock we may have
        if (wakeLock.isHeld())
        {
            wakeLock.release();
        }

        // Clearing the activity time makes isRecentlyActive false at once. Removing the runnable
        // stops it re-posting itself while paused.
        Xibo.setActive(false);
        handler.removeCallbacks(inactivityRunnable);
        super.onPause();
    }

    @Override
    public final void onResume()
    {
        Timber.tag("XFA:Player").i("onResume");
        // Wake lock
        wakeLock.acquire();
        Xibo.setActive(true);
        // This restarts the inactivity cycle that onPause cancelled. onStart runs before onResume,
        // so the delay computed there already applies.
        handler.postDelayed(inactivityRunnable, inactivityDelayMs);
        super.onResume();
    }

    @Override
    public final void onStart()
    {
        Timber.tag("XFA:Player").i("onStart");

        // The duration is in seconds with a floor of 5. For example, a setting of 3 gives 5000 ms
        // and 20 gives 20000 ms.
        inactivityDelayMs = Math.max(AppSettings.actionBarDisplayDuration, 5) * 1000;

        // Start heartbeat
        HeartBeatReceiver.scheduleHeartBeat(getApplicationContext(), 300000);

        // Schedule sending any files and submitting any logs.
        XmdsServiceReceiver.scheduleXmdsService(getApplicationContext());

        /*
         * Layout orientation
         */
        switch (AppSettings.orientation) {
            case -1: // Auto rotate - don't change anything
                break;
            case 1: // Portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 8:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case 9:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            default: // Landscape
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }

        // Start listening to network connectivity changes
        if (networkReceiver == null)
        {
            networkReceiver = new NetworkReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getApplicationContext().registerReceiver(networkReceiver, filter);
        }

        /*
         * What activity should we show at this point?
         * Splash screen or the CMS Connection Wizard
         */
        if (Strings.isNullOrEmpty(AppSettings.serverAddress))
        {
            // Check we have been configured
            startActivity(new Intent(this, CmsConnectActivity.class));
        }
        else
        {
            Timber.tag("XFA:Player").d("onStart: Application started at %s", new DateTime());

            try
            {
                // Check whether the storage is writable
                FileManager.isStorageWritable();

                displayManager.start();


            }
            catch (Exception exception)
            {
                Timber.tag("XFA:Player").e("onStart: Unable to start display manager, e: %s", exception.getMessage());
            }
        }

        super.onStart();
    }

    @Override
    public final void onStop()
    {
        Timber.tag("XFA:Player").i("onStop");
        try
        {
            // Close the DisplayManager
            displayManager.stop();
        }
        catch (Exception exception)
        {
            TaskDispatcher.report(new LogWriter(getApplicationContext(), "XFA:Player", "Error stopping Display Manager"), true);
        }
        super.onStop();
    }

    @Override
    public final void onTrimMemory(int level) {
        // Levels from RUNNING_CRITICAL (15) up to but not including COMPLETE (80) record fault
        // 1001; for example, BACKGROUND (40) lands there. Only COMPLETE records fault 1002 and
        // posts UpdateScheduleEvent(0). Lower levels are just counted and logged.
        if (level >= TRIM_MEMORY_COMPLETE) {
            Timber.tag("XFA:Player").e("onTrimMemory: level %s", level);
            Blacklist.add("onLowMemory", 1002, 60, "Memory critical - reverting to splash screen");
            EventBus.getDefault().post(new UpdateScheduleEvent(0));
        } else if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
            Timber.tag("XFA:Player").e("onTrimMemory: level %s", level);
            Blacklist.add("onTrimMemory", 1001, 300, "Memory running critically low - android will terminate background processes");
        } else {
            trimCount++;
            // For example, the eleventh low-level call raises trimCount to 11, logs a full device
            // report instead of the level line, and resets the count to 0.
            if (trimCount > 10) {
                DeviceReport fullReport = DeviceReport.getFullReport(getApplicationContext());
                Timber.tag("XFA:Player").d("onTrimMemory: level %s, total: %s, used: %s, device available: %s, device free: %s", level, fullReport.maxMemory, fullReport.totalMemory, fullReport.availMemory, fullReport.availMemoryCopy);
                trimCount = 0;
                return;
            }
            Timber.tag("XFA:Player").i("onTrimMemory: level %s", level);
        }
    }

    public final void openSettingsOrPassword(int actionId)
    {
        if (AppSettings.settingsPassword.isEmpty())
        {
            Intent settingsActivity = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(settingsActivity);
        }
        else
        {
            SettingsPasswordDialog settingsPasswordDialog = new SettingsPasswordDialog();
            settingsPasswordDialog.pendingAction = actionId;
            settingsPasswordDialog.show(getFragmentManager(), "SettingsPasswordDialog");
        }
    }

    public final void toggleInfoScreen()
    {
        // The dialog is dismissed only if it is marked shown and was not already dismissed
        // elsewhere. Otherwise a fresh dialog replaces it, so one closed by other means is never
        // dismissed twice.
        if (infoDialogShown && infoDialog != null && !infoDialog.dismissed)
        {
            infoDialog.dismiss();
            infoDialog = null;
            infoDialogShown = false;
        }
        else
        {
            infoDialog = new InfoScreenDialog();
            // The new dialog reads the StatusReport built in onCreate.
            infoDialog.statusReport = statusReport;
            infoDialog.show(getFragmentManager(), "InfoScreenDialog");
            infoDialogShown = true;
        }
    }

    /**
     * Cancelling the password dialog takes no action.
     */
    @Override
    public final void onPasswordCancelled()
    {
    }
}
