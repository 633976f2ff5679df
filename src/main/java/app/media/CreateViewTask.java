/*
 * Runnable wrapper that calls createView on its VideoMedia owner when run.
 */
package app.media;

public final class CreateViewTask implements Runnable {
    public final VideoMedia owner;

    public CreateViewTask(VideoMedia owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.createView();
    }
}
