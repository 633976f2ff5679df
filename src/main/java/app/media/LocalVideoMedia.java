package app.media;

import android.net.Uri;

import java.io.File;

import app.layout.FileManager;

public final class LocalVideoMedia extends VideoMedia {
    @Override
    public final boolean isPlayable() {
        // The FileManager check runs on every call, so a file removed after markReady stops the
        // widget playing.
        if (!isReady()) {
            return false;
        }

        // Check our file exists
        return FileManager.getInstance(player).isFileValid(player, options.getOption("uri"));
    }

    @Override
    public final void markReady() {
        super.markReady();

        // load the file and get the view ready.
        File file = FileManager.fileFor(player, options.getOption("uri"));

        // A missing path or a directory leaves the widget not ready.
        if (!file.exists() || !file.isFile()) {
            // Our uri isn't valid, so set ready to false.
            setReady(false);
        } else {
            videoUri = Uri.parse("file://" + file.getAbsolutePath());
            setReady(true);
        }
    }
}
