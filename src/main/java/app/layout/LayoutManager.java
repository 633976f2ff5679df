/*
 * Drives playback of a schedule by keeping one layout on screen in currentLayout and one prepared
 * ahead in nextLayout. setNextLayout walks the schedules list from sequenceIndex until a layout
 * can run, falling back to the display manager's default layout; startNextLayout stops the current
 * one, promotes the prepared one, starts it and posts a task to prepare the following one. Shared
 * fields are guarded by lock, while the flags settingNextLayout, retryQueued and syncTriggered
 * make overlapping requests wait and retry through Handler posts. In sync mode a lead announces
 * synced layouts over EventBus, and a follower loads its next layout from syncSchedules via
 * setNextLayoutToMatchSyncEvent.
 */
package app.layout;

import android.os.Handler;
import android.os.SystemClock;

import app.apk.ErrorMessages;
import app.lifecycle.DeferredUiTask;
import app.schedule.Deadline;
import app.schedule.LayoutChangedEvent;
import app.schedule.StartScheduleMessage;
import app.schedule.UpdateScheduleEvent;
import app.schedule.SyncLeadEvent;
import app.settings.AppStatus;
import app.settings.AppSettings;

import de.greenrobot.event.EventBus;

import exceptions.EmptyScheduleException;
import exceptions.LayoutNotReadyException;
import exceptions.LayoutStartException;
import exceptions.NoAdException;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Iterator;

import lombok.SneakyThrows;

import uk.org.galrivio.player.Player;

/**
 * LayoutManager Class
 * Controls the display of a Schedule.
 * Converts the Schedule into Layouts,
 * Pre-loads and buffers Layouts
 * and takes care of swapping in and out of Layouts
 */
public final class LayoutManager {
    // Track layout change threads
    public final Object lock = new Object();

    /**
     * Shared with every Layout built here; it also supplies the application context for
     * FileManager.
     */
    public final Player player;
    /**
     * Source of display bounds, the overlays list and the default layout used as a fallback.
     */
    public final DisplayManager layoutFactory;
    /**
     * Holds the instance ids of the prior, current and next layouts, which are updated whenever
     * the layouts change.
     */
    public final SceneLayout layoutHolder;
    /**
     * startNextLayout does nothing while this is false; stop clears it.
     */
    public boolean running = false;
    /**
     * True while a next layout is being built; startNextLayout queues a retry instead of swapping,
     * and changeLayout waits.
     */
    public boolean settingNextLayout = false;
    /**
     * Set when startNextLayout has posted retryRunnable, so that a second retry is not queued on
     * top of it.
     */
    public boolean retryQueued = false;
    /**
     * Set by triggerStartNextLayout and cleared at the end of a swap in startNextLayout; while it
     * is true, changeLayout keeps deferring itself.
     */
    public boolean syncTriggered = false;

    // The current layout and the next layout (which we have prepared)
    public Layout currentLayout;
    /**
     * Whenever a prepared layout is stored here, layoutHolder.nextId is set to its instanceId.
     */
    public Layout nextLayout;

    // List of Schedules
    public ArrayList<ScheduledScene> schedules = new ArrayList<>();
    /**
     * Index of the entry that was last used; -1 means the next call to setNextLayout starts at
     * entry 0, because that method increments before reading.
     */
    public int sequenceIndex = -1;

    /**
     * Entries that can be loaded on demand by scheduleId when a sync event arrives, separate from
     * the normal rotation.
     */
    public ArrayList<ScheduledScene> syncSchedules = new ArrayList<>();

    // Tasks for Handlers
    public final RetryLayoutTask retryRunnable = new RetryLayoutTask(this);
    /**
     * Unlike retryRunnable, this field is not final, so it can be reassigned.
     */
    public StartLayoutTask prepareNextTask = new StartLayoutTask(this);

    public final void executeShellCommand(int widgetId) {
        // The command is only forwarded to a layout that is currently active; otherwise the call
        // is a no-op.
        synchronized (this.lock) {
            if (this.currentLayout != null && this.currentLayout.isActive()) {
                this.currentLayout.executeShellCommand(widgetId);
            }
        }
    }


