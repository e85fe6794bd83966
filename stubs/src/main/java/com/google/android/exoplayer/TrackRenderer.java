package com.google.android.exoplayer;

/**
 * Stands in for ExoPlayer 1's TrackRenderer: what the player prepares to play one track and sends
 * messages to.
 */
public abstract class TrackRenderer {
    /**
     * Prepares the renderer to play track {@code track}; returns the track's duration in milliseconds,
     * or {@link ExoPlayer#UNKNOWN_TIME}.
     */
    protected abstract long prepare(int track) throws ExoPlaybackException;

    // The stand-in neither draws nor sounds: the surface and the volume sent are left unused
    public void handleMessage(int messageType, Object message) {
    }
}
