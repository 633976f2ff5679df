package app.schedule;

import app.layout.Layout;

/**
 * Mutable layout holder; content can be swapped after construction.
 */
public final class ContentRef {
    public Layout content;

    public ContentRef(Layout layoutContent) {
        this.content = layoutContent;
    }
}
