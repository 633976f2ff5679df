package app.media;

import java.io.File;

import app.layout.FileManager;

/**
 * Plays a movie by writing a wrapper page that embeds it at the widget size, then loads that page
 * like any other. It is always opaque.
 */
public final class FlashMedia extends WebViewMedia {
    public String htmlFileName;

    @Override
    public final boolean isPlayable() {
        return isReady() && super.isPlayable();
    }

    @Override
    public final void markReady() {
        this.ready = true;
        this.transparent = false;

        // Create the appropriate html file for the module
        htmlFileName = region.layout.layoutId + "_" + region.regionId + "_" + mediaId + ".html";

        String uri = "file://" + FileManager.storageRoot(player) + File.separator + options.get("uri");

        StringBuilder html = new StringBuilder();
        html.append("<html><head><meta name=\"viewport\" content=\"width=" + width + ", user-scalable=no, initial-scale=1.0\" /></head>");
        html.append("\t<body style='margin:0; border:0; background-color: " + options.getOrDefault("background-color", "#000") + "'>");
        html.append("<object width='" + width + "' height='" + height + "'>");
        html.append("\t<param name='movie' value='" + uri + "' />");
        html.append("\t<param name='WMODE' value='transparent' />");
        html.append("\t<embed src='" + uri + "' wmode='transparent' width='" + width + "' height='" + height + "' type='application/x-shockwave-flash' pluginspage='http://www.macromedia.com/go/getflashplayer' />");
        html.append("</object></body></html>");

        // Save the file to disk
        saveTempFile(htmlFileName, html.toString());

        // Now update the URI to point at the HTML file (so that the rest of this can be treated like a normal webpage)
        options.put("uri", "file://" + FileManager.storageRoot(player) + File.separator + htmlFileName);

        this.setReady(true);
    }

    @Override
    public final void destroy() {
        try {
            // Only the field is cleared; the wrapper file stays on disk.
            this.htmlFileName = null;
        } catch (Exception e) {
            // Don't validate this error
        }
        super.destroy();
    }
}
