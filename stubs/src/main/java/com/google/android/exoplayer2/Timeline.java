package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's Timeline, a type of ExoPlayer.EventListener's; the stand-in player reports none.
 */
public abstract class Timeline {
}
