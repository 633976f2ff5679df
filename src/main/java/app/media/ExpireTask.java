package app.media;

/**
 * Runnable that calls createView on the owning video.
 */
public final class ExpireTask implements Runnable {
    public final VideoMedia owner;

    public ExpireTask(VideoMedia owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.createView();
    }
}
