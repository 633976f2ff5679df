package app.media;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import app.apk.LogWriter;
import logging.Blacklist;
import app.diagnostics.ErrorStatus;
import timber.log.Timber;
import app.layout.Bounds;
import app.layout.FileManager;
import app.schedule.WebHookTriggerActionEvent;
import app.settings.TaskDispatcher;
import app.settings.RemoteResourceTask;
import app.settings.AppSettings;
import app.zalsanex.XmdsFileException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDateTime;
import de.greenrobot.event.EventBus;

/**
 * Shows a page in a WebView. markFinished preloads by setting initialiseStarted and posting
 * initialiseWebView. initialiseWebView builds the view and finally sets initialiseFinished. start
 * shows the view. stop and markFinished reset the flags, so each cycle builds a fresh view.
 */
public class WebViewMedia extends MediaWidget {
    private static final String NAME = "XFA:WebView";

    public boolean transparent = true;

    public WebView webView;
    public boolean started = false;
    /** Set if the web view has started/is in the process of starting */
    public boolean initialiseStarted = false;
    /** Set once the web view initialisation has finished */
    public boolean initialiseFinished = false;
    /** Set if this media item should be loaded prior to start */
    public boolean preNavigate = false;
    /** Set to indicate this widget should be placed on screen during initialise */
    public boolean forceVisibleOffScreen = false;
    /** Set if the widget has already navigated once */
    public boolean navigated = false;
    /** Set if the current item should try and load from cache, by default we use the cache */
    public boolean useCache = true;
    /**
     * Trigger fired when the page fails to load. When it is null or empty, a load error destroys
     * the view instead.
     */
    public String pageLoadErrorTrigger;

    /**
     * Builds the web view again after its render process has gone. destroyView leaves
     * initialiseFinished set, so it is cleared here for initialiseWebView to run.
     */
    public final Runnable restartRunnable = () -> {
        initialiseFinished = false;
        navigated = false;
        initialiseWebView();
    };

    @Override
    public void start(int position) {
        Timber.tag(NAME).i("start: %s, preNavigate: %s, initialiseStarted: %s, initialiseFinished: %s, navigated: %s", getDescription(), preNavigate, initialiseStarted, initialiseFinished, navigated);

        // A view that was already preloaded is shown at once. Otherwise started must be true
        // before initialiseWebView runs, because that method reads it to navigate with visible=1
        // and to call startWebView itself.
        if (initialiseFinished) {
            startWebView();
        }

        started = true;

        if (!initialiseStarted) {
            initialiseWebView();
        }

        // The base start always receives 0 here, not position.
        super.start(0);
    }

    /**
     * Clearing every flag makes the next start or markFinished build a new web view. The view is
     * torn down before the base stop runs.
     */
    @Override
    public final void stop() {
        Timber.tag(NAME).i("stop: %s", getDescription());
        started = false;
        initialiseStarted = false;
        initialiseFinished = false;
        navigated = false;

        destroyView();

        super.stop();
    }

    /**
     * The page is served by the local web server as layoutId_regionId_mediaId.html. For example,
     * layout 12, region 3 and media 45 give "12_3_45.html". The widget ends up not ready if the
     * file cannot be obtained or updateInterval is not an integer.
     */
    public final void prepareCachedFile(int defaultUpdateInterval) {
        // Where is this webpage going to live on the filesystem
        final String fileName = region.layout.layoutId + "_" + region.regionId + "_" + mediaId + ".html";

        options.put("cacheFilePath", FileManager.storageRoot(player) + File.separator + fileName);

        // Set the URL to point at the local web server
        options.put("uri", AppSettings.getLocalServerUrl() + fileName);

        // Get the file so we can assess what the real duration might be
        boolean fetchFile;
        File file;
        int updateInterval;

        try {
            file = FileManager.fileFor(player, fileName);
            // updateInterval is in minutes. An interval of 0, or a missing file, downloads the
            // page before it is read. Otherwise an existing file is read first and refetched
            // afterwards if stale.
            updateInterval = Integer.parseInt(options.getOrDefault("updateInterval", "" + defaultUpdateInterval));
            Date now = new Date();

            if (file.exists() && updateInterval != 0) {
                // Download again if the layout changed since the download time or the update interval has passed
                fetchFile = (file.lastModified() < region.layout.fileModified) || ((updateInterval * 60L * 1000L) + file.lastModified() < now.getTime());
            } else {
                // Download webpage content
                try {
                    TaskDispatcher.execute(new RemoteResourceTask(player.getApplicationContext(), region.layout.layoutId, region.regionId, mediaId, fileName));
                } catch (XmdsFileException e) {
                    TaskDispatcher.report(new LogWriter(player.getApplicationContext(), 2, NAME, e.getMessage()), true);
                }

                // Was the download successful (did it happen now, or at any previous time)
                if (!file.exists()) {
                    // A file left from any earlier successful download is accepted even if this
                    // download failed. Throwing here reaches the outer catch, which marks the
                    // widget not ready.
                    throw new Exception("File does not exist");
                }
                fetchFile = false;
            }

            // Read the file content into a string to extract the duration
            String fileContent = Files.asCharSource(file, StandardCharsets.UTF_8).read();
            try {
                // The page may declare its length with a marker such as "<!-- DURATION=30 -->".
                // Only the first match is used. A non-integer value is reported and the current
                // duration is kept.
                Pattern p = Pattern.compile("<!-- DURATION=(.*?) -->");
                Matcher m = p.matcher(fileContent);
                if (m.find()) {
                    duration = Integer.parseInt(m.group(1));
                }
            } catch (Exception e) {
                TaskDispatcher.report(new LogWriter(player.getApplicationContext(), 1, NAME, "Unable to extract duration. Ex = " + e.getMessage()), true);
            }
        } catch (Exception e2) {
            // A missing file, a bad updateInterval or a read error all leave the widget not ready.
            setReady(false);
            return;
        }

        // The refetch runs after the duration was read, so this cycle uses the older copy's
        // duration. A failed refetch is reported, and the widget still becomes ready on the cached
        // file.
        if (fetchFile) {
            // Download this file again to make sure we have the latest
            try {
                TaskDispatcher.execute(new RemoteResourceTask(player.getApplicationContext(), region.layout.layoutId, region.regionId, mediaId, fileName));
            } catch (XmdsFileException e) {
                TaskDispatcher.report(new LogWriter(player.getApplicationContext(), 2, NAME, e.getMessage()), true);
            }
        }

        // mark widget as ready
        setReady(true);
    }

