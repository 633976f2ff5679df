package app.schedule;

/** Posted with ScreenShotRequested: take the screenshot the CMS asked for. */
public final class ScreenShotCapture {
}
