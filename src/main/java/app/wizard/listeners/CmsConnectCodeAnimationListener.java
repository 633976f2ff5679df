/*
 * Applies a stored visibility to the activity's progress view once an animation ends, so the view
 * changes state only after the animation has finished rather than when it starts.
 */
package app.wizard.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import uk.org.galrivio.wizard.CmsConnectCodeActivity;

/**
 * Simple animation-listener that sets the visibility of the progress-view
 * when the animation has ended.
 */
public final class CmsConnectCodeAnimationListener extends AnimatorListenerAdapter {
    public final CmsConnectCodeActivity activity;
    /**
     * Any View visibility constant, such as View.GONE, passed unchanged to setVisibility.
     */
    public final int visibility;

    public CmsConnectCodeAnimationListener(final CmsConnectCodeActivity activity, final int visibility) {
        this.activity = activity;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        this.activity.progressView.setVisibility(this.visibility);
    }
}
