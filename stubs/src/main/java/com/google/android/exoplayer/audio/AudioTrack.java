package com.google.android.exoplayer.audio;

import java.nio.ByteBuffer;

/**
 * Stands in for ExoPlayer 1's audio.AudioTrack as this project's fork had it (open to extension): where an
 * audio renderer hands its samples. The stand-in has no sound output, so a buffer handed to it is consumed.
 */
public class AudioTrack {
    public static final int RESULT_BUFFER_CONSUMED = 2;

    public static class WriteException extends Exception {
    }

    public AudioTrack() {
    }

    public int handleBuffer(ByteBuffer buffer, int offset, int size, long presentationTimeUs) throws WriteException {
        return RESULT_BUFFER_CONSUMED;
    }
}
