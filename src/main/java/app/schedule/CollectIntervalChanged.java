package app.schedule;

/** The interval between collections from the CMS changed. */
public final class CollectIntervalChanged {
}
