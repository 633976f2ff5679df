package app.layout;

import logging.Log2;

/**
 * Asks the LayoutManager to retry starting the next layout.
 */
public final class RetryLayoutTask implements Runnable {

    public final LayoutManager layoutManager;

    @Override
    public final void run() {

        final LayoutManager layoutManager = this.layoutManager;

        try {
            Log2.forTag("XFA:LayoutManager").warn("retryStartNextLayout");

            // Mark that the retry hasn't been queued any more.
            layoutManager.retryQueued = false;
            layoutManager.startNextLayout();
        } catch (NullPointerException e) {
            Log2.forTag("Runnable").warn("retryStartNextLayout: NPE");
        }
    }

    public RetryLayoutTask(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }
}
