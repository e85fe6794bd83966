/*
 * Both factories go unused, and MediaSource hands the uri straight to MediaExtractor.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2's ExtractorMediaSource: a media file (see MediaSource).
 */
public final class ExtractorMediaSource extends MediaSource {
    public interface EventListener {
        void onLoadError(IOException error);
    }

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        super(uri, eventHandler, eventListener::onLoadError);
    }
}
