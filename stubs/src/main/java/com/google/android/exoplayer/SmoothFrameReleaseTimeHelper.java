package com.google.android.exoplayer;

/**
 * Stands in for ExoPlayer 1's SmoothFrameReleaseTimeHelper: the frame release timing handed to the video
 * renderer. The stand-in draws no frames, so there is nothing to time.
 */
public class SmoothFrameReleaseTimeHelper {
    /**
     * Ignores both arguments, unlike ExoPlayer.
     */
    public SmoothFrameReleaseTimeHelper(float primaryDisplayRefreshRate, boolean usePrimaryDisplayVsync) {
    }
}
