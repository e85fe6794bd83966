package com.google.android.exoplayer2.mediacodec;

/**
 * Stand-in for ExoPlayer 2's MediaCodecSelector; the stand-in's renderers use no codec.
 */
public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {};
}
