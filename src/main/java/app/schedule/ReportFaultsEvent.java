package app.schedule;

/**
 * Posted by XmdsService once no file is left to download; DisplayManager releases the layout
 * change actions held back until then.
 */
public final class ReportFaultsEvent {
}
