/*
 * Adapts an ExoPlayer instance to the PlayerWrapper contract. It translates ExoPlayer playback
 * states and callbacks into the wrapper's PLAYER_STATE_* values and forwards decoded video frames
 * that land on a SurfaceTexture. The caller sets a content URI, attaches a surface texture and
 * calls initialize(), which builds the player and renderers on the handler's thread. The first
 * video size report then starts completeInitialization(), which polls until the player is buffered
 * and only then sets the ready flag. Until then, setState() holds READY and PLAYING back as
 * pre-init and position queries return 0. The posted runnables lock this same object that the
 * synchronized methods use, so they never run at the same time as those methods.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.pelsavia.FnPS.exoplayer.MediaCodecAudioProxy;
import com.pelsavia.FnPS.exoplayer.MediaCodecAudioProxyNoTimeSrcTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SmoothFrameReleaseTimeHelper;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.util.Util;

/**
 * Registers itself both as the ExoPlayer listener and as the video renderer's event listener, so
 * state changes, errors and video size reports all come back into this object.
 */
public class ExoPlayerWrapper extends PlayerWrapper implements ExoPlayer.Listener,MediaCodecVideoTrackRenderer.EventListener {
    public static final String TAG = "EPlr";

    /**
     * Must be set through setContentUri before initialize; release clears it.
     */
    private Uri uri;
    private ExoPlayer player;
    /**
     * Holds one renderer per non-video track; entry 0 is the one built as the clock-driving proxy.
     */
    private MediaCodecAudioTrackRenderer[] audioRenderers;
    private MediaCodecVideoTrackRenderer videoRenderer;
    private SurfaceTexture surfaceTexture = null;
    /**
     * Wraps surfaceTexture; it is created inside the initializer and released by detachFromSurface
     * or release.
     */
    private Surface surface = null;
    /**
     * The caller's play intent, kept apart from the player's own flag because the readiness check
     * toggles that flag while probing.
     */
    private boolean playingWhenReady = false;
    private boolean releasable = false;
    /**
     * Set only by the readiness check in completeInitialization; it gates setState, position
     * queries, frame forwarding and whether setPlayWhenReady reaches the player.
     */
    private boolean ready = false;
    private Handler handler;
    private int lastVideoFramePosition = 0;
    /**
     * Last state reported to the superclass through setState, used to drop repeated reports.
     */
    private int previousPlaybackState;

    /**
     * Filters a state before reporting it to the superclass. For example, if ExoPlayer reaches
     * STATE_READY during probing, setState(READY) is mapped to PRE_INIT, and if PRE_INIT was
     * already the last state, nothing is reported.
     */
    private void setState(int state) {
        // Do not allow transition to prepared or started unless "ready".
        // ExoPlayer can have a "weird" concept of playing with isPlayWhenReady which
        // this code has to moderate via calls to exoPlayer.setPlayWhenReady(...).
        if (!ready) {
            if (state == PLAYER_STATE_READY) {
                state = PLAYER_STATE_PRE_INIT;
            }
            if (state == PLAYER_STATE_PLAYING) {
                state = PLAYER_STATE_PRE_INIT;
            }

        }
        // The comparison uses the state after mapping, so a READY that turned into PRE_INIT before
        // ready counts as a repeat.
        if (state == previousPlaybackState) {
            return;
                }
        super.onPlayerStateChanged(state);
        String str = "setState ";
        if (player != null)
            str = str + "(" + exoStateToString(player.getPlaybackState()) + "," + (player.getPlayWhenReady() ? "Play" : "Stop") + " when ready) ";
        str += PlayerWrapperInterface.Helper.stateToString(state);

        // A prepared player that should already play moves straight on to started
        if (player != null && state == PLAYER_STATE_READY && player.getPlayWhenReady()) {
            super.onPlayerStateChanged(PLAYER_STATE_PLAYING);
            str += "->" + PlayerWrapperInterface.Helper.stateToString(PLAYER_STATE_PLAYING);
            // Both READY and PLAYING have been reported in that order, and PLAYING is the state
            // recorded as previous.
            state = PLAYER_STATE_PLAYING;
                }
        FnPLog.v(TAG, str);
        previousPlaybackState = state;
    }

