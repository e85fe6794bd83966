/*
 * Wraps an ExoPlayer 2 SimpleExoPlayer behind the PlayerWrapper contract. It renders video into a
 * caller-supplied SurfaceTexture and sends audio through a custom audio processor and renderer.
 * The caller sets the URI and attaches a texture, then calls initialize(), which builds and
 * prepares the player on the handler thread. The first onVideoSizeChanged callback starts
 * completeInitialization(), which polls until the player is ready, restores the requested play
 * state, seeks to 0 and sets ready. Every ExoPlayer state callback passes through setState(),
 * which hides transient states until ready and forwards only changes to the base class. Posted
 * runnables lock the same instance as the synchronized methods, so player, surface and the flags
 * are shared under one monitor until release() tears everything down.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.pelsavia.FnPS.exoplayer2.EventLogger;
import com.pelsavia.FnPS.exoplayer2.ExoPlayer2AudioProcessor;
import com.pelsavia.FnPS.exoplayer2.UnsynchronizedMediaCodecAudioRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The same instance is registered as the player's event listener and as its video listener, so all
 * ExoPlayer callbacks below arrive on this object.
 */
public class ExoPlayer2Wrapper extends PlayerWrapper
        implements ExoPlayer.EventListener, SimpleExoPlayer.VideoListener,
        VideoRendererEventListener
{
    /**
     * Set by attachToSurface; the initializer wraps it in a Surface, and update() latches frames
     * into it, so it must be attached before either runs.
     */
    private SurfaceTexture surfaceTexture = null;
    /**
     * Created in the posted initializer and owned here; detachFromSurface or release frees it.
     */
    private Surface surface = null;
    /**
     * Null until the posted initializer runs and again after release; initialized() and several
     * callbacks test for null before using it.
     */
    private SimpleExoPlayer player;
    private Handler handler;
    private Uri uri;
    private DataSource.Factory mediaDataSourceFactory;
    // last wrapper state reported through super.onPlayerStateChanged()
    private int previousPlaybackState;
    /**
     * The caller's play intent, kept apart from the player's own flag because
     * completeInitialization toggles that flag while polling and reapplies this value at the end.
     */
    private boolean playingWhenReady = false;
    /**
     * True from initialize() until release().
     */
    private boolean releasable = false;
    /**
     * Set only when completeInitialization's polling finishes; it gates state reporting in
     * setState, position reporting and frame forwarding.
     */
    private boolean ready = false;
    /**
     * Position in ms of the last forwarded frame or of the last seek target. It is returned while
     * the player buffers, so the reported position does not jump.
     */
    private int lastVideoFramePosition = 0;

    public ExoPlayer2Wrapper(long nativeHandle, Context context, Handler handler)
    {
        super(nativeHandle);

        {
            this.context = context;
            this.handler = handler;

            // Passing true gives the factory the shared bandwidth meter, so media chunk loads feed
            // the adaptive track selection used later.
            mediaDataSourceFactory = buildDataSourceFactory(true);

            previousPlaybackState = PLAYER_STATE_PRE_INIT;
        }
    }

    public static boolean needsMovie()
    {
        return true;
    }

    /**
     * Translates a wrapper state into a base-class notification. Example: before ready, BUFFERING
     * is mapped to PRE_INIT; if PRE_INIT was the last state reported, nothing is sent.
     */
    private void setState(int s) {

        FnPLog.v(TAG, "setState " + PlayerWrapperInterface.Helper.stateToString(s));

        // states other than error/ended are reported as PLAYER_STATE_PRE_INIT until initialization has completed
        s = !ready && (s == PLAYER_STATE_READY || s == PLAYER_STATE_PLAYING || s == PLAYER_STATE_BUFFERING) ? PLAYER_STATE_PRE_INIT : s;

        // The comparison happens after the mapping, so repeated or masked states produce no
        // callback.
        if ( s != previousPlaybackState ) {

            super.onPlayerStateChanged(s);

            String str = "setState " +
                    (player != null ? "(" + exoStateToString(player.getPlaybackState()) + "," + (player.getPlayWhenReady() ? "Play" : "Stop") + " when ready) " : "") +
                    PlayerWrapperInterface.Helper.stateToString(s);

            // A READY while the player is set to play is reported as READY and then PLAYING.
            // PLAYING is stored, so a later READY differs from it and is reported again.
            if ( player != null && s == PLAYER_STATE_READY && player.getPlayWhenReady()) {

                super.onPlayerStateChanged(PLAYER_STATE_PLAYING);

                str += "->" + PlayerWrapperInterface.Helper.stateToString(PLAYER_STATE_PLAYING);

                s = PLAYER_STATE_PLAYING;
            }

            FnPLog.v(TAG, str);

            previousPlaybackState = s;
        }
    }

    //////////////////////////// PlayerWrapper methods ////////////////////////////

    @Override
    public synchronized void attachToSurface(SurfaceTexture texture) {
        surfaceTexture = texture;
    }

    /**
     * Called from onVideoSizeChanged while ready is false. The checker re-posts itself every 100
     * ms on the handler and holds the instance lock on each run.
     */
    public synchronized void completeInitialization() {

        final ExoPlayer2Wrapper that = this;

        // polls the player until it reports STATE_READY (at most 10 attempts)
        Runnable checker = new Runnable() {

            // Lives on the runnable, so each call to completeInitialization starts a fresh count.
            public int counter = 0;

            @Override
            public void run() {

                synchronized (that) {

                    // A null player means release() ran before this attempt, so the polling chain
                    // simply stops.
                    if ( player == null ) {

                        return;
                    }

                    FnPLog.v(TAG, "completeInitialization " + exoStateToString(player.getPlaybackState()));

                    // This local only shadows the field; the field itself is set through
                    // ExoPlayer2Wrapper.this at the end.
                    boolean ready = player.getPlaybackState() == ExoPlayer.STATE_READY;

                    // Each attempt toggles play-when-ready off and on; the caller's choice
                    // survives in playingWhenReady and is reapplied below.
                    player.setPlayWhenReady(false);
                    player.setPlayWhenReady(true);

                    // The counter is incremented before the test, so the tenth run always ends the
                    // chain. Ready is then set even if the player never reached STATE_READY, after
                    // about 900 ms of delays.
                    if (++counter < 10 && !ready) {

                        FnPLog.v(TAG, "completeInitialization " + exoStateToString(player.getPlaybackState()));
                        handler.postDelayed(this, 100);
                    } else {
                        FnPLog.v(TAG, "Ready");
                        player.setPlayWhenReady(playingWhenReady);
                        // Runs while ready is still false; seekTo only needs initialized(), so it
                        // clamps to 0, records 0 as the last position and seeks only if the player
                        // is elsewhere.
                        seekTo(0);
                        // Must be set before setState, otherwise setState would mask READY and
                        // PLAYING back to PRE_INIT.
                        ExoPlayer2Wrapper.this.ready = true;
                        if (playingWhenReady) {
                            setState( PLAYER_STATE_PLAYING );
                        } else {
                            setState( PLAYER_STATE_READY );
                        }
                    }
                }
            }
        };

        // Posting with zero delay makes the checker run on the handler thread after this
        // synchronized method has released the lock.
        handler.postDelayed(checker, 0);
    }

    @Override
    public synchronized void detachFromSurface() {

        if ( player == null ) {

            throw new IllegalStateException("Player which is not initialized is being released");
        }

        // Clears the player's video surface before releasing the Surface, so the player no longer
        // renders into a freed Surface.
        if ( surfaceTexture != null ) {
            player.setVideoSurface(null);

            surfaceTexture = null;
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 until ready, returns the remembered frame position while buffering, and
        // returns 0 when the duration is unknown; otherwise the ms position is truncated to int.
        // Example: after seekTo(5000), while buffering, this returns 5000.
        return !initialized() || !ready ? 0 :
                ExoPlayer.STATE_BUFFERING == player.getPlaybackState() ? lastVideoFramePosition :
                        player.getDuration() != C.TIME_UNSET ? (int)(player.getCurrentPosition()) : 0;
    }

    public synchronized int getDuration() {
        // An unknown duration (C.TIME_UNSET) is reported as 0, and a known one is cast from long
        // ms to int.
        return player.getDuration() == C.TIME_UNSET ? 0 : (int)(player.getDuration());
    }

    @Override
    public int getLastPosition() {
        return !initialized() ? 0 : !ready  ? 0 : lastVideoFramePosition;
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    /**
     * Requires that no player exists and that a URI is set. Flags are reset at once, but the
     * player itself is built later on the handler thread.
     */
    @Override
    public synchronized void initialize() {

        if ( player != null ) {

            throw new IllegalStateException("Player object already initialized");
        }

        if ( uri == null ) {

            throw new IllegalStateException("Content uri must be set before player initialisation");
        }

        final ExoPlayer2Wrapper that = this;

        releasable = true;
        ready = false;
        lastVideoFramePosition = 0;

        Runnable initializer = new Runnable() {
            @Override
            public void run() {

                synchronized(that) {

                    FnPLog.v(TAG, "Initialization is ongoing");

                    // If no media information is found, the error state is reported and the player
                    // stays null. ERROR is not masked by setState's ready check.
                    final MediaInfo mediainfo = getMediaInformation(TAG, uri);

                    if ( mediainfo == null ) {

                        setState( PLAYER_STATE_ERROR );
                        return;
                    }

                    // Adaptive selection reads the same static bandwidth meter that the media data
                    // source factory updates.
                    AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                            new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);

                    DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

                    // The allocator trims its memory on reset and hands out 65536-byte segments.
                    final DefaultAllocator allocator = new DefaultAllocator(true, 65536);

                    // DefaultLoadControl buffer settings in ms: a 45 s minimum, a 90 s maximum,
                    // 7.5 s buffered before playback starts and 15 s after a rebuffer.
                    DefaultLoadControl loadControl = new DefaultLoadControl(allocator,
                            45000,
                            90000,
                            7500L,
                            15000L);

                    // No DRM session manager, extension renderers on and a zero video joining
                    // time. The two overrides change how audio is built.
                    player = new SimpleExoPlayer(context, trackSelector, loadControl, null,
                            SimpleExoPlayer.EXTENSION_RENDERER_MODE_ON, 0L) {
                        // audio goes through the wrapper's own processor
                        @Override
                        public AudioProcessor[] buildAudioProcessors() {
                            // Every audio stream passes through ExoPlayer2AudioProcessor, which
                            // receives this wrapper and the track IDs from the media information.
                            return new AudioProcessor[]{new ExoPlayer2AudioProcessor(that, mediainfo.trackIDs)};
                        }

                        // replaces the first default audio renderer with an unsynchronized one
                        @Override
                        public void buildAudioRenderers(Context context, Handler mainHandler,
                                                           DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                                           @ExtensionRendererMode int extensionRendererMode,
                                                           AudioRendererEventListener eventListener, AudioProcessor[] audioProcessors,
                                                           ArrayList<Renderer> renderers) {

                            // Records where the audio renderers begin before super appends them,
                            // so the first one can be found afterwards.
                            int firstAudioRenderer = renderers.size();

                            super.buildAudioRenderers(context, mainHandler, drmSessionManager, extensionRendererMode,
                                    eventListener, audioProcessors, renderers);

                            // Replaces only the first audio renderer super appended, and only if
                            // there was one. The replacement gets the same processors, so the
                            // custom processor stays in the chain.
                            if ( renderers.size() > firstAudioRenderer) {

                                renderers.set(firstAudioRenderer,
                                        new UnsynchronizedMediaCodecAudioRenderer(MediaCodecSelector.DEFAULT, drmSessionManager, true,
                                                mainHandler, eventListener,
                                                AudioCapabilities.getCapabilities(context),
                                                audioProcessors));
                            }
                        }
                    };

                    // Takes the new player's default as the initial intent, until setPlayWhenReady
                    // changes it.
                    playingWhenReady = player.getPlayWhenReady();

                    player.addListener(that);

                    player.setVideoListener(that);

                    // Must be created before buildMediaSource, which passes eventLogger to every
                    // media source as its event listener.
                    eventLogger = new EventLogger(trackSelector, that);

                    player.addListener(eventLogger);
                    player.setAudioDebugListener(eventLogger);
                    player.setVideoDebugListener(eventLogger);
                    player.setMetadataOutput(eventLogger);

                    // An empty extension override makes buildMediaSource infer the content type
                    // from the URI itself.
                    MediaSource mediaSource = buildMediaSource(uri, "");

                    player.prepare(mediaSource);

                    player.setVolume(0f);

                    // Depends on attachToSurface having supplied the texture; the Surface created
                    // here is released in detachFromSurface or release.
                    surface = new Surface(surfaceTexture);
                    player.setVideoSurface(surface);

                    FnPLog.v(TAG, "Initialization is over");
                }
            }
        };

        handler.postDelayed(initializer, 0);
    }

    @Override
    public boolean initialized() {
        // True only after prepare has moved the player out of STATE_IDLE; after release the null
        // player makes it false.
        return player != null && player.getPlaybackState() != ExoPlayer.STATE_IDLE;
    }

    @Override
    public boolean isAudioInternal() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        return player != null &&  player.getPlayWhenReady() && player.getPlaybackState() == ExoPlayer.STATE_READY;
    }

    @Override
    public synchronized void onDroppedFrames(int count, long elapsed)
    {}

    /**
     * Frames that arrive before ready are dropped, so no frame reaches the base class during the
     * polling phase.
     */
    @Override
    public void onFrameAvailable() {

        if ( ready ) {

            onFrameAvailable(surfaceTexture);
        }
    }

    public void onFrameAvailable(SurfaceTexture texture) {
        // Stored first, so that a later buffering phase reports this frame's position.
        lastVideoFramePosition = getCurrentPosition();

        super.onWrapperFrameAvailable(texture, getCurrentPosition());
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

        // Reported through setState, which never masks ERROR, so the failure reaches the base
        // class even before ready.
        setState( PLAYER_STATE_ERROR );

        FnPLog.v(TAG, "Decode exception " + error);
        FnPLog.v(TAG, "Decode exception cause " + (error.getCause() != null ? error.getCause() : ""));

        if (error.getCause()!=null) {
            error.getCause().printStackTrace();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Callbacks that arrive after release find a null player and are ignored, as are any
        // unlisted state values.
        if ( player != null ) {

            switch (playbackState) {

                case ExoPlayer.STATE_IDLE:
                    setState(PLAYER_STATE_PRE_INIT);
                    break;

                case ExoPlayer.STATE_BUFFERING:
                    setState(PLAYER_STATE_BUFFERING);
                    break;

                case ExoPlayer.STATE_READY:
                    setState(PLAYER_STATE_READY);
                    break;

                case ExoPlayer.STATE_ENDED:
                    setState(PLAYER_STATE_COMPLETED);
                    break;
            }
        }
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onRenderedFirstFrame() {
        FnPLog.v(TAG, "onRenderedFirstFrame");
    }

    @Override
    public void onRenderedFirstFrame(Surface surface)
    {
        FnPLog.v(TAG, "onRenderedFirstFrame");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest){
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

        if ( player != null ) {

            FnPLog.v(TAG, "initialized " + exoStateToString(player.getPlaybackState()));

        }
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
    }

    @Override
    public void onVideoEnabled(DecoderCounters counters) {
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        FnPLog.v(TAG, "onVideoInputFormatChanged");
    }

    @Override
    public synchronized void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
        FnPLog.v(TAG, "onVideoSizeChanged");

        // Each size change before ready posts another checker, each with its own counter.
        if (!ready) {

            completeInitialization();
        }

        super.onVideoSizeChanged(width, height);
    }

    @Override
    public synchronized boolean releasable()
    {
        return releasable;
    }

    @Override
    public synchronized void release() {

        // The base class is told PRE_INIT before the null check, so it hears this even when
        // release() then throws.
        releasable = false;

        super.onPlayerStateChanged(PLAYER_STATE_PRE_INIT);

        if ( player == null ) {

            throw new IllegalStateException("Player which is not initialized is being released");
        }

        player.stop();

        // Cleared before the player is released, so any frame or position call made meanwhile sees
        // the not-ready path.
        ready = false;
        player.release();

        // Keeps a reference so the listener can still be removed after the field is nulled.
        ExoPlayer p = player;

        {
            player.setVideoSurface(null);
            player = null;
            if ( surface != null ) {
                surface.release();
                surface = null;
            }
        }

        p.removeListener(this);

        // A new URI must be set before the next initialize(), which rejects a null URI.
        uri = null;

        // Resetting this lets the next session's first state be reported even if it equals the
        // last one.
        previousPlaybackState = PLAYER_STATE_PRE_INIT;
    }

    /**
     * Turns a load failure into the error state; the exception itself is not used.
     */
    public void reportLoadError(IOException e) {

        setState( PLAYER_STATE_ERROR );
    }

    @Override
    public synchronized void seekTo( int position ) {

        // Only needs the player to have left STATE_IDLE, which is why completeInitialization can
        // seek before ready is set.
        if ( !initialized() ) {

            return;
        }

        int duration = 0;

        // The target is clamped to [0, duration]. Example: with a duration of 60000, 75000 becomes
        // 60000 and -5 becomes 0; an unknown duration forces 0.
        if ( player.getDuration() != C.TIME_UNSET ) {

            duration = getDuration();

            position = Math.min(Math.max(0, position), duration);
        } else {
            position = 0;
        }

        lastVideoFramePosition = position;

        if ( position != player.getCurrentPosition() ) {
            FnPLog.v(TAG, "Seeking to " + Integer.toString(position));

            player.seekTo(position);

            // The frame notification is sent right away with the target position, without waiting
            // for the seek to finish.
            super.onWrapperFrameAvailable(surfaceTexture, position);

            if (isPlaying()) {
                // This goes to the base class directly and bypasses setState, so
                // previousPlaybackState keeps its value; the player's next READY is then seen as a
                // change.
                super.onPlayerStateChanged(PLAYER_STATE_BUFFERING);
            }
        }
    }

    @Override
    public synchronized void setContentUri(Uri uri) {

        // The URI can change only while the player is null or idle.
        if ( initialized() ) {

            throw new IllegalStateException("Can't set URI on already initialized player");
        }

        FnPLog.v(TAG, "setContentUri " + uri.toString());

        this.uri = uri;
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playing) {

        // Before ready, the value is only stored, and the checker applies it when polling ends.
        // After ready, only transitions between READY and PLAYING are reported here.
        if ( playing != playingWhenReady ) {

            playingWhenReady = playing;

            if (ready) {

                player.setPlayWhenReady(playing);

                if (playing) {
                    if (previousPlaybackState == PLAYER_STATE_READY) {
                        setState( PLAYER_STATE_PLAYING );
                    }
                } else {
                    if (previousPlaybackState == PLAYER_STATE_PLAYING ) {
                        setState( PLAYER_STATE_READY );
                    }
                }

            }
        }
    }

    @Override
    public synchronized void startMovie() {

        setPlayWhenReady(true);
    }

    @Override
    public int update() {
        // Latches the newest decoded frame into the texture. SurfaceTexture requires this on the
        // thread that owns its GL context.
        surfaceTexture.updateTexImage();
        return getCurrentPosition();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal.

    final public static String TAG = "EPlr2";

    /**
     * A single static meter shared by all instances feeds both adaptive track selection and the
     * media data sources.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    private EventLogger eventLogger;

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {

        // false passes a null meter; SS and DASH manifest loads use this, so they stay out of the
        // bandwidth estimate.
        return buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // With an override, the type comes from a dotted extension. Example: "m3u8" becomes
        // ".m3u8" and selects HLS. Otherwise the URI's own extension decides.
        int type =
                TextUtils.isEmpty(overrideExtension)
                        ? Util.inferContentType(uri)
                        : Util.inferContentType("." + overrideExtension);

        MediaSource mediaSource;
        switch (type) {
            case C.TYPE_SS:
                mediaSource =
                        new SsMediaSource(
                                uri,
                                buildDataSourceFactory(false),
                                new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                                handler,
                                eventLogger);

                break;

            case C.TYPE_DASH:
                mediaSource =
                        new DashMediaSource(
                                uri,
                                buildDataSourceFactory(false),
                                new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                                handler,
                                eventLogger);

                break;

            case C.TYPE_HLS:
                mediaSource =
                        new HlsMediaSource(
                                uri, mediaDataSourceFactory, handler, eventLogger);

                break;

            case C.TYPE_OTHER:
                mediaSource =
                        new ExtractorMediaSource(uri, mediaDataSourceFactory, new DefaultExtractorsFactory(), handler, eventLogger);
                break;

            // Any type without a case here, such as a value added by a later library release,
            // throws instead of returning null.
            default:
                {
                throw new IllegalStateException("Unsupported type: " + type);
                }
        }

        return mediaSource;
    }

    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // DefaultDataSourceFactory reads local file, asset and content URIs itself and passes
        // http(s) URIs to the HTTP factory built below.
        return new DefaultDataSourceFactory(context, bandwidthMeter,
                        buildHttpDataSourceFactory(bandwidthMeter));
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(
            DefaultBandwidthMeter bandwidthMeter) {
        // The user agent combines the app's package and version details, via Util.getUserAgent,
        // with the fixed player name.
        return new  DefaultHttpDataSourceFactory(Util.getUserAgent(context, "FnPS Player"), bandwidthMeter);
    }

    public String exoStateToString(int state) {

        // Any value outside the four ExoPlayer states keeps this fallback text.
        String state_str = "<unkown>";
        switch(state) {

            case ExoPlayer.STATE_IDLE:
                state_str = "STATE_IDLE";
                break;

            case ExoPlayer.STATE_BUFFERING:
                state_str = "STATE_BUFFERING";
                break;

            case ExoPlayer.STATE_ENDED:
                state_str = "STATE_ENDED";
                break;

            case ExoPlayer.STATE_READY:
                state_str = "STATE_READY";
                break;
        }

        return state_str;
    }
}
