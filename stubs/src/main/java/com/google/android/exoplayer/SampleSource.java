package com.google.android.exoplayer;

import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stands in for ExoPlayer 1's SampleSource: where the renderers read the format and the samples of
 * their track.
 */
public interface SampleSource {
    MediaFormat getFormat(int track) throws IOException;

    /**
     * Reads the next sample of track {@code track} into {@code buffer} (from 0 to its limit); returns the
     * sample's time in microseconds, or -1 after the last sample.
     */
    long readData(int track, ByteBuffer buffer) throws IOException;
}
