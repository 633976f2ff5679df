package app.schedule;

/**
 * Posted when the schedule or a layout file changes; DisplayManager stops overlays that are no
 * longer scheduled and starts the ones that are.
 */
public final class OverlayManageEvent {
}