    /**
     * Starting at PRE_INIT means the first PRE_INIT from ExoPlayer is suppressed as a repeat.
     */
    public ExoPlayerWrapper(long ptr, Context context, Handler aHandler) {
        super(ptr);
        this.context = context;
        handler = aHandler;
        previousPlaybackState = PLAYER_STATE_PRE_INIT;
    }

    public static boolean needsMovie() {
        return true;
    }

    /**
     * Only stores the texture; it must be attached before the posted initializer runs, because the
     * Surface is built from it there.
     */
    public synchronized void attachToSurface(SurfaceTexture surface) {
        this.surfaceTexture = surface;
    }

    /**
     * Called from onVideoSizeChanged while not ready. The check runs on the handler thread, first
     * at once and then every 100 ms, and ready is set after ten runs even if the player never
     * buffers. Each call made while not ready posts its own chain with its own counter.
     */
    public synchronized void completeInitialization() {
        final ExoPlayerWrapper that = this;
        // Toggles playback until the player reports STATE_READY, at most 10 times
        final Runnable readyCheck = new Runnable() {
            public int counter = 0;

            public void run() {
                synchronized (that) {
                    if (player == null) {
                        return;
                    }
                    FnPLog.v(TAG, "completeInitialization " + exoStateToString(player.getPlaybackState()));
                    // Buffering is sampled before the toggle, so this pass's toggle does not
                    // affect the decision.
                    boolean buffered = (player.getPlaybackState() == ExoPlayer.STATE_READY);
                    player.setPlayWhenReady(false);
                    player.setPlayWhenReady(true);
                    counter++;
                    if (counter >= 10 || buffered) {
                        FnPLog.v(TAG, "Ready");
                        // Puts back the caller's intent, which setPlayWhenReady may have changed
                        // during probing.
                        player.setPlayWhenReady(playingWhenReady);
                        // Runs before ready is set; seekTo only requires initialized(), so the
                        // rewind takes effect here.
                        seekTo(0);
                        ready = true;
                        if (playingWhenReady) {
                            setState(PLAYER_STATE_PLAYING);
                        } else {
                            setState(PLAYER_STATE_READY);
                        }
                    } else {
                        FnPLog.v(TAG, "completeInitialization " + exoStateToString(player.getPlaybackState()));
                        // Not yet buffered and under ten runs: the same runnable, with its
                        // counter, is scheduled again.
                        handler.postDelayed(this, 100);
                    }
                }
            }
        };
        handler.postDelayed(readyCheck, 0);
    }

