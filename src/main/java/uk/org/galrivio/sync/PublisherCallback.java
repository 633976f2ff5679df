package uk.org.galrivio.sync;

/**
 * The callback SyncManager registers with the sync publisher service: the publisher hands back the
 * messages it could not send, and the stub logs the errors among them.
 */
public final class PublisherCallback extends ISyncPublisherActivity.SyncPublisherActivityStub {
}
