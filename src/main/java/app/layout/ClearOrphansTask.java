package app.layout;

import android.view.View;

public final class ClearOrphansTask implements Runnable {
	public final SceneLayout scene;
	public ClearOrphansTask(SceneLayout scene) {
		this.scene = scene;
	}

	@Override
	public final void run() {
		SceneLayout owner = this.scene;
		g5.e_2.a("XFA:Scene").f("clearOrphans");

		// The child count is re-read on every pass because removals shrink the layout.
		for (int i = 0; i < owner.layout.getChildCount(); ++i) {
			View view = owner.layout.getChildAt(i);
			// Each child is expected to carry a tag; its text alone decides removal.
			String tag = view.getTag().toString();

			if (owner.isOrphan(tag)) {
				g5.e_2.a("XFA:Scene").h("clearOrphans: %s", tag);
				owner.layout.removeView(view);
				// the following child has moved into this index
				--i;
			}
		}

	}
}
