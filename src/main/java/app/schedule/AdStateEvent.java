package app.schedule;

/**
 * Posted when an ad was used up or none was available; DisplayManager has the ad manager refresh
 * its ads.
 */
public final class AdStateEvent {
}