    /**
     * SneakyThrows lets the checked Exception escape undeclared, so callers must catch Exception.
     * The first entry whose scheduleId equals scheduleId wins.
     */
    @SneakyThrows
    public final ScheduledScene findSyncSchedule(int scheduleId) {
        Timber.tag("XFA:LayoutManager").i("findSyncScheduleForEvent: %s", scheduleId);
         for (ScheduledScene scheduledScene : this.syncSchedules) {
            if (scheduledScene.scheduleId == scheduleId) {
                return scheduledScene;
            }
        }
        Timber.tag("XFA:LayoutManager").d("findSyncScheduleForEvent: scheduleId %s not in sync events", scheduleId);
        // Reaching here means no entry matched; the callers shown here log the failure and go on.
        throw new Exception("Not found");
    }

    public final ArrayList<ScheduledScene> getSchedules(){
        // Returns the live list rather than a copy, so a caller sees later clears made by
        // replaceSchedule or stop.
        return this.schedules;
    }

    public final boolean hasDrawerWidget(int widgetId) {
        synchronized (this.lock) {
            if (this.currentLayout != null) {
                if (this.currentLayout.isActive()) {
                    // True only when the current layout is active and its drawer exists and holds
                    // media with this widgetId.
                    if (this.currentLayout.drawer != null && this.currentLayout.drawer.findMedia(widgetId) != null) {
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
    }


    public final boolean isCurrentLayoutActive() {
        return this.currentLayout != null && this.currentLayout.isActive();
    }

    public final void changeLayout(int layoutId) {
        Timber.tag("XFA:LayoutManager").i("layoutChangeTo: %s", layoutId);
        try {
            synchronized (this.lock) {
                // While a sync swap, a build of the next layout or a retry is in progress, the
                // request re-posts itself every second on this thread's looper until those flags
                // clear.
                if (this.syncTriggered || this.settingNextLayout || this.retryQueued) {
                    Timber.tag("XFA:LayoutManager").d("layoutChangeTo: %s, already setting the next layout, so we have to wait", layoutId);
                    new Handler().postDelayed(() -> changeLayout(layoutId), 1000);
                } else {
                    boolean nextDestroyed = false;
                    if (this.nextLayout != null) {
                        // The destroyed flag is read under the layout's own lock, so the check
                        // does not race with a concurrent destroy.
                        synchronized (this.nextLayout.lock) {
                            nextDestroyed = this.nextLayout.destroyed;
                        }
                    }
                    // If the requested layout is already prepared and still alive, it is started
                    // directly without rebuilding it.
                    if (this.nextLayout != null && !nextDestroyed && this.nextLayout.layoutId == layoutId) {
                        Timber.tag("XFA:LayoutManager").d("layoutChangeTo: %s, already the next layout", layoutId);
                        startNextLayout();
                    } else {
                        Timber.tag("XFA:LayoutManager").d("layoutChangeTo: %s, load in the layout and start it, removing the next one.", layoutId);
                        // Marks the build as in progress so that startNextLayout and setNextLayout
                        // will not interfere while the layout loads from its file.
                        this.settingNextLayout = true;

                        ScheduledScene scheduledScene = ScheduledScene.createLayout(layoutId);
                        Layout layout = new Layout(this.player, this.layoutFactory.loadDisplayBounds(false), scheduledScene, this.layoutHolder);
                        layout.constructFromFile();
                        // Only a runnable layout replaces the prepared one; if it cannot run, the
                        // existing nextLayout is left as it was.
                        if (layout.canRun()) {
                            if (this.nextLayout != null) {
                                boolean destroyed;
                                synchronized (this.nextLayout.lock) {
                                    destroyed = this.nextLayout.destroyed;
                                }
                                if (!destroyed) {
                                    this.nextLayout.destroy();
                                }
                            }
                            this.nextLayout = layout;
                            // Keeps the holder's next id in step with the nextLayout field, as
                            // that field's comment requires.
                            this.layoutHolder.nextId = this.nextLayout.instanceId;
                            // Cleared before startNextLayout, because that method would otherwise
                            // only queue a retry.
                            this.settingNextLayout = false;
                            startNextLayout();
                        } else {
                            this.settingNextLayout = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while loading still releases the flag, so later changes are not blocked
            // forever.
            this.settingNextLayout = false;
            Timber.tag("XFA:LayoutManager").e("layoutChangeTo: exception = %s", e.getMessage());
        }
    }

    public final void cancelLayout(int layoutId) {
        synchronized (this.lock) {
            if (this.nextLayout != null && this.nextLayout.layoutId == layoutId) {
                // A prepared layout with this id is discarded, and listeners are told that the
                // next layout changed.
                this.nextLayout.destroy();
                this.nextLayout = null;
                EventBus.getDefault().post(new LayoutChangedEvent());
            }
            if (this.currentLayout != null && this.currentLayout.layoutId == layoutId) {
                // If the cancelled layout is on screen, the normal move-on path is used, which
                // also handles sync signalling.
                triggerStartNextLayout();
            }
        }
    }

    public final void showPreviousLayout() {
        try {
            synchronized (this.lock) {

                // Steps back two because setNextLayout adds one: from index 3 this gives 1, then
                // setNextLayout loads entry 2.
                this.sequenceIndex -= 2;
                // Before the first entry, the last one is picked.
                if (this.sequenceIndex < -1) {
                    // With 5 entries and index 0, the result is -2 + 5 = 3, and setNextLayout then
                    // loads entry 4, the last one.
                    this.sequenceIndex += this.schedules.size();
                }
                // The prepared next layout is replaced so that the previous entry, not the queued
                // one, is started.
                setNextLayout();
                startNextLayout();
            }
        } catch (Exception e) {
            Timber.tag("XFA:LayoutManager").e("layoutPrevious: exception = %s", e.getMessage());
        }
    }

    public final void bringLayoutToFront() {
        try {
            synchronized (this.lock) {
                if (this.currentLayout != null && this.currentLayout.isActive()) {
                    this.currentLayout.bringRegionsToFront();
                }
            }
        } catch (Exception e) {
            Timber.tag("XFA:LayoutManager").d(ErrorMessages.appendExceptionMessage(e, new StringBuilder("bringToFront: ")));
        }
    }

    /**
     * Overlays are raised only when the current layout's info has no shareOfVoice. currentLayout must be
     * non-null here.
     */
    public final void bringOverlaysToFront() {
        // currentLayout is dereferenced without a null check here.
        if (!this.currentLayout.layoutInfo.hasShareOfVoice()) {
            Timber.tag("XFA:LayoutManager").d("bringOverlaysBackOnTop: Bringing overlays forward.");
            try {
                // The first overlay that throws ends the loop, so the remaining overlays are not
                // raised.
                for (Layout layout : this.layoutFactory.overlays) {
                    layout.bringRegionsToFront();
                }
            } catch (Exception e) {
                Timber.tag("XFA:LayoutManager").e("bringOverlaysBackOnTop: Cannot bring overlays on top: %s", e.getMessage());
            }
        }
    }


    public final void showWidget(int regionId, int widgetId) {
        synchronized (this.lock) {
            if (this.currentLayout != null && this.currentLayout.isActive()) {
                // The two showWidget overloads and previousInRegion only act on a current layout
                // that exists and is active.
                this.currentLayout.showWidget(regionId, widgetId);
            }
        }
    }

    public final void showWidget(int widgetId) {
        synchronized (this.lock) {
            if (this.currentLayout != null && this.currentLayout.isActive()) {
                this.currentLayout.showWidget(widgetId);
            }
        }
    }

    public final void previousInRegion(int regionId) {
         synchronized (this.lock) {
            if (this.currentLayout != null && this.currentLayout.isActive()) {
                this.currentLayout.goToPreviousRegion(regionId);
            }
        }
    }


    /**
     * Returns whether the current layout should stay on screen under the new schedule; the next
     * layout is dropped if it no longer matches the entry the sequence would pick.
     */
    public final boolean replaceSchedule(ArrayList<ScheduledScene> newSchedules) {
        boolean stillScheduled;
        Timber.tag("XFA:LayoutManager").d("replaceSchedule: Replacing Schedule");

        synchronized (this.lock) {
            // clear() empties the old list object itself, so any caller still holding it from
            // getSchedules sees it empty; the clone is shallow and keeps the caller's list
            // separate from this one.
            this.schedules.clear();
            this.schedules = (ArrayList) newSchedules.clone();
            if (this.currentLayout == null) {
                Timber.tag("XFA:LayoutManager").d("replaceSchedule: No current Layout, resetting sequence");
                this.sequenceIndex = -1;
                stillScheduled = false;
            } else if (this.currentLayout.layoutId == 0) {
                Timber.tag("XFA:LayoutManager").d("replaceSchedule: Splash Screen active, resetting sequence only");
                this.sequenceIndex = -1;
                stillScheduled = true;
            } else if (this.currentLayout.layoutInfo.isOverride || this.currentLayout.layoutInfo.scheduleId > 0) {
                Timber.tag("XFA:LayoutManager").d("replaceSchedule: Current Layout %s", this.currentLayout.describe());
                // An override, or a layout with a positive scheduleId, only stays when an equal
                // entry is still in the new list.
                stillScheduled = this.schedules.contains(this.currentLayout.layoutInfo);
                // A sync follower keeps a synced layout even when the lead's schedule omits it,
                // because the lead drives those switches.
                if (!stillScheduled && AppSettings.isSyncFollower() && this.currentLayout.layoutInfo.isSyncEvent) {
                    stillScheduled = true;
                }
                // The sequence is also reset when it points past the end of the new list, for
                // example index 7 when only 5 entries remain.
                if (!stillScheduled || this.schedules.size() < this.sequenceIndex) {
                    Timber.tag("XFA:LayoutManager").w("replaceSchedule: Current layout no-longer scheduled, or sequence needs resetting: %s", this.currentLayout.describe());
                    this.sequenceIndex = -1;
                }
            } else {
                Timber.tag("XFA:LayoutManager").d("replaceSchedule: We're showing a schedule with ID 0 or below, which is not an override, so we should keep that up");
                stillScheduled = true;
            }
            // A synced next layout on a follower was chosen by a sync event, not by the sequence,
            // so it is kept.
            if (this.nextLayout != null && (!AppSettings.isSyncFollower() || !this.nextLayout.layoutInfo.isSyncEvent)) {
                Timber.tag("XFA:LayoutManager").d("replaceSchedule: Next Layout %s", this.nextLayout.describe());
                // With index 2 in a list of 3, nextIndex becomes 3 and wraps to 0, so entry 0 must
                // equal the prepared layout's info for it to be kept.
                int nextIndex = this.sequenceIndex + 1;
                if (nextIndex >= this.schedules.size()) {
                    nextIndex = 0;
                }
                // An empty schedule leaves the prepared layout untouched; otherwise a mismatch
                // destroys it and tells listeners.
                if (this.schedules.size() > 0 && !this.schedules.get(nextIndex).equals(this.nextLayout.layoutInfo)) {
                    Timber.tag("XFA:LayoutManager").d("replaceSchedule: Destroying next layout in sequence %s which does not match", nextIndex);
                    this.nextLayout.destroy();
                    this.nextLayout = null;
                    EventBus.getDefault().post(new LayoutChangedEvent());
                }
            }
            Timber.tag("XFA:LayoutManager").d("replaceSchedule: Current Still Scheduled: [%s]", stillScheduled);
        }
        return stillScheduled;
    }


    public final void replaceSyncSchedule(ArrayList<ScheduledScene> newSyncSchedules) {
        Timber.tag("XFA:LayoutManager").i("replaceSyncSchedule: Replacing Schedule");
        synchronized (this.lock) {
            this.syncSchedules.clear();
            this.syncSchedules = (ArrayList) newSyncSchedules.clone();
        }
    }


    /**
     * Only prepares the layout; it is started later by startNextLayout. If the scheduleId is
     * unknown, findSyncSchedule throws, and the catch logs the failure and clears the flag.
     */
    public final void setNextLayoutToMatchSyncEvent(int scheduleId) {
        Timber.tag("XFA:LayoutManager").i("setNextLayoutToMatchSyncEvent: scheduleId = %s", scheduleId);
        try {
            ScheduledScene syncSchedule = findSyncSchedule(scheduleId);
            Timber.tag("XFA:LayoutManager").i("setNextLayoutToMatchSyncEvent: found layout %s", syncSchedule.getKey());
            // Set before taking the lock so that startNextLayout and setNextLayout see the build
            // as in progress as early as possible.
            this.settingNextLayout = true;
            synchronized (this.lock) {
                Layout layout = new Layout(this.player, this.layoutFactory.loadDisplayBounds(false), syncSchedule, this.layoutHolder);
                layout.constructFromFile();
                // A synced layout that cannot run leaves the current nextLayout in place.
                if (layout.canRun()) {
                    if (this.nextLayout != null) {
                        boolean destroyed;
                        synchronized (this.nextLayout.lock) {
                            destroyed = this.nextLayout.destroyed;
                        }
                        if (!destroyed) {
                            this.nextLayout.destroy();
                        }
                    }
                    this.nextLayout = layout;
                    this.layoutHolder.nextId = this.nextLayout.instanceId;
                }
                this.settingNextLayout = false;
            }
        } catch (Exception e) {
            this.settingNextLayout = false;
            Timber.tag("XFA:LayoutManager").e("setNextLayoutToMatchSyncEvent: scheduleId: %s, exception = %s", scheduleId, e.getMessage());
        }
    }


    /**
     * Returns at once when another build is running; otherwise it always leaves some layout in
     * nextLayout when possible, the default layout being the last resort.
     */
    public final void setNextLayout() {
        if (this.settingNextLayout) {
            Timber.tag("XFA:LayoutManager").i("setNextLayout: already setting next layout");
            return;
        }
        Timber.tag("XFA:LayoutManager").i("setNextLayout: next layout is %s set", (this.nextLayout == null) ? "not" : "already");
        this.settingNextLayout = true;

        synchronized (this.lock) {
            try {
                if (this.nextLayout != null) {
                    Timber.tag("XFA:LayoutManager").i("setNextLayout: Next Layout already set, destroying it.");
                    // The old prepared layout is destroyed but the field is not cleared here; it
                    // is overwritten below once a replacement is found.
                    this.nextLayout.destroy();
                }
            } catch (Exception e) {
                Timber.tag("XFA:LayoutManager").e("setNextLayout: Existing next Layout can't be cleared, e: %s", e.getMessage());
            }

            try {
                // When the current layout has scheduleId 0, the sequence restarts at index 0.
                if (!(this.currentLayout == null || this.currentLayout.layoutInfo.scheduleId != 0)) {
                    this.sequenceIndex = -1;
                }

                // Advances from the last used entry; an index of -1 becomes 0.
                this.sequenceIndex ++;
                if (this.schedules.size() == 0) {
                    throw new EmptyScheduleException();
                }

                int tries = 0;

                while (true) {
                    // At most one attempt per entry; the list size is read again on each pass
                    // because failing entries are removed. With 3 entries that all fail canRun,
                    // tries reaches 3 and the loop throws, so the default layout is used.
                    if (tries < this.schedules.size()) {
                        tries ++;
                        // Wraps the index, so the search can begin mid-list and continue from the
                        // start.
                        if (this.sequenceIndex >= this.schedules.size()) {
                            this.sequenceIndex = 0;
                        }

                        int currentId;

                        ScheduledScene child = this.schedules.get(sequenceIndex);

                        Timber.tag("XFA:LayoutManager").i("setNextLayout: trying current sequence %s", sequenceIndex);
                        // A cyclePlayback entry rotates through its children per groupKey. The child index
                        // advances once the stored attempts reach playCount; otherwise only the
                        // attempt count grows. With 3 children and index 2, advancing wraps to 0.
                        if( child.cyclePlayback ){
                            FileManager fm = FileManager.getInstance(player.getApplicationContext());
                            currentId = fm.childIndexes.containsKey(child.groupKey) ? fm.childIndexes.get(child.groupKey).intValue() : 0;
                            int attempt = fm.attempts.containsKey( child.groupKey ) ? fm.attempts.get( child.groupKey ).intValue() : 0;

                            if( attempt >= child.playCount){
                                ++currentId;
                                if( currentId >= child.children.size() ){
                                    currentId = 0;
                                }
                                fm.setChildIndex( currentId, child.groupKey );
                            }else{
                                fm.incrementAttempts( child.groupKey );
                            }

                            // With index 0 the cycle entry itself is loaded, not children.get(0).
                            if( currentId > 0 ){
                                child = child.children.get( currentId);
                            }
                        }

                        try {
                            Layout n_layout = new Layout(this.player, this.layoutFactory.loadDisplayBounds(false), child, this.layoutHolder);
                            n_layout.constructFromFile();
                            // currentId is reused here only to log the loaded layout's id.
                            currentId = n_layout.layoutId;
                            if (n_layout.canRun()) {
                                this.nextLayout = n_layout;
                                this.layoutHolder.nextId = this.nextLayout.instanceId;
                                // valid records whether this entry produced a runnable layout on
                                // its last attempt.
                                child.valid = true;
                                Timber.tag("XFA:LayoutManager").i("setNextLayout: layout set: %s", currentId);
                                break;
                            }
                            Timber.tag("XFA:LayoutManager").d("setNextLayout: canRun is false for %s", currentId);
                            child.valid = false;
                            // Adspace layouts give their widgets back before the layout is
                            // destroyed.
                            if (n_layout.layoutInfo.isAdspace) {
                                n_layout.releaseWidgets();
                            }
                            n_layout.destroy();
                            // Failures while posting UpdateScheduleEvent are ignored so that the search
                            // continues.
                            if (child.isDefault) {
                                try {
                                    EventBus.getDefault().post(new UpdateScheduleEvent());
                                } catch (Exception e5) {
                                }
                            }
                        } catch (NoAdException e3) {
                            // A missing ad skips this entry but keeps it in the schedule for later
                            // passes.
                            Timber.tag("XFA:LayoutManager").i("setNextLayout: no adspace ad available, skipping");
                        } catch (Exception e4) {
                            Timber.tag("XFA:LayoutManager").d("setNextLayout: can't create Layout. tries: %s, currentSequence: %s, e: %s ", tries, this.sequenceIndex, e4.getMessage());
                            // Any other build failure removes the entry from the live schedule,
                            // which shortens the list for the tries check.
                            this.schedules.remove( child );
                        }
                        // Moves to the following entry; the wrap check at the top of the loop
                        // keeps the index in range.
                        this.sequenceIndex ++;
                    } else {
                        throw new Exception("Schedule Invalid: size is " + this.schedules.size());
                    }
                }
            } catch (Exception e6) {
                if ((e6 instanceof EmptyScheduleException)) {
                    Timber.tag("XFA:LayoutManager").d("setNextLayout: Empty schedule.");
                } else {
                    Timber.tag("XFA:LayoutManager").e("setNextLayout: Cannot set the next Layout from the Schedule. e: %s", e6.getMessage());
                }

                try {
                    // Both an empty schedule and an exhausted search fall back to the display
                    // manager's default layout.
                    this.nextLayout = this.layoutFactory.createDefaultLayout();
                    this.layoutHolder.nextId = this.nextLayout.instanceId;
                } catch (Exception e7) {
                    Timber.tag("XFA:LayoutManager").e("setNextLayout: Unable to prepare next layout and unable to show splash screen. e: %s", e7.getMessage());
                }
            }
        }

        // Cleared outside the lock and on every path, including failures, so later builds can run.
        this.settingNextLayout = false;
    }


    /**
     * Synchronized on the manager as well as on lock, so two swaps can never overlap.
     */
    public final synchronized void startNextLayout() {
        if (!this.running) {
            Timber.tag("XFA:LayoutManager").i("startNextLayout: Not running.");
            return;
        }
        Timber.tag("XFA:LayoutManager").d("startNextLayout: setting next layout %s, next layout is %s", this.settingNextLayout, (this.nextLayout == null) ? "not set" : "already set");
        if (this.retryQueued) {
            Timber.tag("XFA:LayoutManager").d("startNextLayout: Retry is queued, don't queue again.");
        } else if (this.settingNextLayout) {
            Timber.tag("XFA:LayoutManager").d("startNextLayout: setting next layout, queue retry");
            this.retryQueued = true;
            // The retry runs after 500 ms on this thread's looper and tries the swap again once
            // the build has finished.
            new Handler().postDelayed(this.retryRunnable, 500);
        } else {
            if (this.nextLayout == null) {
                Timber.tag("XFA:LayoutManager").d("startNextLayout: not setting next layout, will do that and queue retry.");
                this.retryQueued = true;
                new Handler().postDelayed(this.retryRunnable, 500);
                // Preparation is posted for 50 ms, well before the 500 ms retry, so a next layout
                // should exist by the time the retry runs.
                new Handler().postDelayed(this::setNextLayout, 50);
            } else {
                Timber.tag("XFA:LayoutManager").d("startNextLayout: Proceed with starting the next Layout. %s", this.nextLayout.describe());

                synchronized (this.lock) {
                    long stopDuration = 0;
                    try {

                        if (this.currentLayout != null) {
                            Timber.tag("XFA:LayoutManager").d("startNextLayout: Stopping current Layout %s ", this.currentLayout.describe());

                            // The outgoing layout is stopped with false, not the true used in stop
                            // and after a failed start.
                            this.currentLayout.stop(false);

                            // stopDuration becomes the longest outgoing transition. For example,
                            // regions at 0, 300 and 1000 ms give 1000 ms, which delays raising the new
                            // layout until those transitions finish.
                            if (this.currentLayout.regions != null) {
                                Iterator<Region> it = this.currentLayout.regions.iterator();
                                long longest = 0;
                                while (it.hasNext()) {
                                    longest = Math.max(longest, it.next().transitionDuration);
                                }
                                stopDuration = longest;
                            }
                        }
                        Timber.tag("XFA:LayoutManager").d("startNextLayout: Current Layout stopped and cleared. Stopping duration: %s", stopDuration);
                    } catch (Exception e) {
                        Timber.tag("XFA:LayoutManager").e("startNextLayout: Stopping: e = %s", e.getMessage());
                    }
                    // Cleared even when stopping failed, so the old layout can no longer be the
                    // current one.
                    this.currentLayout = null;

                    try {
                        // A prepared layout that can no longer run is destroyed, and the throw
                        // sends control to the fallback below.
                        if (!this.nextLayout.canRun()) {
                            this.nextLayout.destroy();
                            throw new LayoutNotReadyException();
                        }

                        this.currentLayout = this.nextLayout;
                        this.nextLayout = null;
                        Timber.tag("XFA:LayoutManager").i("startNextLayout: Next Layout now Current Layout, and Next Layout cleared.");

                        try {
                            Timber.tag("XFA:LayoutManager").i("startNextLayout: Starting current layout %s", this.currentLayout
                                    .describe() );


                            this.currentLayout.start();
                            // The current layout id is published as a string for other app
                            // components to read.
                            AppStatus.currentLayoutId = currentLayout.layoutId+"";
                             

                        } catch (Exception e3) {
                            Timber.tag("XFA:LayoutManager").e("startNextLayout: Layout failed to start. e = %s", e3.getMessage());
                            // A default layout that fails to start is cleared from the display
                            // manager, so it is not offered again.
                            if (this.currentLayout.layoutInfo.equals(this.layoutFactory.defaultLayout)) {
                                this.layoutFactory.defaultLayout = null;
                            }
                            throw new LayoutStartException("Layout wont start: " + e3.getMessage());
                        }
                        // The holder ids are moved only after a successful start: prior gets the
                        // old current, and current gets the new instance.
                        this.layoutHolder.priorId = this.layoutHolder.currentId;
                        this.layoutHolder.currentId = this.currentLayout.instanceId;
                        Timber.tag("XFA:LayoutManager").d("startNextLayout: Layout %s started", this.currentLayout.describe());

                        try {
                            if (stopDuration > 0) {
                                // Raising the regions waits until the outgoing transitions finish;
                                // the task receives this manager and the code 1.
                                new Handler().postDelayed(new DeferredUiTask(this,1), stopDuration);
                            } else {
                                this.currentLayout.bringRegionsToFront();
                                bringOverlaysToFront();
                                this.layoutHolder.layout.requestLayout();
                            }
                        } catch (Exception e4) {
                            Timber.tag("XFA:LayoutManager").e("startNextLayout: Cannot bring current layout on top: %s", e4.getMessage());
                        }
                    } catch (Exception e5) {
                        Timber.tag("XFA:LayoutManager").e("startNextLayout: e = %s", e5.getMessage());

                        try {
                             
                            // Stops whatever started partly; when currentLayout is still null this
                            // throws and is logged by the catch below.
                            this.currentLayout.stop(true);
                        } catch (Exception e6) {
                            Timber.tag("XFA:LayoutManager").e("startNextLayout: Unable to stop currentLayout after a partial start. e: %s", e6.getMessage());
                        }
                        this.currentLayout = null;

                        try {
                            // Falls back to the default layout and starts it directly, without
                            // going through nextLayout.
                            this.currentLayout = this.layoutFactory.createDefaultLayout();

                            this.currentLayout.start();

                            this.layoutHolder.priorId = this.layoutHolder.currentId;
                            this.layoutHolder.currentId = this.currentLayout.instanceId;
                            Timber.tag("XFA:LayoutManager").d("startNextLayout: Current Layout set to Splash Screen.");
                        } catch (Exception e7) {
                            Timber.tag("XFA:LayoutManager").e("startNextLayout: Unable to start default or splash - DOA: e = %s", e7.getMessage());
                            // If even the default layout cannot start, a PostSplashTask is posted
                            // after 2 s.
                            new Handler().postDelayed(new PostSplashTask(), 2000);
                        }
                    }
                    // Cleared on every path through the swap, which lets a deferred changeLayout
                    // go ahead.
                    this.syncTriggered = false;
                }
                // A follower showing a synced layout does not prepare a next one, because the
                // lead's sync event supplies it.
                if (AppSettings.isSyncLead() || this.currentLayout == null || !this.currentLayout.layoutInfo.isSyncEvent) {
                    Timber.tag("XFA:LayoutManager").d("startNextLayout: Prepare next Layout.");
                    // The following layout is prepared 2.5 s after the swap rather than at once.
                    new Handler().postDelayed(new PostRefreshTask(), 2500);
                } else {
                    Timber.tag("XFA:LayoutManager").d("startNextLayout: We do not have to prepare the next layout because our current one is a sync event.");
                }

                // The lead peeks at the entry after the current index (wrapping to 0). If it is
                // synced, its scheduleId is posted after 2.5 s.
                if (AppSettings.isSyncLead() && this.schedules.size() > 0) {
                    int nextIndex = this.sequenceIndex + 1;
                    ArrayList<ScheduledScene> arrayList = this.schedules;
                    // sequenceIndex + 1 wraps to 0 past the end; with 4 entries and index 3, entry
                    // 0 is checked.
                    ScheduledScene nextSchedule = arrayList.get(nextIndex >= arrayList.size() ? 0 : nextIndex);

                    if (nextSchedule.isSyncEvent) {
                        Timber.tag("XFA:LayoutManager").i("startNextLayout: lead with next as sync, informing followers.");
                        // The posted value is the scheduleId of the next synced entry.
                        new Handler().postDelayed(new PostIntEventTask(nextSchedule.scheduleId), 2500);
                    }
                }
            }
        }
    }

    public final void stop() {
        Timber.tag("XFA:LayoutManager").i("stop");
        // Cleared first, so that any retry or refresh still pending finds startNextLayout
        // disabled.
        this.running = false;


        if (this.currentLayout != null) {
            if (this.currentLayout.isActive()) {
                // Only an active layout is stopped, but both layouts are destroyed and the
                // schedule list is emptied.
                this.currentLayout.stop( true );
            }
            this.currentLayout.destroy();
            this.currentLayout = null;
        }
        if (this.nextLayout != null) {
            this.nextLayout.destroy();
            this.nextLayout = null;
        }
        this.schedules.clear();
    }

    /**
     * The layouts, the schedule and the sync state all start empty until replaceSchedule and
     * setNextLayout are called.
     */
    public LayoutManager(Player player, DisplayManager layoutFactory, SceneLayout layoutHolder) {
        this.player = player;
        this.layoutFactory = layoutFactory;
        this.layoutHolder = layoutHolder;
    }

    /**
     * Sets syncTriggered, which holds changeLayout off until startNextLayout clears it. A follower
     * with a synced next layout only sets the flag and waits for the lead.
     */
    public final void triggerStartNextLayout() {
        Timber.tag("XFA:LayoutManager").i("triggerStartNextLayout");
        synchronized (this.lock) {
            this.syncTriggered = true;
            boolean nextIsSync = this.nextLayout != null && this.nextLayout.layoutInfo.isSyncEvent;
            if (AppSettings.isSyncLead()) {
                if (nextIsSync) {
                    Timber.tag("XFA:LayoutManager").d("triggerStartNextLayout: lead going to a sync layout, informing followers.");

                    // The switch time is on the uptime clock, now plus the sync delay; at uptime
                    // 50000 with a 2000 ms delay, it is 52000.
                    long uptimeMillis = SystemClock.uptimeMillis() + AppSettings.syncSwitchDelay;
                    // Followers receive the scheduleId together with the tick at which to switch,
                    // and the Deadline posted below uses the same tick.
                    EventBus.getDefault().post(new StartScheduleMessage(this.nextLayout.layoutInfo.scheduleId, uptimeMillis));
                    Timber.tag("XFA:LayoutManager").d("triggerStartNextLayout: starting next layout at tick %s, delay of %s", uptimeMillis, AppSettings.syncSwitchDelay);
                    EventBus.getDefault().post(new Deadline(uptimeMillis, true));
                } else {
                    // The lead leaving a synced layout for an unsynced one signals followers
                    // with SyncLeadEvent.
                    if (this.currentLayout != null && this.currentLayout.layoutInfo.isSyncEvent) {
                        Timber.tag("XFA:LayoutManager").d("triggerStartNextLayout: lead going to a non-sync layout, informing followers.");
                        EventBus.getDefault().post(new SyncLeadEvent());
                    }
                    EventBus.getDefault().post(new Deadline());
                }
            } else if (!AppSettings.isSyncFollower() || !nextIsSync) {
                EventBus.getDefault().post(new Deadline());
            } else {
                Timber.tag("XFA:LayoutManager").i("triggerStartNextLayout: follower with a sync layout next, do nothing.");
            }
        }
    }

    public final void expireCurrentLayout() {
        // Expiring the current layout uses the same path as any other move to the next layout.
        triggerStartNextLayout();
    }

    public final ArrayList<ScheduledScene> getScheduledLayouts() {
        // Returns the same live list as getSchedules.
        return getSchedules();
    }
}
