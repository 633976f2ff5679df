package app.schedule;

/**
 * Asks for a screenshot (the screenshot alarm, XMR screenShot, a requested one in the settings);
 * DisplayManager captures and submits it.
 */
public final class ScreenShotRequested {
}
