package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's DefaultAllocator, that a DefaultLoadControl is built with.
 */
public final class DefaultAllocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
