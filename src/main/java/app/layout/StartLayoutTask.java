/*
 * Runnable that logs, then asks its LayoutManager to start the next layout.
 */
package app.layout;

import timber.log.Timber;

public final class StartLayoutTask implements Runnable {
    public final LayoutManager layoutManager;

    @Override
    public final void run() {
        LayoutManager layoutManager = this.layoutManager;

        try {
            Timber.tag("XFA:LayoutManager").i("startNextLayout from outside.");
            layoutManager.startNextLayout();
        } catch (NullPointerException e) {
            // A NullPointerException from the call, or from a null manager, is logged instead of
            // escaping the runner.
            Timber.tag("Runnable").w("startNextLayout: NPE");
        }

    }

    public StartLayoutTask(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }
}
