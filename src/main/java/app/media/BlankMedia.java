/*
 * A media item with no view that is always playable and never reports itself finished.
 */
package app.media;

import android.view.View;

public final class BlankMedia extends MediaWidget {

    @Override
    public final View getView() {
        return null;
    }

    @Override
    public final boolean isPlayable() {
        return true;
    }

    @Override
    public final boolean isFinished() {
        return false;
    }
}
