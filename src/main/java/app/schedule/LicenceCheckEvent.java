package app.schedule;

/**
 * Posted for the XMR licenceCheck message; DisplayManager runs a licence check at once.
 */
public final class LicenceCheckEvent {
}
