package com.google.android.exoplayer2;

import android.media.MediaExtractor;

import com.google.android.exoplayer2.util.MediaClock;

/**
 * Stand-in for ExoPlayer 2's Renderer: plays one track of the prepared media along the playback position.
 */
public interface Renderer {
    /** Takes the track {@code track} of {@code extractor}, described by {@code format}. */
    void enable(Format format, MediaExtractor extractor, int track) throws ExoPlaybackException;

    /** Plays the track up to {@code positionUs}. */
    void render(long positionUs);

    /** Plays on from {@code positionUs} after a seek. */
    void resetPosition(long positionUs);

    /** The clock that drives the playback position, or null when the renderer does not drive it. */
    MediaClock getMediaClock();
}
