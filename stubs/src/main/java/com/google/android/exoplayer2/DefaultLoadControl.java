package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

/**
 * Stand-in for ExoPlayer 2's DefaultLoadControl: the buffering settings a player is built with.
 * The stand-in player reads its media at once, so they are not used.
 */
public class DefaultLoadControl {
    /**
     * Ignores every argument, unlike ExoPlayer.
     */
    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
                              long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
    }
}
