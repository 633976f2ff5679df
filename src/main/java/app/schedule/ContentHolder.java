package app.schedule;

import app.layout.Layout;

/**
 * Mutable layout holder; content can be swapped after construction.
 */
public final class ContentHolder {
    public Layout content;

    public ContentHolder(Layout layout) {
        this.content = layout;
    }
}
