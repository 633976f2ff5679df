package app.media;

import java.io.File;
import java.io.IOException;

import app.layout.FileManager;
import app.settings.AppStatus;
import app.settings.AppSettings;
import util.NameUtils;

public final class EmbedMedia extends WebViewMedia {
    public String htmlFileName;

    @Override
    public final boolean isPlayable() {
        return isReady() && super.isPlayable();
    }

    @Override
    public final void markReady() {
        // Transparency defaults to 1, so the widget is transparent unless the option says
        // otherwise.
        ready = true;

        // Transparency?
        transparent = options.getIntOrDefault(1, "transparency") == 1;

        // Should we be using the webcache?
        useCache = AppSettings.webCacheEnabled;

        // The EmbedMedia can be called with a HTML script and HTML body.
        // When the status is 4 or above we use the cached file, otherwise we build a local file.
        if (AppStatus.getVersion(player.getApplicationContext(), false) >= 4) {
            // Download it.
            prepareCachedFile(5);
        } else {
            // Build HTML that we want to generate a local file from
            String fileContent;
            try {
                // An unreadable template still yields a page, just an empty one.
                fileContent = readTemplate();
            } catch (IOException e) {
                fileContent = "<html></html>";
            }

            // Write the file
            htmlFileName = NameUtils.buildFileName(new StringBuilder().append(region.layout.layoutId).append("_").append(region.regionId).append("_"), mediaId, ".html");
            // embedScript goes into the head and embedHtml into the body. Missing options insert
            // empty strings.
            String html = fileContent.replace("[[JavaScript]]", buildScriptTags())
                    .replace("[[HeadContent]]", options.getOrDefault("embedScript", ""))
                    .replace("[[BodyContent]]", options.getOrDefault("embedHtml", ""))
                    .replace("[[Width]]", width + "")
                    .replace("[[Height]]", height + "")
                    .replace("[[ViewPortWidth]]", width + "");

            // The uri option is then pointed at the generated file so the web view loads it.
            saveTempFile(htmlFileName, html);

            // Use a file Uri to point the player at our HTML
            options.setOption("uri", "file://" + FileManager.storageRoot(player) + File.separator + htmlFileName);
            setReady(true);
        }
    }

    @Override
    public final void destroy() {
        // Forget our HTML file name
        try {
            htmlFileName = null;
        } catch (Exception e) {
            // This isn't critical to the player, so swallow the exception
        }

        // Pass onto base destroy
        super.destroy();
    }
}
