package app.media;

import java.io.File;
import java.io.IOException;

import app.layout.FileManager;
import app.settings.AppStatus;
import util.NameUtils;

/**
 * Renders text content through a generated HTML page
 */
public final class TextMedia extends WebViewMedia {
    public String htmlFileName;

    @Override
    public final boolean isPlayable() {
        return isReady() && super.isPlayable();
    }

    @Override
    public final void markReady() {
        ready = true;

        boolean isXmds = options.getOrDefault("xmds", "0").equals("1");
        // Unless xmds is set or the status is 4 or more, the page is built locally. Otherwise the
        // cached file is prepared with 120.
        int status = AppStatus.getVersion(player.getApplicationContext(), false);

        // Unless we're XMDS or the status is 4 or above we generate a local file from the text,
        // otherwise we use the cached file.
        if (!isXmds && status < 4) {
            // Build the actual file.
            String fileContent;
            try {
                fileContent = readTemplate();
            } catch (IOException e) {
                // An unreadable template still yields a page, just an empty one.
                fileContent = "<html></html>";
            }

            // The file name combines the transition prefix, region id and media id, so each region
            // and media pair writes its own file.
            htmlFileName = NameUtils.buildFileName(new StringBuilder().append(region.layout.layoutId).append("_").append(region.regionId).append("_"), mediaId, ".html");
            String html = fileContent.replace("[[JavaScript]]", buildScriptTags());

            boolean autoFit = options.getOrDefault("fitText", "0").equals("1");
            // parseDouble throws on a missing or non-numeric scaleFactor, and nothing in markReady
            // catches it.
            double scaleFactor = Double.parseDouble(options.getOption("scaleFactor"));

            // Build our script string
            StringBuilder scriptSb = new StringBuilder();
            scriptSb.append("<script type='text/javascript'>");
            scriptSb.append("   function init() { ");
            scriptSb.append("       $('#innerContent').xiboRender({ ");
            scriptSb.append("           type: 'text',");
            scriptSb.append("           direction: '" + options.getOrDefault("direction", "none") + "',");
            scriptSb.append("           duration: " + duration + ",");
            scriptSb.append("           durationIsPerItem: " + (options.getOrDefault("durationIsPerItem", "0").equals("1") ? "true" : "false") + ",");
            scriptSb.append("           numItems: 0,");
            scriptSb.append("           width: " + width + ",");
            scriptSb.append("           height: " + height + ",");
            scriptSb.append("           originalWidth: " + options.getOption("originalWidth") + ",");
            scriptSb.append("           originalHeight: " + options.getOption("originalHeight") + ",");
            scriptSb.append("           scrollSpeed: " + options.getOrDefault("scrollSpeed", "1") + ",");
            scriptSb.append("           fitText: " + (autoFit ? "true" : "false") + ",");
            // fitText and scaleText are always opposite values.
            scriptSb.append("           scaleText: " + (autoFit ? "false" : "true") + ",");
            scriptSb.append("           scaleFactor: " + scaleFactor);
            scriptSb.append("       });");
            scriptSb.append("   } ");
            scriptSb.append("</script>");

            // The body text is inserted before the size placeholders are replaced, so any
            // "[[Width]]" or "[[Height]]" inside the text is replaced as well.
            html = html.replace("[[HeadContent]]", scriptSb.toString())
                    .replace("[[BodyContent]]", options.getOption("text"))
                    .replace("[[Width]]", width + "")
                    .replace("[[Height]]", height + "")
                    .replace("[[ViewPortWidth]]", width + "");

            // Write the file
            saveTempFile(htmlFileName, html);

            // Use a file Uri to point the player at our HTML
            options.setOption("uri", "file://" + FileManager.storageRoot(player) + File.separator + htmlFileName);
            setReady(true);
        } else {
            prepareCachedFile(120);
        }

        // Determine if we should present the widget straight away
        if (status >= 7) {
            // Status 7 or more always pre-navigates, whatever the effect. Below that, only a
            // widget with no transition pre-navigates, and it may also load off screen.
            options.setOption("isPreNavigate", "1");
        } else if (options.getOrDefault("effect", "none").equalsIgnoreCase("none")) {
            // No transition, so we can load offscreen
            options.setOption("isPreNavigate", "1");
            options.setOption("isForceVisibleOffScreen", "1");
        }
    }

    @Override
    public final void destroy() {
        // Forget our HTML file name
        try {
            // Only the name is forgotten. The generated file is not removed here.
            htmlFileName = null;
        } catch (Exception e) {
            // This isn't critical to the player, so swallow the exception
        }

        // Pass onto base destroy
        super.destroy();
    }
}
