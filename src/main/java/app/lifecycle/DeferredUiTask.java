package app.lifecycle;

import android.app.Activity;

import app.layout.Layout;
import app.layout.LayoutManager;

/**
 * Runnable that refreshes the current layout of a LayoutManager.
 */
public final class DeferredUiTask implements Runnable {
    /**
     * Passed by the callers; run() does not read it.
     */
    public final int kind;
    public final Object target;

    public DeferredUiTask(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Refreshes the current layout of a LayoutManager
        final LayoutManager layoutManager = (LayoutManager) this.target;
        final Layout currentLayout = layoutManager.currentLayout;
        // With no current layout nothing is raised and no layout pass is requested.
        if (currentLayout != null) {
            currentLayout.bringRegionsToFront();

            layoutManager.bringOverlaysToFront();

            layoutManager.layoutHolder.layout.requestLayout();
        }
    }
}