    public final void saveTempFile(final String fileName, final String content) {
        try {
            File file = FileManager.fileFor(player, fileName);
            // getBytes uses the platform default charset. Failures are reported, not thrown.
            Files.write(content.getBytes(), file);
        } catch (Exception e) {
            TaskDispatcher.report(new LogWriter(player.getApplicationContext(), NAME, "Unable to save the temporary file to disk for " + mediaId), true);
        }
    }

    @Override
    public boolean isPlayable() {
        // Only the first blacklist entry whose mediaId matches this media's id is considered. Any
        // match makes this call return false. If that entry's expiry has passed, it is removed so
        // a later check can pass.
        boolean blacklisted = false;
        int mediaId = 0;
        try {
            // A non-numeric mediaId stays 0 and is then compared against entries with mediaId 0.
            mediaId = Integer.parseInt(this.mediaId);
        } catch (NumberFormatException e) {
        }

        String expiredKey = null;
        for (Map.Entry<String, ErrorStatus> pair : Blacklist.getInstance().entries.entrySet()) {
            if (pair.getValue().mediaId != mediaId) {
                continue;
            }

            boolean expired = (pair.getValue().expiry != null) && pair.getValue().expiry.isBefore(new LocalDateTime());
            blacklisted = true;
            if (expired) {
                expiredKey = pair.getKey();
            }
            break;
        }

        // Removal happens after the loop, so the map is not modified while it is being iterated.
        if (expiredKey != null) {
            Blacklist.getInstance().entries.remove(expiredKey);
        }
        return !blacklisted;
    }

    /**
     * Example: uri "page.html", width 1920, immediateStart true gives
     * "page.html?width=1920&visible=1". A uri that already has a query gets "&width=" instead. A
     * missing uri option throws NullPointerException.
     */
    public final String buildUrl(final boolean immediateStart) {
        final String visible = "&visible=" + (immediateStart ? "1" : "0");

        // the uri contains the start URI
        final String uri = options.get("uri");
        return uri + (uri.contains("?") ? "&width=" + width : "?width=" + width) + visible;
    }

    @Override
    public final View getView() {
        return webView;
    }

