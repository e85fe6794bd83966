package com.google.android.exoplayer;

import android.media.MediaFormat;
import android.os.Handler;

import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * Stands in for ExoPlayer 1's MediaCodecVideoTrackRenderer: plays the video track of a sample source.
 * Nothing is decoded or drawn: once prepared it reports the track's width and height (square pixels)
 * to its event listener, on its event handler.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {
    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener {
        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;

    public MediaCodecVideoTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys, int videoScalingMode, long allowedJoiningTimeMs,
            SmoothFrameReleaseTimeHelper frameReleaseTimeHelper, Handler eventHandler,
            EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(source);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected void onPrepared(int track, MediaFormat format) {
        final int width = format.getInteger(MediaFormat.KEY_WIDTH);
        final int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        eventHandler.post(() -> eventListener.onVideoSizeChanged(width, height, 1));
    }
}
