package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's DataSource: only its Factory, that media sources are built with.
 * The stand-in's media sources read through android.media.MediaExtractor.
 */
public interface DataSource {
    interface Factory {
    }
}
