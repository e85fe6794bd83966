package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer 2's FrameworkMediaCrypto, the type of a DrmSessionManager's sessions.
 */
public final class FrameworkMediaCrypto {
}
