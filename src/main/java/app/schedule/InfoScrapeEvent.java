package app.schedule;

/**
 * Posted with every ScreenShotRequested; DisplayManager sends the info screen's status to the CMS.
 */
public final class InfoScrapeEvent {
}
