/*
 * Removes from the scene's layout every child view whose tag SceneLayout.isOrphan rejects, walking
 * children by index and rechecking the shrinking child count after each removal.
 */
package app.layout;

import android.view.View;
import timber.log.Timber;

public final class ClearOrphansTask implements Runnable {
	public final SceneLayout scene;
	public ClearOrphansTask(SceneLayout scene) {
		this.scene = scene;
	}

	@Override
	public final void run() {
		SceneLayout owner = this.scene;
		Timber.tag("XFA:Scene").i("clearOrphans");

		for (int i = 0; i < owner.layout.getChildCount(); ++i) {
			View view = owner.layout.getChildAt(i);
			String tag = view.getTag().toString();

			if (owner.isOrphan(tag)) {
				Timber.tag("XFA:Scene").w("clearOrphans: %s", tag);
				owner.layout.removeView(view);
				// the following child has moved into this index
				--i;
			}
		}

	}
}
