package com.google.android.exoplayer.drm;

/**
 * Stands in for ExoPlayer 1's DrmSessionManager: the renderers take one; the project plays clear content
 * and passes none.
 */
public interface DrmSessionManager {
}
