/*
 * Receives the callbacks of an ExoPlayer2 player, its audio and video renderers, its metadata
 * output and its media sources, and writes each one to FnPLog. Ordinary events are logged at
 * verbose level, and player and load errors at error level. Only load errors go further:
 * onLoadError also passes the IOException to the wrapper's reportLoadError. The wrapper is the
 * only state kept. One instance can serve as any of the listener kinds it implements.
 */
package com.pelsavia.FnPS.exoplayer2;

import android.view.Surface;

import com.pelsavia.FnPS.ExoPlayer2Wrapper;
import com.pelsavia.FnPS.FnPLog;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;

/**
 * Logs the player, audio, video, metadata and media source events of an ExoPlayer2Wrapper's
 * player, and hands the media source's load errors to the wrapper.
 */
public class EventLogger implements ExoPlayer.EventListener, AudioRendererEventListener,
		VideoRendererEventListener, MetadataRenderer.Output, ExtractorMediaSource.EventListener,
		AdaptiveMediaSourceEventListener {
	private static final String TAG = "EventLogger";
	/**
	 * The wrapper names playback states for the log and receives load errors, so
	 * onPlayerStateChanged and onLoadError both need it to be non-null.
	 */
	private final ExoPlayer2Wrapper wrapper;

	/**
	 * Only the wrapper is kept, and it must not be null, because it is dereferenced on state
	 * changes and load errors.
	 */
	public EventLogger(DefaultTrackSelector trackSelector, ExoPlayer2Wrapper wrapper) {
		this.wrapper = wrapper;
	}

	// ExoPlayer.EventListener

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest) {
		FnPLog.v(TAG, "timelineChanged");
	}

	@Override
	public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
		FnPLog.v(TAG, "tracksChanged");
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
		FnPLog.v(TAG, "loading " + isLoading);
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		// playbackState is the player's integer constant; the wrapper turns it into a readable
		// name, so the line reads "state true " followed by that name.
		FnPLog.v(TAG, "state " + playWhenReady + " " + wrapper.exoStateToString(playbackState));
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		// Player errors are only logged here; unlike load errors they are not passed on to the
		// wrapper.
		FnPLog.e(TAG, "playerFailed " + error);
	}

	@Override
	public void onPositionDiscontinuity() {
		FnPLog.v(TAG, "positionDiscontinuity");
	}

	// AudioRendererEventListener

	@Override
	public void onAudioInputFormatChanged(Format format) {
		FnPLog.v(TAG, "audioFormatChanged " + format);
	}

	// VideoRendererEventListener

	@Override
	public void onVideoEnabled(DecoderCounters counters) {
		FnPLog.v(TAG, "videoEnabled");
	}

	@Override
	public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
		FnPLog.v(TAG, "videoDecoderInitialized " + decoderName);
	}

	@Override
	public void onVideoInputFormatChanged(Format format) {
		FnPLog.v(TAG, "videoFormatChanged " + format);
	}

	@Override
	public void onDroppedFrames(int count, long elapsedMs) {
		// Only the count is logged; elapsedMs, the time over which the frames were dropped, is
		// left out.
		FnPLog.v(TAG, "droppedFrames " + count);
	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		// A 1280 by 720 frame logs "videoSizeChanged 1280x720"; the rotation and the pixel aspect
		// ratio are not logged.
		FnPLog.v(TAG, "videoSizeChanged " + width + "x" + height);
	}

	@Override
	public void onRenderedFirstFrame(Surface surface) {
		FnPLog.v(TAG, "renderedFirstFrame");
	}

	@Override
	public void onVideoDisabled(DecoderCounters counters) {
		FnPLog.v(TAG, "videoDisabled");
	}

	// MetadataRenderer.Output

	@Override
	public void onMetadata(Metadata metadata) {
		FnPLog.v(TAG, "metadata " + metadata);
	}

	// ExtractorMediaSource.EventListener and AdaptiveMediaSourceEventListener

	@Override
	public void onLoadError(IOException error) {
		// getMessage may be null, in which case the line reads "loadError null".
		FnPLog.e(TAG, "loadError " + error.getMessage());
		// The error is logged before it is reported, so the log line is written even if
		// reportLoadError throws.
		wrapper.reportLoadError(error);
	}
}
