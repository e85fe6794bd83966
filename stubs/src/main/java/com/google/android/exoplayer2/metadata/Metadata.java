package com.google.android.exoplayer2.metadata;

/**
 * Stand-in for ExoPlayer 2's Metadata, what a metadata output receives.
 */
public final class Metadata {
}
