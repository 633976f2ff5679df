package app.layout;

import timber.log.Timber;

/**
 * Asks the LayoutManager to retry starting the next layout.
 */
public final class RetryLayoutTask implements Runnable {

    public final LayoutManager layoutManager;

    @Override
    public final void run() {

        final LayoutManager layoutManager = this.layoutManager;

        try {
            Timber.tag("XFA:LayoutManager").w("retryStartNextLayout");

            // Mark that the retry hasn't been queued any more.
            layoutManager.retryQueued = false;
            layoutManager.startNextLayout();
        } catch (NullPointerException e) {
            Timber.tag("Runnable").w("retryStartNextLayout: NPE");
        }
    }

    public RetryLayoutTask(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }
}
