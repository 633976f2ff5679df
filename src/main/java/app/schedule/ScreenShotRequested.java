package app.schedule;

/** The CMS asked for a screenshot now. */
public final class ScreenShotRequested {
}
