package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's ExoPlaybackException: the error that stops a player, with its cause.
 */
public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
