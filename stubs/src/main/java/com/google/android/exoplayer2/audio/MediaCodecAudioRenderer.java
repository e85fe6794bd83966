/*
 * enable reads the whole track into memory before playback, and the processors' output is never
 * taken, whereas the real renderer pulls samples from a SampleStream during playback and writes
 * the processed audio to an AudioTrack.
 */
package com.google.android.exoplayer2.audio;

import android.media.MediaExtractor;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.MediaClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer 2's MediaCodecAudioRenderer: plays an audio track by handing its sample bytes,
 * taken as 16-bit PCM (no decoding), to the audio processors as the playback position reaches them.
 * Its audio clock drives the playback position.
 */
public class MediaCodecAudioRenderer implements Renderer {
    private final Handler eventHandler;
    private final AudioRendererEventListener eventListener;
    private final AudioProcessor[] audioProcessors;
    private final MediaClock clock = new MediaClock();
    private byte[] samples;
    private int sampleRate;
    private int frameSize;
    private int played;

    public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector,
                                   DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                   boolean playClearSamplesWithoutKeys, Handler eventHandler,
                                   AudioRendererEventListener eventListener, AudioCapabilities audioCapabilities,
                                   AudioProcessor... audioProcessors) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.audioProcessors = audioProcessors;
    }

    @Override
    public void enable(final Format format, MediaExtractor extractor, int track) throws ExoPlaybackException {
        if (format.sampleRate == Format.NO_VALUE || format.channelCount == Format.NO_VALUE) {
            throw new ExoPlaybackException(new IllegalArgumentException("Audio format not playable: " + format));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        extractor.selectTrack(track);
        for (int size; (size = extractor.readSampleData(buffer, 0)) >= 0; extractor.advance()) {
            bytes.write(buffer.array(), 0, size);
            buffer.clear();
        }
        extractor.unselectTrack(track);
        samples = bytes.toByteArray();
        sampleRate = format.sampleRate;
        frameSize = format.channelCount * 2;
        played = 0;
        for (AudioProcessor audioProcessor : audioProcessors) {
            audioProcessor.configure(format.sampleRate, format.channelCount, C.ENCODING_PCM_16BIT);
        }
        eventHandler.post(() -> eventListener.onAudioInputFormatChanged(format));
    }

    @Override
    public void render(long positionUs) {
        int end = offset(positionUs);
        if (end > played) {
            for (AudioProcessor audioProcessor : audioProcessors) {
                audioProcessor.queueInput(ByteBuffer.wrap(samples, played, end - played));
            }
            played = end;
        }
    }

    @Override
    public void resetPosition(long positionUs) {
        played = offset(positionUs);
    }

    @Override
    public MediaClock getMediaClock() {
        return clock;
    }

    // offset of the sample frame at positionUs
    private int offset(long positionUs) {
        return (int) Math.min(samples.length, positionUs * sampleRate / 1000000L * frameSize);
    }
}
