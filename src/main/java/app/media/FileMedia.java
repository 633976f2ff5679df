package app.media;

import android.net.Uri;

import java.io.File;

import app.layout.FileManager;

/**
 * Class to support video directly loaded as a file.
 */
public final class FileMedia extends ExoVideoMedia {
    /**
     * The FileManager check runs on every call, not only the file test done in markReady.
     */
    @Override
    public final boolean isPlayable() {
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

        // A missing path or a directory leaves the widget not ready. Otherwise uri is the file's
        // absolute path.
        if (!file.exists() || !file.isFile()) {
            // Our uri isn't valid, so set ready to false.
            setReady(false);
        } else {
            uri = Uri.parse("file://" + file.getAbsolutePath());
            setReady(true);
        }
    }
}
