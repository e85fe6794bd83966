package com.google.android.exoplayer;

import android.media.MediaFormat;
import android.os.Handler;

import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;

import java.nio.ByteBuffer;

/**
 * Stands in for ExoPlayer 1's MediaCodecAudioTrackRenderer as this project's fork had it (an assignable
 * audioTrack, an overridable isTimeSource()): plays an audio track of a sample source by handing its
 * samples, in order, to its audioTrack once prepared, each buffer again until the track has taken all of it
 * (RESULT_BUFFER_CONSUMED). Nothing is decoded: the samples are the track's bytes as MediaExtractor reads
 * them. The player's clock is the system clock, whatever isTimeSource() says.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    public static final int MSG_SET_VOLUME = 1;

    // The stand-in reports no audio events
    public interface EventListener {
    }

    protected AudioTrack audioTrack = new AudioTrack();

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        this(source, null, true);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
        this(source, null, true, eventHandler, eventListener);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys) {
        this(source, drmSessionManager, playClearSamplesWithoutKeys, null, null);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
        // Drops the DRM manager, handler and listener, unlike ExoPlayer, which keeps them.
        super(source);
    }

    protected boolean isTimeSource() {
        return true;
    }

    @Override
    protected void onPrepared(int track, MediaFormat format) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        // Hands over every sample during prepare, unlike ExoPlayer, which feeds samples as
        // playback advances.
        for (long timeUs = source.readData(track, buffer); timeUs >= 0; timeUs = source.readData(track, buffer)) {
            while ((audioTrack.handleBuffer(buffer, 0, buffer.limit(), timeUs) & AudioTrack.RESULT_BUFFER_CONSUMED) == 0) {
            }
        }
    }
}
