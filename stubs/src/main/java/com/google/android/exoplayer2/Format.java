package com.google.android.exoplayer2;

import android.media.MediaFormat;

/**
 * Stand-in for ExoPlayer 2's Format: a track's mime type, video size, audio sample rate and channel count,
 * read from the track's android.media.MediaFormat (NO_VALUE when the track does not give it).
 */
public final class Format {
    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final int sampleRate;
    public final int channelCount;

    /**
     * Built from a MediaFormat. ExoPlayer's Format has no such constructor.
     */
    public Format(MediaFormat format) {
        sampleMimeType = format.getString(MediaFormat.KEY_MIME);
        width = get(format, MediaFormat.KEY_WIDTH);
        height = get(format, MediaFormat.KEY_HEIGHT);
        sampleRate = get(format, MediaFormat.KEY_SAMPLE_RATE);
        channelCount = get(format, MediaFormat.KEY_CHANNEL_COUNT);
    }

    private static int get(MediaFormat format, String key) {
        return format.containsKey(key) ? format.getInteger(key) : NO_VALUE;
    }

    @Override
    public String toString() {
        return sampleMimeType + " " + width + "x" + height + " " + sampleRate + "Hz " + channelCount + "ch";
    }
}
