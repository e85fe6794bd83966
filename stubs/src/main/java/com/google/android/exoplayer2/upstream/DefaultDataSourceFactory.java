/*
 * All arguments are ignored, and it creates no data source.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory (see DataSource).
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter listener,
                                    HttpDataSource.Factory baseDataSourceFactory) {
    }
}
