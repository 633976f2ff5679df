package app.media;

import android.view.View;

import timber.log.Timber;
import lombok.SneakyThrows;

/**
 * Wraps a server-side ad. markFinished fetches a creative on a background thread into
 * currentMedia, and the view, finished and suspended calls pass through to it.
 */
public final class AdMedia extends MediaWidget {
    public MediaWidget currentMedia;
    public String partnerId;
    public boolean preparing = false;
    public boolean started = false;

    /**
     * This method should be used to render the media item - how this works will differ depending
     * on the media subclass
     *
     * @param newPosition - the new position we should start on
     */
    @Override
    @SneakyThrows
    public final void start(int newPosition) {
        Timber.tag("XFA:SSP").d("start: %s", getDescription());

        // started is set first so that a prepare still running starts the ad itself once the
        // creative arrives.
        started = true;

        if (preparing) {
            Timber.tag("XFA:SSP").d("start: %s, still preparing", getDescription());
            // AdPrepareTask starts the ad once it has one.
            return;
        } else if (currentMedia == null) {
            Timber.w("start: %s, no ad media.", getDescription());
            // SneakyThrows lets this checked exception leave start without a throws clause.
            throw new Exception("Unable to start, no ad available");
        }

        // Reset the state.
        resetState();

        // Start the ad media
        currentMedia.start(0);

        // Record the actual start/end time of this ad and roll it up
        // to its parent.
        this.startUptimeMillis = currentMedia.startUptimeMillis;
        this.endUptimeMillis = currentMedia.endUptimeMillis;
    }

    @Override
    public final void stop() {
        Timber.tag("XFA:SSP").d("stop: %s", getDescription());

        // Set preparing/started to false
        preparing = false;
        // Clearing started keeps a prepare still running from starting the ad after this stop.
        started = false;

        // Pass on to current media, and dissociate
        if (currentMedia != null) {
            currentMedia.stop();
            currentMedia = null;
        }

        // call the base
        super.stop();
    }

    @Override
    public final boolean isPlayable() {
        // Playable only while the ad session is connected. Any failure reaching the session counts
        // as not playable.
        try {
            // Use our parent to determine interaction with the SSP
            return player.displayManager.adspaceManager.active;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final View getView() {
        return currentMedia == null ? null : currentMedia.getView();
    }

    @Override
    public final boolean isFinished() {
        return currentMedia != null && currentMedia.isFinished();
    }

    @Override
    public final void markReady() {
        // Discover our partner id from options
        partnerId = options.getOption("partnerId");

        // We are always ready
        ready = true;
    }

    @Override
    public final boolean isSuspended() {
        return currentMedia != null && currentMedia.isSuspended();
    }

    @Override
    public final void destroy() {
        Timber.tag("XFA:SSP").d("preDestroy: %s", getDescription());

        // Pass on to currentMedia and dissociate.
        if (currentMedia != null) {
            currentMedia.destroy();
            currentMedia = null;
        }

        // Call the base
        super.destroy();
    }

    @Override
    public final void markFinished() {
        // While currentMedia is suspended, the request is only recorded in preloadRequested and no
        // thread is started.
        if (isSuspended()) {
            Timber.tag("XFA:SSP").d("preLoad: still stopping %s", getDescription());
            // just cache the last call and send it later
            preloadRequested = true;
        } else {
            // Flag as not started and preparing
            started = false;
            preparing = true;

            // Start a task to prepare our ad.
            Thread t = new Thread(prepareTask, "prepareAd" + mediaId);
            t.setName("prepareAd");
            t.start();

            // mark as finished ourselves, important to keep the sequence correct.
            this.finished = true;
        }
    }

    @Override
    public final void setSuspended(boolean suspended) {
        // Pass through to currentMedia
        if (currentMedia != null) {
            // Suspension is forwarded before the own flag is set, and is skipped when there is no
            // ad yet.
            currentMedia.setSuspended(suspended);
        }

        // Set our own flag.
        this.suspended = suspended;
    }

    /**
     * One task instance is shared by every prepare thread this widget starts.
     */
    public final AdPrepareTask prepareTask = new AdPrepareTask(this);
}
