package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.drawable.RecyclingBitmapDrawable;

/**
 * SelfRecyclingImageView which extends the ImageView and takes care of
 * recycling {@link RecyclingBitmapDrawable}s.
 * <p/>
 * If using a {@link RecyclingBitmapDrawable} with a SelfRecyclingImageView it is
 * best to {@link #setImageResource(int)} or {@link #setImageDrawable(Drawable)}
 * as soon as you are finished with the drawable, as otherwise it may still be kept
 * around because it won't be known that it isn't used.
 * <p/>
 * Nothing else needs to be done with the drawable as the view takes care of
 * all the recycling work itself.
 */
public class SelfRecyclingImageView extends ImageView {

    public SelfRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelfRecyclingImageView(Context context) {
        super(context);
    }

    /**
     * Adjusts displayRefs on a RecyclingBitmapDrawable, or on each layer of a LayerDrawable,
     * recursing into nested layers. Null and other drawable types are ignored.
     */
    public static void updateUsageCount(Drawable wrappedBitmapDrawable, boolean increase) {
        // don't update non-existent object
        if (wrappedBitmapDrawable == null) {
            return;
        }
        if (wrappedBitmapDrawable instanceof RecyclingBitmapDrawable) {
            RecyclingBitmapDrawable wrappedRecyclingDrawable = (RecyclingBitmapDrawable) wrappedBitmapDrawable;
            // The counter changes under the drawable's own lock. recycleIfUnused is called outside
            // it, after both increments and decrements.
            synchronized (wrappedRecyclingDrawable) {
                if (increase) {
                    wrappedRecyclingDrawable.displayRefs++;
                } else {
                    wrappedRecyclingDrawable.displayRefs--;
                }
            }
            wrappedRecyclingDrawable.recycleIfUnused();
        } else if (wrappedBitmapDrawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) wrappedBitmapDrawable;
            for (int i = 0, n = layerDrawable.getNumberOfLayers(); i < n; i++) {
                updateUsageCount(layerDrawable.getDrawable(i), increase);
            }
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // This has been detached from Window, so clear the drawable
        setImageDrawable(null);
        // Clearing the drawable first releases its count before the view is detached.
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Keep a reference to current bitmap drawable.
        Drawable oldBitmapDrawable = getDrawable();
        // Set the new bitmap drawable in the ImageView.
        super.setImageDrawable(drawable);
        // new drawable is now displayed so increase count
        updateUsageCount(drawable, true);
        // old drawable is no longer displayed so decrease its count
        updateUsageCount(oldBitmapDrawable, false);
    }

    @Override
    public void setImageResource(int resId) {
        // Keep a reference to current bitmap drawable.
        Drawable oldBitmapDrawable = getDrawable();
        // Set the new resource in the ImageView.
        super.setImageResource(resId);
        // Switch of old drawable - this only reduces the counter.
        updateUsageCount(oldBitmapDrawable, false);
    }
}
