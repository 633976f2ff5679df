package app.schedule;

/** The interval between screenshots the CMS asks for changed. */
public final class ScreenShotIntervalChanged {
}
