/*
 * Holds the Layout that an overlay stop refers to, in a mutable field.
 */
package app.schedule;

import app.layout.Layout;

public final class OverlayStopEvent {
    public Layout content;

    public OverlayStopEvent(Layout layout) {
        this.content = layout;
    }
}
