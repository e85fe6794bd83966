package com.google.android.exoplayer2.decoder;

/**
 * Stand-in for ExoPlayer 2's DecoderCounters, a type of the video renderer events; the stand-in decodes nothing.
 */
public final class DecoderCounters {
}
