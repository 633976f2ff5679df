package app.media.session;

import android.net.Uri;
import android.os.Bundle;

import events.EventListener;

import extract.PeriodFormatting;
import extract.TickerWidget;

import player.LocalVideoWidget;
import player.MediaItem;

import util.LayoutRunner;

public final class RequestBundleCodec implements TickerWidget, LocalVideoWidget.Callback, LayoutRunner.Callback {
    @Override
    public final PeriodFormatting[] createExtractors() {
        return new PeriodFormatting[]{new ChunkExtractor()};
    }


    @Override
    public final LocalVideoWidget fromBundle(Bundle bundle) {
        Uri uri = bundle.getParcelable(MediaItem.Properties.KEY_URI);
        uri.getClass();
        String string = bundle.getString(MediaItem.Properties.KEY_TITLE);
        String string2 = bundle.getString(MediaItem.Properties.KEY_DESCRIPTION);
        int i = bundle.getInt(MediaItem.Properties.KEY_WIDTH, 0);
        int i2 = bundle.getInt(MediaItem.Properties.KEY_HEIGHT, 0);
        String string3 = bundle.getString(MediaItem.Properties.KEY_MIME_TYPE);
        String string4 = bundle.getString(MediaItem.Properties.KEY_ARTWORK);
        Uri uri2 = uri;
        MediaItem.Properties.Builder uri3 = new MediaItem.Properties.Builder(uri2);
        uri3.title = string;
        uri3.description = string2;
        uri3.width = i;
        uri3.height = i2;
        uri3.mimeType = string3;
        uri3.artwork = string4;
        return new MediaItem.Properties(uri3);
    }

    @Override
    public final void invoke(Object obj) {
        ((EventListener) obj).getClass();
    }

    public RequestBundleCodec() {
    }

    public RequestBundleCodec(EventListener.EventInfo eventInfo, boolean z) {
    }
}
