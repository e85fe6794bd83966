package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer 2's DrmSessionManager; the stand-in plays clear media only.
 */
public interface DrmSessionManager<T> {
}
