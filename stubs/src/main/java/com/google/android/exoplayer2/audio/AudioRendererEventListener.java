package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.Format;

/**
 * Stand-in for ExoPlayer 2's AudioRendererEventListener: told of the format of the audio a renderer plays.
 */
public interface AudioRendererEventListener {
    void onAudioInputFormatChanged(Format format);
}
