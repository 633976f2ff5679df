/*
 * Holds the Layout that an overlay start refers to, in a mutable field.
 */
package app.schedule;

import app.layout.Layout;

public final class OverlayStartEvent {
    public Layout content;

    public OverlayStartEvent(Layout layoutContent) {
        this.content = layoutContent;
    }
}
