package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2's DefaultDashChunkSource: only its Factory, that a DashMediaSource is built with.
 */
public final class DefaultDashChunkSource {
    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }

    private DefaultDashChunkSource() {}
}