    @Override
    public final boolean isFinished() {
        // Reports true while a view exists, false once it has been destroyed or before it is
        // built.
        return webView != null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void initialiseWebView() {
        Timber.tag(NAME).i("initialiseWebView: %s", getDescription());

        if (!isReady()) {
            Timber.tag(NAME).w("initialiseWebView: %s, Media no longer initialised.", getDescription());
            return;
        }

        if (initialiseFinished) {
            Timber.tag(NAME).w("initialiseWebView: %s, already finished.", getDescription());
            return;
        }

        // We will next need to create the web view, set the client, configure the drawable bounds and add as a view.
        webView = new WebView(player);
        WebSettings webSettings = webView.getSettings();

        // Various settings
        webSettings.setJavaScriptEnabled(true);

        // Matching is case-insensitive. Unset, empty or unrecognised values all fall back to
        // ON_DEMAND.
        if (Strings.isNullOrEmpty(AppSettings.webViewPluginState) || AppSettings.webViewPluginState.equalsIgnoreCase("DEMAND")) {
            webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        } else if (AppSettings.webViewPluginState.equalsIgnoreCase("ON")) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        } else if (AppSettings.webViewPluginState.equalsIgnoreCase("OFF")) {
            webSettings.setPluginState(WebSettings.PluginState.OFF);
        } else {
            webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        webSettings.setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH);

        // Use the cache where it is valid
        if (useCache) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            // Load the content fresh (but does not clear the cache).
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadsImagesAutomatically(true);

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Allow media to autoplay
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Disable the scroll bars
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Transparent background, software layer depending on the hardware acceleration mode
        if (transparent) {
            // Transparent pages use a software layer unless the mode is 1. Opaque pages use one
            // only when the mode is 0. Any other case keeps the default layer.
            webView.setBackgroundColor(Color.TRANSPARENT);
            if (AppSettings.hardwareAccelerateWebViewMode != 1) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } else if (AppSettings.hardwareAccelerateWebViewMode == 0) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Log console messages and suppress JS alerts
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Timber.tag(NAME).w("jsAlert: %s. %s from %s", getDescription(), message, url);
                // Cancelling and returning true means no dialog is shown, so an alert cannot block
                // playback.
                result.cancel();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Timber.tag(NAME).i("console: %s. %s @ %s: %s", getDescription(), message.message(), message.lineNumber(), message.sourceId());
                // Returning true marks the message handled after it is logged here.
                return true;
            }
        });

        // Handle page loads, errors, authentication and loss of the render process
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // didCrash false means the renderer was stopped for memory rather than crashing.
                // The view is destroyed before returning true, so the dead view is not used again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!detail.didCrash()) {
                        Timber.tag(NAME).e("onRenderProcessGone: web view ran out of memory");
                    } else {
                        Timber.tag(NAME).e("onRenderProcessGone: web view crashed");
                    }
                } else {
                    Timber.tag(NAME).e("onRenderProcessGone: unknown reason");
                }

                destroyView();

                // A restart is posted only while the widget is still started.
                if (player != null && started) {
                    player.runOnUiThread(restartRunnable);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Timber.tag(NAME).e("onReceivedError: %s, Code = %s, Description = %s", failingUrl, errorCode, description);

                // With a trigger set, the view is hidden but kept; without one, it is destroyed.
                if (!Strings.isNullOrEmpty(pageLoadErrorTrigger)) {
                    // Hide the view and fire the configured trigger
                    Timber.tag(NAME).i("onReceivedError: processing page load trigger %s", pageLoadErrorTrigger);
                    view.setVisibility(View.GONE);
                    EventBus.getDefault().post(new WebHookTriggerActionEvent(pageLoadErrorTrigger, 0));
                } else {
                    // remove the view immediately
                    Timber.tag("Scene").i("onReceivedError: removing view on web view error.");
                    destroyView();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String uri) {
                // Returning false lets the WebView itself load every navigation.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Timber.tag(NAME).i("onPageFinished: %s, url: %s", getDescription(), url);

                // A preloaded page only signals visibility once playback has started. Before that,
                // startWebView signals it later.
                if (started) {
                    setVisible();
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Credentials come from the username and password options. If either is missing,
                // the NullPointerException is caught; if either is empty, nothing is sent.
                try {
                    String username = options.get("username");
                    String password = options.get("password");

                    if (!username.isEmpty() && !password.isEmpty()) {
                        handler.proceed(username, password);
                    }
                } catch (NullPointerException e) {
                    // no username password options
                }
            }
        });

        // The view starts off screen; startWebView later moves it to the widget bounds.
        positionOffScreen(region.getBounds());

        // Add the web view to the scene
        addViewToScene();

        // If we're preNavigating or already started then load the URL now
        if (preNavigate || this.started) {
            navigated = true;
            // visible=1 when started or forced visible off screen. A plain pre-navigation loads
            // with visible=0.
            webView.loadUrl(buildUrl(started || forceVisibleOffScreen));
        }

        // navigated is already true here, so startWebView does not load the page a second time.
        if (started) {
            // Do we want to start now rather than wait
            startWebView();
        }

        // Set last, because start checks it to decide whether to call startWebView itself.
        initialiseFinished = true;
    }

    /**
     * Loads the page if it has not navigated yet, then places the view with the transIn animation
     * or directly. Visibility is signalled when the animation ends, or at once for a page that was
     * already loaded. A page loaded here signals from onPageFinished instead.
     */
    public final void startWebView() {
        Timber.tag(NAME).i("startWebView: %s", getDescription());

        boolean alreadyNavigated = true;
        if (!navigated) {
            String uri = buildUrl(true);
            Timber.tag(NAME).i("startWebView: %s, loading %s", getDescription(), uri);
            navigated = true;
            this.webView.loadUrl(uri);
            alreadyNavigated = false;
        }

        // Set the position of the widget
        boolean animated = false;
        if (options.has("transIn")) {
            try {
                // Any failure while building or starting the animation falls back to direct
                // placement below.
                Bounds b = new Bounds(top, left, width, height);
                AnimatorSet animatorSet = options.buildInTransition(region.layout.bounds, webView, b);

                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisible();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animatorSet.start();
                animated = true;
            } catch (Exception e) {
                animated = false;
            }
        }

        if (!animated) {
            // Simply change the layout params of the webview to the final position
            AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(width, height, left, top);
            webView.setLayoutParams(lp);
            // A freshly loaded page is made visible once it has finished loading
            if (alreadyNavigated) {
                setVisible();
            }
        }
    }

    /**
     * Calls the page's setVisible hook only if the page defines it. Does nothing once the view has
     * been destroyed.
     */
    public final void setVisible() {
        if (webView != null) {
            webView.evaluateJavascript("if (typeof xiboIC !== 'undefined') {xiboIC.setVisible();}", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Timber.tag(NAME).i("Actioned: %s", getDescription());
                }
            });
        }
    }

    /**
     * Reads the bundled HTML template asset as UTF-8. Line breaks are dropped, so lines are joined
     * directly. IO errors are rethrown unchecked.
     */
    public final String readTemplate() throws IOException {
        try {
            AssetManager assetManager = player.getAssets();
            InputStream inputStream = assetManager.open("xibo.html");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder stringBuilder = new StringBuilder();

            String receiveString;
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }

            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();

            return stringBuilder.toString();
        } catch (Throwable t) {
            throw WebViewMedia.<RuntimeException>sneakyThrow(t);
        }
    }

    public final String buildScriptTags() {
        File filesDir = player.getFilesDir();

        StringBuilder scriptTags = new StringBuilder();
        // Script sources are absolute paths in the app files directory, with no scheme.
        scriptTags.append("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.min.js\"></script>");
        scriptTags.append("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery-cycle.min.js\"></script>");
        scriptTags.append("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.marquee.js\"></script>");
        scriptTags.append("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.fittext.js\"></script>");
        scriptTags.append("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_xibo-text-render.js\"></script>");

        return scriptTags.toString();
    }

    @Override
    public void destroy() {
        Timber.tag(NAME).i("preDestroy: %s", getDescription());
        destroyView();
        super.destroy();
    }

    /**
     * Does nothing once webView is null. The finally block nulls webView even if teardown throws.
     * The view is paused and cleared, removed from the scene, and only then destroyed.
     */
    public final void destroyView() {
        Timber.tag(NAME).i("destroyView: %s", getDescription());
        if (this.webView != null) {
            try {
                try {
                    try {
                        this.webView.onPause();
                        this.webView.removeAllViews();
                        this.webView.destroyDrawingCache();
                    } catch (Exception e) {
                        Timber.tag(NAME).e("destroyView: %s, clear resources error: %s", getDescription(), e.getMessage());
                    }

                    // Clean up the web view
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        this.webView.loadUrl("about:blank");
                    }

                    removeViewFromScene();

                    this.webView.destroy();
                } catch (Exception e) {
                    Timber.tag(NAME).e("destroyView: %s, error: %s", getDescription(), e.getMessage());
                }
            } finally {
                this.webView = null;
            }
        }
    }

    @Override
    public void markFinished() {
        // Prepare this web page ahead of its start
        Timber.tag(NAME).i("preLoad: %s", getDescription());

        // While suspended, the request is only recorded and the preload happens later.
        if (this.suspended) {
            // Not yet, but preload should happen as soon as possible
            Timber.tag(NAME).i("preLoad: %s, still stopping", getDescription());
            this.preloadRequested = true;
            return;
        }

        started = false;
        initialiseFinished = false;
        navigated = false;
        // Setting this stops a start that arrives before the posted initialise from building a
        // second view. That start only sets started, and the posted initialise then navigates
        // visibly.
        this.initialiseStarted = true;
        // Pre-navigation and forced visibility apply only when the option equals 1.
        this.preNavigate = options.getInt(0, "isPreNavigate") == 1;
        this.forceVisibleOffScreen = options.getInt(0, "isForceVisibleOffScreen") == 1;
        this.pageLoadErrorTrigger = options.getOrDefault("pageLoadErrorTrigger", null);

        Timber.tag(NAME).i("preLoad: %s, preNavigate: %s", getDescription(), preNavigate);

        // Need to invoke this on the UI thread.
        this.player.runOnUiThread(this::initialiseWebView);

        // finished is set right away, before the posted initialise has built the view.
        finished = true;
    }

    /** Rethrows a checked exception without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
