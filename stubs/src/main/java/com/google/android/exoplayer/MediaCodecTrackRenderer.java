package com.google.android.exoplayer;

import android.media.MediaFormat;

/**
 * Stands in for ExoPlayer 1's MediaCodecTrackRenderer: a renderer that plays one track of a sample source.
 * No codec is run: the audio and video renderers get the track's format and its samples as they are read.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {
    public static class DecoderInitializationException extends Exception {
        public String diagnosticInfo;
    }

    protected final SampleSource source;

    protected MediaCodecTrackRenderer(SampleSource source) {
        this.source = source;
    }

    @Override
    protected long prepare(int track) throws ExoPlaybackException {
        try {
            MediaFormat format = source.getFormat(track);
            onPrepared(track, format);
            return format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) / 1000 : ExoPlayer.UNKNOWN_TIME;
        } catch (Exception e) {
            throw new ExoPlaybackException(e);
        }
    }

    protected abstract void onPrepared(int track, MediaFormat format) throws Exception;
}
