package app.layout;

import logging.Log2;

/**
 * Starts the next layout when run. A NullPointerException here or inside startNextLayout is logged
 * as a warning and not rethrown.
 */
public final class StartLayoutTask implements Runnable {
    public final LayoutManager layoutManager;

    @Override
    public final void run() {
        LayoutManager layoutManager = this.layoutManager;

        try {
            Log2.forTag("XFA:LayoutManager").info("startNextLayout from outside.");
            layoutManager.startNextLayout();
        } catch (NullPointerException e) {
            Log2.forTag("Runnable").warn("startNextLayout: NPE");
        }

    }

    public StartLayoutTask(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }
}
