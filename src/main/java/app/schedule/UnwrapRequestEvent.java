package app.schedule;

/** Ads held as VAST wrappers wait to be resolved. */
public final class UnwrapRequestEvent {
}
