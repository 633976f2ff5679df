package app.layout;

import android.view.ViewStub;
import timber.log.Timber;

public final class AddViewStubTask implements Runnable {
	public final Region region;
	public AddViewStubTask(Region region) {
		this.region = region;
	}

	@Override
	public final void run() {
		Region owner = this.region;
		// The stub is created at most once, and only while a player is attached.
		if (owner.stub == null && owner.player != null) {
			Timber.tag("Scene").i("createAndAddViewStub: %s, children: %s", owner.getLogName(), owner.scene.getViewCount());
			owner.stub = new ViewStub(owner.player.getApplicationContext());
			int startIndex = owner.viewIndex;
			// addView with an index past the child count throws, so the stub is appended when
			// fewer children exist than viewIndex.
			if (owner.scene.getViewCount() < startIndex) {
				owner.stub.setTag(owner.layoutInstanceId + "_stub");
				owner.scene.layout.addView(owner.stub);
			} else {
				owner.stub.setTag(owner.layoutInstanceId + "_stub");
				owner.scene.layout.addView(owner.stub, startIndex);
			}
		}

		// Preloading runs whether or not a stub was just created.
		if (owner.mediaCount > 0) {
			owner.preLoadNext(0, 0L, true);
		}

	}
}
