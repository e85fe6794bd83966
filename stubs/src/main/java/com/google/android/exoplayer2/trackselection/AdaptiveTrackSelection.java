package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * Stand-in for ExoPlayer 2's AdaptiveTrackSelection: only its Factory, that a DefaultTrackSelector is built with.
 */
public final class AdaptiveTrackSelection {
    public static final class Factory {
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }

    private AdaptiveTrackSelection() {}
}
