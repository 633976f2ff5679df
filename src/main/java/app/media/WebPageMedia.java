package app.media;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.apk.ErrorMessages;
import app.apk.LogWriter;
import timber.log.Timber;
import app.layout.FileManager;
import app.settings.AppStatus;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;
import app.settings.Tag;

/**
 * Represents a WebPage media item
 */
public final class WebPageMedia extends WebViewMedia {
    public String htmlFileName;

    @Override
    public final boolean isPlayable() {
        return isReady() && super.isPlayable();
    }

    @Override
    public final void markReady() {
        // Decodes the uri, substitutes [[key]] placeholders from the configured tags and extracts
        // credentials. It then loads the page directly, or through a wrapper or local-server page
        // when scaling or offsets are set.
        this.ready = true;

        // Work out any substitutions required for tags.
        try {
            String uriDecoded = URLDecoder.decode(options.get("uri"), "UTF-8");
            if (uriDecoded.contains("[[")) {
                // there is a possible special tag substitution to do
                Timber.tag("XFA:WebPage").i("initialize: webpage contains potential tag substitutions");

                Pattern MY_PATTERN = Pattern.compile("\\[\\[(.*?)\\]\\]");
                Matcher m = MY_PATTERN.matcher(uriDecoded);
                matches:
                while (m.find()) {
                    try {
                        String t = m.group(1);
                        for (Tag tag : AppSettings.tags) {
                            if (tag.key.equals(t)) {
                                uriDecoded = uriDecoded.replace("[[" + tag.key + "]]", tag.value);
                                continue matches;
                            }
                        }
                        // Reaches the catch below, which logs and moves on to the next
                        // placeholder.
                        throw new NoSuchElementException("Tag not found");
                    } catch (Exception e) {
                        // no tag matches this placeholder
                        Timber.tag("XFA:WebPage").w("initialise: tag not matched in URL, ignoring");
                    }
                }
            }

            // update the URI option with the new uri decoded string
            options.put("uri", uriDecoded);

            // "user:pw@host" gives username "user" and password "pw". User info with no colon
            // gives an empty password.
            String userInfo = new URI(uriDecoded).getUserInfo();
            if (userInfo != null) {
                String[] usernamePassword = userInfo.split(":", 2);
                options.put("username", usernamePassword[0]);
                options.put("password", usernamePassword.length > 1 ? usernamePassword[1] : "");
            }
        } catch (Exception e) {
            // Returning here never calls setReady, so a URI that cannot be decoded or parsed
            // leaves the widget not ready.
            TaskDispatcher.report(new LogWriter(player.getApplicationContext(), 1, "WebPage", "Initialize error due to bad encoding of URI for MediaId " + mediaId), true);
            return;
        }

        // Determine if we need to have a transparent webpage (based on widget transparency value)
        this.transparent = (options.getInt(1, "transparency") == 1);

        // Work out whether we use the cache or not (from application settings)
        this.useCache = AppSettings.webCacheEnabled;

        // Read the scaling and offset options
        int scaleToFit = Integer.parseInt(options.getOrDefault("modeid", "1"));
        int offsetX = Integer.parseInt(options.getOrDefault("offsetLeft", "0"));
        int offsetY = Integer.parseInt(options.getOrDefault("offsetTop", "0"));
        double scalePercentage = Double.parseDouble(options.getOrDefault("scaling", "100"));
        boolean useWebView = options.getOrDefault("xmds", "0").equals("1");

        // Defaults: modeid 1, offsets 0, scaling 100. Anything else needs an intermediate page.
        if (scaleToFit != 1 || offsetX != 0 || offsetY != 0 || scalePercentage != 100) {
            // With xmds set to 1 or an app level of at least 4, the page is fetched into the local
            // server cache. Otherwise a wrapper iframe file is written.
            if (useWebView || AppStatus.getVersion(player.getApplicationContext(), false) >= 4) {
                // We are doing something fancy with the webpage that requires the local web server.
                prepareCachedFile(5);
            } else {
                // Parse the offset and scaling values
                int xOffset = Integer.parseInt(options.getOrDefault("offsetLeft", "0"));
                int yOffset = Integer.parseInt(options.getOrDefault("offsetTop", "0"));
                double scaling = Double.parseDouble(options.getOrDefault("scaling", "100"));

                // Where is this webpage going to live on the filesystem
                htmlFileName = region.layout.layoutId + "_" + region.regionId + "_" + mediaId + ".html";

                double width = this.width;
                double height = this.height;
                String zoomStyle;
                // Example: width 960, scaling 50, offsetLeft 100. realScale is 0.5, the iframe is
                // 960 × 2 + 100 = 2020px wide with margin-left -100px, and zoom 0.5 fits it back.
                // Offsets are added after scaling.
                if (scaling != 100) {
                    // We are providing an intermediate HTML file, and zoom is set
                    double realScale = scaling / 100;
                    double inverseScale = 1 / realScale;
                    width *= inverseScale;
                    height *= inverseScale;
                    zoomStyle = "zoom: " + realScale + ";";
                } else {
                    zoomStyle = "";
                }

                StringBuilder html = new StringBuilder();
                html.append("<html><head><meta name=\"viewport\" content=\"width=" + this.width + ", user-scalable=no, initial-scale=1.0\" /></head>");
                html.append("<body style='margin:0; border:0;'>");
                // we set an iframe width+height, add the x and y offsets, plus the adjusted scale zoom level
                html.append("<iframe style='border:0;margin-left:-" + xOffset + "px; margin-top:-" + yOffset + "px;" + zoomStyle + "' scrolling=\"no\" width=\"" + (width + xOffset) + "px\" height=\"" + (height + yOffset) + "px\" src=\"" + options.get("uri") + "\">");
                html.append("</body></html>");

                // Save the file to disk
                saveTempFile(htmlFileName, html.toString());

                // Now update the URI to point at the HTML file (so that the rest of this can be treated like a normal webpage)
                options.put("uri", "file://" + FileManager.storageRoot(player) + File.separator + htmlFileName);
                this.setReady(true);
            }
        } else {
            // No scaling or offsets, so the page is loaded directly.
            this.setReady(true);
        }
    }

    @Override
    public final void destroy() {
        try {
            this.htmlFileName = null;
        } catch (Exception e) {
            TaskDispatcher.report(new LogWriter(player.getApplicationContext(), "XFA:WebPage", ErrorMessages.appendExceptionMessage(e, new StringBuilder("Exception in predestroy: "))), true);
        }
        super.destroy();
    }
}
