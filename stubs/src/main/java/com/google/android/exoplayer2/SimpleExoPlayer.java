/*
 * The track selector, load control, DRM session manager and video joining time go unused, only
 * audio renderers are built, and loading and rendering run on the creating thread's looper,
 * whereas the real player also builds video, text and metadata renderers and works on its own
 * playback thread.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2's SimpleExoPlayer, a plain player. Its constructor builds the audio renderers through
 * the overridable buildAudioProcessors() and buildAudioRenderers(). prepare() reads the media source's tracks
 * (IDLE, BUFFERING, then READY), gives the audio tracks to the audio renderers in turn and reports the video
 * track's size. While it plays, the renderers play along the position of the first enabled renderer's media
 * clock, or of the player's own clock, until the duration (ENDED). A seek goes through BUFFERING to READY.
 * The listeners are called on the looper of the thread that created the player. There is no video decoding
 * and no audio output.
 */
public class SimpleExoPlayer implements ExoPlayer {
    public static final int EXTENSION_RENDERER_MODE_ON = 1;

    public @interface ExtensionRendererMode {
    }

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final Handler handler = new Handler(Looper.myLooper());
    private final ArrayList<Renderer> renderers = new ArrayList<>();
    private final ArrayList<Renderer> enabledRenderers = new ArrayList<>();
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final MediaClock standaloneClock = new MediaClock();
    private final Runnable work = this::doSomeWork;
    private MediaClock clock = standaloneClock;
    private VideoListener videoListener;
    private AudioRendererEventListener audioDebugListener;
    private VideoRendererEventListener videoDebugListener;
    private Surface surface;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady = false;
    private long durationMs = C.TIME_UNSET;

    protected SimpleExoPlayer(Context context, DefaultTrackSelector trackSelector, DefaultLoadControl loadControl,
                              DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                              @ExtensionRendererMode int extensionRendererMode, long allowedVideoJoiningTimeMs) {
        AudioRendererEventListener audioEvents = format -> {
            if (audioDebugListener != null) {
                audioDebugListener.onAudioInputFormatChanged(format);
            }
        };
        buildAudioRenderers(context, handler, drmSessionManager, extensionRendererMode, audioEvents,
                buildAudioProcessors(), renderers);
    }

    protected AudioProcessor[] buildAudioProcessors() {
        return new AudioProcessor[0];
    }

    // no extension renderer is available here: one MediaCodecAudioRenderer
    protected void buildAudioRenderers(Context context, Handler mainHandler,
                                       DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                       @ExtensionRendererMode int extensionRendererMode,
                                       AudioRendererEventListener eventListener, AudioProcessor[] audioProcessors,
                                       ArrayList<Renderer> out) {
        out.add(new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT, drmSessionManager, true, mainHandler,
                eventListener, AudioCapabilities.getCapabilities(context), audioProcessors));
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        audioDebugListener = listener;
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListener = listener;
    }

    // no metadata track is read here: nothing is ever output
    public void setMetadataOutput(MetadataRenderer.Output output) {
    }

    // there is no audio output here
    public void setVolume(float volume) {
    }

    /**
     * The surface is read only by load, which fires onRenderedFirstFrame if a surface was set by
     * then, and nothing is drawn on it, whereas the real player hands it to its video renderer.
     */
    public synchronized void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public synchronized void prepare(final MediaSource mediaSource) {
        setPlaybackState(STATE_BUFFERING);
        handler.post(() -> load(mediaSource));
    }

    private synchronized void load(MediaSource mediaSource) {
        MediaExtractor extractor;
        try {
            extractor = mediaSource.open();
        } catch (IOException e) {
            // A failed open leaves the state at BUFFERING and calls no onPlayerError, whereas the
            // real player reports a source error to its listeners through onPlayerError.
            return; // the media source reports it; there is nothing to play
        }
        Format video = null;
        try {
            for (int track = 0; track < extractor.getTrackCount(); ++track) {
                MediaFormat mediaFormat = extractor.getTrackFormat(track);
                Format format = new Format(mediaFormat);
                if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                    durationMs = Math.max(durationMs, mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000);
                }
                if (format.sampleMimeType.startsWith("video/")) {
                    video = format;
                } else if (format.sampleMimeType.startsWith("audio/") && enabledRenderers.size() < renderers.size()) {
                    Renderer renderer = renderers.get(enabledRenderers.size());
                    renderer.enable(format, extractor, track);
                    enabledRenderers.add(renderer);
                    if (clock == standaloneClock && renderer.getMediaClock() != null) {
                        clock = renderer.getMediaClock();
                    }
                }
            }
        } catch (final ExoPlaybackException e) {
            enabledRenderers.clear();
            setPlaybackState(STATE_IDLE);
            handler.post(() -> {
                for (EventListener listener : listeners) {
                    listener.onPlayerError(e);
                }
            });
            return;
        } finally {
            extractor.release();
        }
        setPlaybackState(STATE_READY);
        if (video != null) {
            final Format format = video;
            final Surface target = surface;
            // The size comes from the track format, with rotation 0 and pixel ratio 1, and is
            // reported once after loading, whereas the real player reports each size its video
            // decoder outputs.
            handler.post(() -> {
                if (videoDebugListener != null) {
                    videoDebugListener.onVideoInputFormatChanged(format);
                    videoDebugListener.onVideoSizeChanged(format.width, format.height, 0, 1f);
                }
                if (videoListener != null) {
                    videoListener.onVideoSizeChanged(format.width, format.height, 0, 1f);
                }
                if (target != null && videoDebugListener != null) {
                    videoDebugListener.onRenderedFirstFrame(target);
                }
                if (target != null && videoListener != null) {
                    videoListener.onRenderedFirstFrame();
                }
            });
        }
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        update();
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized int getPlaybackState() {
        return playbackState;
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        clock.setPositionUs(positionMs * 1000);
        for (Renderer renderer : enabledRenderers) {
            renderer.resetPosition(positionMs * 1000);
        }
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            setPlaybackState(STATE_BUFFERING);
            setPlaybackState(STATE_READY);
        }
    }

    @Override
    public synchronized void stop() {
        handler.removeCallbacksAndMessages(null);
        enabledRenderers.clear();
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public synchronized void release() {
        handler.removeCallbacksAndMessages(null);
        enabledRenderers.clear();
        playbackState = STATE_IDLE;
        clock.stop();
    }

    @Override
    public synchronized long getDuration() {
        return durationMs;
    }

    @Override
    public synchronized long getCurrentPosition() {
        return clock.getPositionUs() / 1000;
    }

    private void setPlaybackState(final int state) {
        playbackState = state;
        final boolean play = playWhenReady;
        handler.post(() -> {
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(play, state);
            }
        });
        update();
    }

    // the clock runs and the renderers play while the player is ready and asked to play
    private void update() {
        handler.removeCallbacks(work);
        if (playbackState == STATE_READY && playWhenReady) {
            clock.start();
            handler.postDelayed(work, 10);
        } else {
            clock.stop();
        }
    }

    private synchronized void doSomeWork() {
        long positionUs = clock.getPositionUs();
        boolean ended = durationMs != C.TIME_UNSET && positionUs >= durationMs * 1000;
        if (ended) {
            positionUs = durationMs * 1000;
            clock.setPositionUs(positionUs);
        }
        for (Renderer renderer : enabledRenderers) {
            renderer.render(positionUs);
        }
        if (ended) {
            setPlaybackState(STATE_ENDED);
        } else {
            update();
        }
    }
}
