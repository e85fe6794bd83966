package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2's TrackGroupArray, a type of ExoPlayer.EventListener's; the stand-in player reports none.
 */
public final class TrackGroupArray {
}
