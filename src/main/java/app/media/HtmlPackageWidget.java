package app.media;

import java.io.File;

import app.layout.FileManager;
import timber.log.Timber;

/**
 * Shows a packaged HTML widget. The uri option names the zipped package (".htz") in the library;
 * it is unpacked once into the folder "package_" + its name beside it, which the library tidy
 * removes with the package, and the package's index.html is then loaded like any other page.
 */
public final class HtmlPackageWidget extends WebViewMedia {

    @Override
    public final boolean isPlayable() {
        return isReady() && super.isPlayable();
    }

    /**
     * A package that cannot be unpacked leaves the widget not ready, and its partly written folder
     * is removed so that the next attempt unpacks it again.
     */
    @Override
    public final void markReady() {
        ready = true;

        String name = options.getOption("uri");
        File file = FileManager.fileFor(player, name);
        File folder = new File(file.getParentFile(), "package_" + name.replace(".htz", ""));
        try {
            // A package downloaded again since it was unpacked is unpacked afresh.
            if (folder.isDirectory() && folder.lastModified() < file.lastModified()) {
                FileManager.deleteRecursive(folder);
            }
            if (!folder.isDirectory()) {
                FileManager.unzip(file, folder);
            }
        } catch (Exception e) {
            Timber.tag("XFA:HtmlPackage").e("markReady: %s, unable to unpack %s, e: %s", getDescription(), name, e.getMessage());
            try {
                FileManager.deleteRecursive(folder);
            } catch (Exception ignored) {
                // Nothing more to clean up.
            }
            setReady(false);
            return;
        }

        options.setOption("uri", "file://" + new File(folder, "index.html").getAbsolutePath());
        setReady(true);
    }
}
