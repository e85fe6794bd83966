package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's HttpDataSource: only its Factory.
 */
public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
    }
}
