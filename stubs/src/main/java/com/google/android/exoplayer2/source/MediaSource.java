package com.google.android.exoplayer2.source;

import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Stand-in for ExoPlayer 2's MediaSource: the media at a uri, whose tracks every media source type reads
 * through android.media.MediaExtractor. When it can't, the load error goes to the source's event listener.
 */
public abstract class MediaSource {
    private final Uri uri;
    private final Handler eventHandler;
    private final Consumer<IOException> loadErrorListener;

    protected MediaSource(Uri uri, Handler eventHandler, Consumer<IOException> loadErrorListener) {
        this.uri = uri;
        this.eventHandler = eventHandler;
        this.loadErrorListener = loadErrorListener;
    }

    /** Returns an extractor over the tracks of the media; the caller releases it. */
    public MediaExtractor open() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(uri.toString());
            if (extractor.getTrackCount() == 0) {
                throw new IOException(getClass().getSimpleName() + " read no track from " + uri);
            }
            return extractor;
        } catch (final IOException e) {
            extractor.release();
            eventHandler.post(() -> loadErrorListener.accept(e));
            throw e;
        }
    }
}
