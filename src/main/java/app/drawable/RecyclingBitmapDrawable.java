package app.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Drawable that wraps a bitmap and recycles it once all of its reference counts are zero.
 */
public final class RecyclingBitmapDrawable extends BitmapDrawable
{
    public int activeRefs = 0;

    public int displayRefs = 0;

    public int pendingRefs = 0;

    public int width = 0;
    public int height = 0;

    /** Drawable creation */
    public RecyclingBitmapDrawable(final Resources res, final Bitmap bitmap)
    {
        super(res, bitmap);
        
        if (bitmap == null)
        {
            throw new NullPointerException("Bitmap is null");
        }
    }

    /**
     * Recycles the bitmap when none of the reference counts is positive
     * and the bitmap has not been recycled yet.
     */
    public void recycleIfUnused()
    {
        synchronized (this)
        {
            if (activeRefs <= 0 && displayRefs <= 0 && pendingRefs <= 0)
            {
                final boolean canRecycle;
                synchronized (this)
                {
                    final Bitmap bitmap = this.getBitmap();
                    canRecycle = (bitmap != null && !bitmap.isRecycled());
                }
                if (canRecycle)
                {
                    this.getBitmap().recycle();
                }
            }
        }
    }


    public synchronized void setDimensions(final int width, final int height)
    {
        this.width = width;
        this.height = height;
    }
}
