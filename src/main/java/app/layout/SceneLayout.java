package app.layout;

import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public final class SceneLayout {
    public AbsoluteLayout layout;
    public ArrayList<Integer> keepIds = new ArrayList<Integer>();
    public int currentId;
    public int nextId;
    public int priorId;

    public SceneLayout(AbsoluteLayout layout) {
        this.layout = layout;
    }

    public final int getViewCount() {
        return this.layout.getChildCount();
    }

    /**
     * A view is kept only when its tag text before the first underscore parses to currentId,
     * nextId, priorId or an id in keepIds. With currentId 12, "12_stub" is kept; "abc" and an
     * empty tag fail to parse and are always orphans.
     */
    public final boolean isOrphan(String tag) {
        String[] mediaIds = tag.split("_");
        boolean isOrphan = true;

        try {
            int mediaId = Integer.parseInt(mediaIds[0]);
            if (mediaId == this.currentId || mediaId == this.nextId || mediaId == this.priorId || keepIds.contains(mediaId))
                isOrphan = false;

            return isOrphan;
        } catch (Exception e) {
            return true;
        }
    }

    public final boolean isOrphaned(String tag) {
        return isOrphan(tag);
    }
}
