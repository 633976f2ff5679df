package app.schedule;

/** The ads held for the ad exchange ran low or out: ask for more. */
public final class AdStateEvent {
}
