package app.schedule;

/**
 * Posted with every ScreenShotEvent; DisplayManager sends the info screen's status to the CMS.
 */
public final class InfoScrapeEvent {
}
