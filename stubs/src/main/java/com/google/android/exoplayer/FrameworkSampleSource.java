/*
 * Each track gets its own lazily opened MediaExtractor, and readData returns the sample time in
 * microseconds, or -1 at the end, where the real readData fills a SampleHolder and returns a
 * result code.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Stands in for ExoPlayer 1's FrameworkSampleSource: reads the tracks of a uri with
 * android.media.MediaExtractor, one extractor a track, opened when its renderer first reads.
 */
public class FrameworkSampleSource implements SampleSource {
    private final Context context;
    private final Uri uri;
    private final Map<String, String> headers;
    private final MediaExtractor[] extractors;

    public FrameworkSampleSource(Context context, Uri uri, Map<String, String> headers, int downstreamRendererCount) {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
        extractors = new MediaExtractor[downstreamRendererCount];
    }

    private MediaExtractor extractor(int track) throws IOException {
        if (extractors[track] == null) {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(context, uri, headers);
            extractor.selectTrack(track);
            extractors[track] = extractor;
        }
        return extractors[track];
    }

    @Override
    public MediaFormat getFormat(int track) throws IOException {
        return extractor(track).getTrackFormat(track);
    }

    @Override
    public long readData(int track, ByteBuffer buffer) throws IOException {
        MediaExtractor extractor = extractor(track);
        buffer.clear();
        int size = extractor.readSampleData(buffer, 0);
        if (size < 0) {
            return -1;
        }
        buffer.position(0);
        buffer.limit(size);
        long timeUs = extractor.getSampleTime();
        extractor.advance();
        return timeUs;
    }
}
