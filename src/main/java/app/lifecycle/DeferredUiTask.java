package app.lifecycle;

import android.app.Activity;

import app.checks.Preconditions;
import app.layout.Layout;
import app.layout.LayoutManager;

/**
 * Runnable that runs one of two deferred operations on its target.
 */
public final class DeferredUiTask implements Runnable {
    /**
     * Selects the operation: 0 finishes target as an Activity; every other value treats target as
     * a LayoutManager, and a target of the wrong type fails the cast.
     */
    public final int kind;
    public final Object target;

    public DeferredUiTask(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {

            // #finish() on Activity
            case 0:
                final Activity activity = (Activity) this.target;
                Preconditions.checkParameterIsNotNull("$activity", activity);
                activity.finish();
                break;

            // Refreshes the current layout of a LayoutManager
            default:
                final LayoutManager layoutManager = (LayoutManager) this.target;
                final Layout currentLayout = layoutManager.currentLayout;
                // With no current layout nothing is raised and no layout pass is requested.
                if (currentLayout != null) {
                    currentLayout.bringRegionsToFront();

                    layoutManager.bringOverlaysToFront();

                    layoutManager.layoutHolder.view.requestLayout();
                }
                break;
        }
    }
}
