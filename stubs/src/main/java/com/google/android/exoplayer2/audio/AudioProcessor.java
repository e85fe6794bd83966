package com.google.android.exoplayer2.audio;

import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer 2's AudioProcessor: takes the audio an audio renderer plays.
 */
public interface AudioProcessor {
    /** Tells the format of the audio to come; returns whether the processor takes it. */
    boolean configure(int sampleRateHz, int channelCount, int encoding);

    /** Takes the audio from {@code buffer}'s position to its limit. */
    void queueInput(ByteBuffer buffer);
}
