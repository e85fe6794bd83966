package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2's DefaultSsChunkSource: only its Factory, that an SsMediaSource is built with.
 */
public final class DefaultSsChunkSource {
    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }

    private DefaultSsChunkSource() {}
}
