/*
 * Starts its HTML package widget with no delay, but only if the widget reports ready; any
 * exception from start is swallowed.
 */
package app.media;

public final class StartRunnable implements Runnable {
    public final HtmlPackageWidget widget;

    @Override
    public final void run() {
        HtmlPackageWidget widget = this.widget;
        if (widget.isReady()) {
            try {
                widget.start(0);
            } catch (Exception exception) {
            }
        }
    }

    public StartRunnable(HtmlPackageWidget widget) {
        this.widget = widget;
    }
}
