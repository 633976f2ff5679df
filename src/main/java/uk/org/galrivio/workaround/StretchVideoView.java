package uk.org.galrivio.workaround;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that fills the size it is given whatever the video's aspect, for videos whose scale
 * type is not "aspect".
 */
public class StretchVideoView extends VideoView {

    public StretchVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
