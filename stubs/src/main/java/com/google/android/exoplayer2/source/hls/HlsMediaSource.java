/*
 * The data source factory goes unused, and the manifest uri goes straight to MediaExtractor.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2's HlsMediaSource: an HLS stream (see MediaSource).
 */
public final class HlsMediaSource extends MediaSource {
    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          AdaptiveMediaSourceEventListener eventListener) {
        super(manifestUri, eventHandler, eventListener::onLoadError);
    }
}
