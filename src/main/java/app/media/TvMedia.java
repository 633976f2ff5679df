package app.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvView;
import android.net.Uri;
import android.view.View;
import android.widget.AbsoluteLayout;

import org.joda.time.LocalDateTime;

import app.layout.Bounds;
import logging.Blacklist;
import app.diagnostics.ErrorStatus;
import timber.log.Timber;
import app.settings.AppStatus;
import tv.TvInputRegistry;

/**
 * Shows a passthrough TV input in the region. markReady picks tvInputId and leaves it null when
 * the requested source is absent.
 */
public class TvMedia extends MediaWidget {
    public TvView tvView;
    public String tvInputId;

    @SuppressLint("WrongConstant")
    @Override
    public final void start(int newPosition) {
        // newPosition is not used, and the base is always started from 0. This relies on markReady
        // having set tvInputId.
        tvView = new TvView(player);
        tvView.tune(tvInputId, Uri.parse("content://android.media.tv/channel/1"));

        // Layout params are applied before the view is added to the scene, so it is added already
        // sized and placed.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, left, top);
        tvView.setLayoutParams(params);

        addViewToScene();
        // Call the base
        super.start(0);
    }

    @Override
    public final void stop() {
        // stop can run before start has created the view, hence the null check.
        if (tvView != null) {
            tvView.setVisibility(View.GONE);
        }

        removeViewFromScene();
        super.stop();
    }

    @Override
    public boolean isPlayable() {
        if (!isReady()) {
            return false;
        }
        return AppStatus.isTelevision;
    }

    @Override
    public final View getView() {
        return tvView;
    }

    @Override
    public final boolean isFinished() {
        return tvView != null;
    }

    @Override
    public final void markReady() {
        // Check to see if we are full screen - if we are we are expected to use the whole screen.
        if (options.getOrDefault("showFullScreen", "0").equals("1")) {
            // Full screen replaces the region geometry with the whole display bounds.
            Bounds displayBounds = region.layout.getBounds();
            top = displayBounds.y;
            left = displayBounds.x;
            width = displayBounds.width;
            height = displayBounds.height;
        }

        String source = options.getOrDefault("sourceId", "HDMI");
        Context applicationContext = player.getApplicationContext();
        TvInputRegistry registry;
        // The shared registry is created at most once. Locking on the class keeps two widgets from
        // building separate instances at the same time.
        synchronized (TvInputRegistry.class) {
            if (TvInputRegistry.instance == null) {
                TvInputRegistry.instance = new TvInputRegistry(applicationContext);
            }
            registry = TvInputRegistry.instance;
        }

        // Load the visible passthrough inputs, keeping the first input of each type
        if (registry.inputs.size() == 0) {
            // Inputs are read only while the cache is empty, so an input attached later is not
            // seen until the cache is emptied. A device with no visible passthrough input rescans
            // on every call.
            registry.inputs.clear();
            for (TvInputInfo info : ((TvInputManager) registry.context.getSystemService("tv_input")).getTvInputList()) {
                if (info.isPassthroughInput() && !info.isHidden(registry.context)) {
                    Timber.tag("TvInfo").d("reloadInputs: found %s", info.getId());
                    // When several inputs share a type, the first one listed wins.
                    if (!registry.inputs.containsKey(info.getType())) {
                        registry.inputs.put(info.getType(), info.getId());
                    }
                }
            }
        }

        // Map the source name onto a TV input type
        int inputType;
        // Source names match case-insensitively. "hdmi", the default, and any unrecognised name
        // all fall to TYPE_HDMI.
        switch (source.toLowerCase()) {
            case "dp":
                inputType = TvInputInfo.TYPE_DISPLAY_PORT;
                break;
            case "dvi":
                inputType = TvInputInfo.TYPE_DVI;
                break;
            case "ops":
                inputType = TvInputInfo.TYPE_OTHER;
                break;
            case "rgb":
                inputType = 1004;
                break;
            default:
                inputType = TvInputInfo.TYPE_HDMI;
                break;
        }

        // This is null when the device has no input of that type, and the widget is only marked
        // ready when it is not null.
        tvInputId = registry.inputs.getOrDefault(inputType, null);

        // Report a source this device doesn't have.
        if (tvInputId == null) {
            // A numeric media id is reported as the status's media id. Anything else reports 0.
            int numericMediaId = 0;
            try {
                numericMediaId = Integer.parseInt(mediaId);
            } catch (NumberFormatException e) {
                numericMediaId = 0;
            }

            ErrorStatus status = new ErrorStatus(2001, source + " not available on this device", new LocalDateTime().plusSeconds(3600), numericMediaId);
            status.key = "tvsource_" + source;
            Blacklist.add(status);
        }

        Timber.tag("AndroidTVVideoIn").d("initialize: source set to %s", tvInputId);

        // Are we ready?
        setReady(tvInputId != null);
    }
}
