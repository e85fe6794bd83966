package com.google.android.exoplayer;

/**
 * Stands in for ExoPlayer 1's ExoPlaybackException: what the player reports to its listeners when a
 * renderer fails to play its track.
 */
public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
