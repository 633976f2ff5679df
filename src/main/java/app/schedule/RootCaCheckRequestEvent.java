package app.schedule;

/**
 * Posted by the "Check the root certificate" setting; SettingsFragment checks the root CA, installs
 * it when the test page cannot be reached, and answers with a RootCaCheckResultEvent.
 */
public final class RootCaCheckRequestEvent {
}
