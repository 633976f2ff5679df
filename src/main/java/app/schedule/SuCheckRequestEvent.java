package app.schedule;

/**
 * Posted by the "Check for root access" setting; SettingsFragment answers with a SuCheckResultEvent.
 */
public final class SuCheckRequestEvent {
}