    /**
     * Throws if initialize has not built a player. blockingSendMessage waits until the renderer
     * has dropped the surface, and only then is the Surface released.
     */
    public synchronized void detachFromSurface() {
        if (player == null) {
            throw new IllegalStateException("Player which is not initialized is being released");
        }
        if (surfaceTexture != null) {
            player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
            surfaceTexture = null;
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
    }

    /**
     * Used only for log text; values outside the five ExoPlayer states yield the placeholder.
     */
    public String exoStateToString(int state) {
        String str = "<unkown>";
        switch (state) {
            case ExoPlayer.STATE_IDLE: {
                str = "STATE_IDLE";
                break;
            }
            case ExoPlayer.STATE_PREPARING: {
                str = "STATE_PREPARING";
                break;
            }
            case ExoPlayer.STATE_BUFFERING: {
                str = "STATE_BUFFERING";
                break;
            }
            case ExoPlayer.STATE_READY: {
                str = "STATE_READY";
                break;
            }
            case ExoPlayer.STATE_ENDED: {
                str = "STATE_ENDED";
                break;
            }
        }
        return str;
    }

    /**
     * Returns 0 before ready and whenever the duration is unknown; otherwise the long millisecond
     * position is narrowed to int.
     */
    public int getCurrentPosition() {
        if (!initialized() || !ready) {
            return 0;
        }
        if (player.getDuration() == ExoPlayer.UNKNOWN_TIME) {
            return 0;
        }
        return (int) player.getCurrentPosition();
    }

    /**
     * Maps UNKNOWN_TIME to 0; requires a built player.
     */
    public synchronized int getDuration() {
        if (player.getDuration() == ExoPlayer.UNKNOWN_TIME) {
            return 0;
        }
        return (int) player.getDuration();
    }

    /**
     * Returns the position recorded at the last forwarded frame or seek, not the live player
     * position.
     */
    public int getLastPosition() {
        if (!initialized() || !ready) {
            return 0;
        }
        return lastVideoFramePosition;
    }

    /**
     * Reads the player's flag, which during probing can differ from the caller's intent in
     * playingWhenReady.
     */
    public synchronized boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    /**
     * Checks the preconditions and resets the flags at once, but builds the player later on the
     * handler's thread, so initialized() stays false until that work has run and the player has
     * left PREPARING.
     */
    public synchronized void initialize() {
        if (player != null) {
            throw new IllegalStateException("Player object already initialized");
        }
        if (uri == null) {
            throw new IllegalStateException("Content uri must be set before player initialisation");
        }
        final ExoPlayerWrapper that = this;
        releasable = true;
        ready = false;
        lastVideoFramePosition = 0;
        Runnable initializer = new Runnable() {
            @Override
            public void run() {
                synchronized (that) {
                    FnPLog.v(TAG, "Initialization is ongoing");
                    MediaInfo mediaInfo = getMediaInformation(TAG, uri);
                    // With no media information the error state passes straight through setState
                    // and the player stays null.
                    if (mediaInfo == null) {
                        setState(PLAYER_STATE_ERROR);
                        return;
                                    }
                    // One renderer slot is reserved per track reported by the media information.
                    player = ExoPlayer.Factory.newInstance(mediaInfo.numTracks, 6000, 6000);
                    // The caller's intent starts from the new player's default flag.
                    playingWhenReady = player.getPlayWhenReady();
                    player.addListener(that);
                    FrameworkSampleSource sampleSource = new FrameworkSampleSource(context, uri, null, mediaInfo.numTracks);
                    // For example, 3 tracks with video at index 1 give 2 audio renderers; tracks 0
                    // and 2 fill audioRenderers[0] and [1].
                    int numberOfAudioTracks = mediaInfo.numTracks - ((mediaInfo.videoTrackIndex >= 0) ? 1 : 0);
                    audioRenderers = new MediaCodecAudioTrackRenderer[numberOfAudioTracks];
                    TrackRenderer[] renderers = new TrackRenderer[mediaInfo.numTracks];
                    int audioTrackIdx = 0;
                    for (int trackIdx = 0; trackIdx < mediaInfo.numTracks; ++trackIdx) {
                        if (trackIdx == mediaInfo.videoTrackIndex) {
                            // The frame release helper is given 60 on Lollipop and later, 30 on
                            // older systems.
                            if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource, null, true,
                                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                                        new SmoothFrameReleaseTimeHelper(60, true), that.handler, that, 500);
                            } else {
                                videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource, null, true,
                                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                                        new SmoothFrameReleaseTimeHelper(30, true), that.handler, that, 500);
                            }
                            renderers[trackIdx] = videoRenderer;
                        } else {
                            // Only the first audio track drives the playback clock
                            if (audioTrackIdx == 0) {
                                MediaCodecAudioProxy audioRenderer = new MediaCodecAudioProxy(sampleSource);
                                // trackIDs is indexed by the audio ordinal, not by trackIdx.
                                onNewAudioSource(mediaInfo.trackIDs[audioTrackIdx], audioRenderer.getAudioTrackProxy().getAudioSource());
                                audioRenderers[audioTrackIdx] = audioRenderer;
                            } else {
                                MediaCodecAudioProxyNoTimeSrcTrackRenderer audioRenderer = new MediaCodecAudioProxyNoTimeSrcTrackRenderer(sampleSource);
                                onNewAudioSource(mediaInfo.trackIDs[audioTrackIdx], audioRenderer.getAudioTrackProxy().getAudioSource());
                                audioRenderers[audioTrackIdx] = audioRenderer;
                            }
                            renderers[trackIdx] = audioRenderers[audioTrackIdx];
                            ++audioTrackIdx;
                        }
                    }
                    // Signalled once, after every audio source has been announced and before the
                    // player is prepared.
                    onAllAudioSourcesCreated();
                    player.prepare(renderers);
                    int idx;
                    for (idx = 0 ; idx < audioTrackIdx; ++idx) {
                        try {
                            // Sets each audio renderer's volume to 0; a failure is logged and the
                            // remaining renderers are still processed.
                            audioRenderers[idx].handleMessage(MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 0f);
                        } catch (Exception exception) {
                            FnPLog.v(TAG, "Audio volume exception: " + exception);
                        }
                    }
                    surface = new Surface(surfaceTexture);
                    // Unlike detach and release, this hand-off of the surface is sent without
                    // waiting.
                    player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);

                    FnPLog.v(TAG, "Initialization is over");
                }
            }
        };
        handler.postDelayed(initializer, 0);
    }

    /**
     * True only once a player exists and has left both IDLE and PREPARING.
     */
    public boolean initialized() {
        if (player == null) {
            return false;
        }
        if (player.getPlaybackState() == ExoPlayer.STATE_IDLE) {
            return false;
        }
        if (player.getPlaybackState() == ExoPlayer.STATE_PREPARING) {
            return false;
        }
        return true;
    }

    public boolean isAudioInternal() { return true; }

    /**
     * Requires both the player's play flag and STATE_READY, so buffering while set to play counts
     * as not playing.
     */
    public boolean isPlaying() {
        if (player == null) {
            return false;
        }
        if (player.getPlayWhenReady() != true) {
            return false;
        }
        return (player.getPlaybackState() == ExoPlayer.STATE_READY);
    }

    public synchronized void onCryptoError(MediaCodec.CryptoException e) {
        FnPLog.v(TAG, "onCryptoError " + e);
        if (player != null) {
            setState(PLAYER_STATE_ERROR);
        }
    }

    /**
     * The error state is set first, then the exception and its cause are logged.
     */
    public synchronized void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        setState(PLAYER_STATE_ERROR);
        FnPLog.v(TAG, "Decode exception " + e);
        FnPLog.v(TAG, "Decode exception cause " + ((e.getCause() != null) ? e.getCause() : ""));
        if (e.getCause() != null) {
            e.getCause().printStackTrace();
        }
        FnPLog.v(TAG, "Decode exception info " + e.diagnosticInfo);
    }

    public synchronized void onDecoderInitialized(String decoder, long elapsedRealtimeMs, long initializationDurationMs) {
        if (player != null) {
            FnPLog.v(TAG, "initialized " + exoStateToString(player.getPlaybackState()));
        }
    }

    public synchronized void onDrawnToSurface(Surface surface) {
    }

    public synchronized void onDroppedFrames(int count, long elapsed) {
    }

    /**
     * Frames arriving before ready are dropped.
     */
    public void onFrameAvailable() {
        if (ready) {
            onFrameAvailable(surfaceTexture);
        }
    }

    public void onFrameAvailable(SurfaceTexture texture) {
        lastVideoFramePosition = getCurrentPosition();
        super.onWrapperFrameAvailable(texture, getCurrentPosition());
    }

    public synchronized void onPlayWhenReadyCommitted() {
    }

    public synchronized void onPlayerError(ExoPlaybackException error) {
        FnPLog.v(TAG, "Exception " + error.toString());
        error.printStackTrace();
        if (player != null) {
            setState(PLAYER_STATE_ERROR);
        }
    }

    /**
     * IDLE and PREPARING both map to PRE_INIT; callbacks are ignored once release has nulled the
     * player.
     */
    public synchronized void onPlayerStateChanged(boolean playWhenReady, int state) {
        if (player != null) {
            switch (state) {
                case ExoPlayer.STATE_IDLE:
                    setState(PLAYER_STATE_PRE_INIT);
                    break;
                case ExoPlayer.STATE_PREPARING:
                    setState(PLAYER_STATE_PRE_INIT);
                    break;
                case ExoPlayer.STATE_READY:
                    setState(PLAYER_STATE_READY);
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    setState(PLAYER_STATE_BUFFERING);
                    break;
                case ExoPlayer.STATE_ENDED:
                    setState(PLAYER_STATE_COMPLETED);
                    break;
                default:
                    break;
                }
            }
    }

    /**
     * The first video size report starts the readiness check, and the size is forwarded every
     * time.
     */
    public synchronized void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        if (!ready) {
            completeInitialization();
        }
        super.onVideoSizeChanged(width,height);
    }

    public synchronized boolean releasable() {
        return releasable;
    }

    /**
     * Reports PRE_INIT to the superclass directly, bypassing setState's repeat filter, and then
     * tears down the player. uri is cleared, so setContentUri must run again before the next
     * initialize, and previousPlaybackState is reset for the repeat filter.
     */
    public synchronized void release() {
        releasable = false;
        super.onPlayerStateChanged(PLAYER_STATE_PRE_INIT);

        if (player == null) {
            throw new IllegalStateException("Player which is not initialized is being released");
        }

        ExoPlayer target = player;
        target.stop();
        ready = false;
        target.release();
        // With player null, the synchronized callbacks that check for a player do nothing.
        player = null;

        target.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        target.removeListener(this);
        uri = null;
        previousPlaybackState = PLAYER_STATE_PRE_INIT;
    }

    /**
     * Clamps the target to the range 0 to the duration, using 0 when the duration is unknown. With
     * a 90000 ms duration, -5 gives 0 and 120000 gives 90000. A frame callback carrying the target
     * is sent at once, and BUFFERING is reported directly, leaving previousPlaybackState
     * unchanged.
     */
    public synchronized void seekTo(int milliseconds) {
        if (!initialized()) {
            return;
        }
        int position = 0;
        if (player.getDuration() != ExoPlayer.UNKNOWN_TIME) {
            position = Math.max(0, milliseconds);
            position = Math.min(position, getDuration());
        }
        lastVideoFramePosition = position;
        if (position != player.getCurrentPosition()) {
            player.seekTo(position);
            super.onWrapperFrameAvailable(surfaceTexture, position);
            if (isPlaying()) {
                super.onPlayerStateChanged(PLAYER_STATE_BUFFERING);
            }
        }
    }

    /**
     * Allowed only before the player is initialized; a null uri fails at toString.
     */
    public synchronized void setContentUri(Uri uri) {
        if (initialized()) {
            throw new IllegalStateException("Can't set URI on already initialized player");
        }
        FnPLog.v(TAG, "setContentUri " + uri.toString());
        this.uri = uri;
    }

    /**
     * Always records the intent, but applies it to the player only once ready; before that, the
     * readiness check applies it when it finishes. Once ready, it moves the reported state between
     * READY and PLAYING.
     */
    public synchronized void setPlayWhenReady(boolean value) {
        if (value != playingWhenReady) {
            playingWhenReady = value;
            if (ready) {
                player.setPlayWhenReady(value);
                if (value) {
                    if (previousPlaybackState == PLAYER_STATE_READY) {
                        setState(PLAYER_STATE_PLAYING);
                    }
                } else {
                    if (previousPlaybackState == PLAYER_STATE_PLAYING) {
                        setState(PLAYER_STATE_READY);
                    }
                }
            }
        }
    }

    public synchronized void startMovie() {
        setPlayWhenReady(true);
    }

    public int update() {
        // updateTexImage latches the newest frame and must run on the thread that holds the
        // texture's GL context.
        surfaceTexture.updateTexImage();
        return getCurrentPosition();
    }
}
