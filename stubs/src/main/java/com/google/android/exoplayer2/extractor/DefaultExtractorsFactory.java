package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer 2's DefaultExtractorsFactory; the stand-in's media sources read their tracks
 * through android.media.MediaExtractor.
 */
public final class DefaultExtractorsFactory {
}
