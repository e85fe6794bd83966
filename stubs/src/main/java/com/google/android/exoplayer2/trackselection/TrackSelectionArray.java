package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2's TrackSelectionArray, a type of ExoPlayer.EventListener's; the stand-in player reports none.
 */
public final class TrackSelectionArray {
}
