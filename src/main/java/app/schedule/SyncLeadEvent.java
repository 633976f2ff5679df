package app.schedule;

/**
 * Posted on a sync lead that leaves a synced layout for an unsynced one; SyncManager tells the
 * followers to return to their normal schedule.
 */
public final class SyncLeadEvent {
}
