package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory (see DataSource).
 */
public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter listener) {
    }
}
