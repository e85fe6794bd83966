package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2's DefaultTrackSelector. The stand-in player gives the media's audio tracks to its
 * audio renderers in turn.
 */
public class DefaultTrackSelector {
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
