package com.google.android.exoplayer.audio;

import java.nio.ByteBuffer;

/**
 * Stands in for ExoPlayer 1's audio.AudioTrack as this project's fork had it (open to extension): where an
 * audio renderer hands its samples. The stand-in has no sound output; as the library's track, a call takes at
 * most the room of its buffer (32 KiB) and keeps the rest of a larger buffer for the next calls, which are handed
 * the same buffer again: only the call that takes its last bytes returns RESULT_BUFFER_CONSUMED.
 */
public class AudioTrack {
    public static final int RESULT_BUFFER_CONSUMED = 2;
    private static final int ROOM = 32 * 1024;
    private int remaining = 0;

    public static class WriteException extends Exception {
    }

    public AudioTrack() {
    }

    public int handleBuffer(ByteBuffer buffer, int offset, int size, long presentationTimeUs) throws WriteException {
        if (remaining == 0) {
            remaining = size;
        }
        // Ignores the bytes and the offset, unlike ExoPlayer, which writes them to a platform
        // AudioTrack.
        remaining -= Math.min(remaining, ROOM);
        return remaining == 0 ? RESULT_BUFFER_CONSUMED : 0;
    }
}
