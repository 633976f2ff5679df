/*
 * Logs the value delivered to a WebView ValueCallback together with the media's description; it
 * does nothing else with the value.
 */
package app.media;

import android.webkit.ValueCallback;

import timber.log.Timber;

/**
 * Callback for SetVisible
 */
public final class VisibleCallback implements ValueCallback {
    public final WebViewMedia media;

    public VisibleCallback(WebViewMedia media) {
        this.media = media;
    }

    @Override
    public final void onReceiveValue(Object value) {
        Timber.tag("XFA:WebView").i("xiboIcSetVisible: %s, callback: %s", media.getDescription(), (String) value);
    }
}
