package com.google.android.exoplayer2.metadata;

/**
 * Stand-in for ExoPlayer 2's MetadataRenderer: only its Output, that a player hands the media's metadata to.
 * The stand-in player reads no metadata track.
 */
public final class MetadataRenderer {
    public interface Output {
        void onMetadata(Metadata metadata);
    }

    private MetadataRenderer() {}
}
