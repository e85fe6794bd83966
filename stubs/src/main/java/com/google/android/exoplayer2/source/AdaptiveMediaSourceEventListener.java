package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2's AdaptiveMediaSourceEventListener: told of the load errors of an HLS, DASH or
 * SmoothStreaming media source.
 */
public interface AdaptiveMediaSourceEventListener {
    void onLoadError(IOException error);
}
