/*
 * Makes ExoPlayer's MediaCodec audio renderer play through an AudioTrackProxy, which is created
 * during construction, stored in the base class field and returned by getAudioTrackProxy. The
 * shorter constructors default to no DRM manager, playing clear samples without keys, and no event
 * handler or listener.
 */
package com.pelsavia.FnPS.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;

public class MediaCodecAudioProxy extends MediaCodecAudioTrackRenderer {
	/**
	 * Shadows the base class's audioTrack; after construction both fields hold the same proxy.
	 */
	private AudioTrackProxy audioTrack = null;

	public MediaCodecAudioProxy(SampleSource source) {
		this(source, null, true);
	}

	public MediaCodecAudioProxy(SampleSource source, Handler eventHandler, EventListener eventListener) {
		this(source, null, true, eventHandler, eventListener);
	}

	public MediaCodecAudioProxy(SampleSource source, DrmSessionManager drmSessionManager,
			boolean playClearSamplesWithoutKeys) {
		this(source, drmSessionManager, playClearSamplesWithoutKeys, null, null);
	}
	
	public MediaCodecAudioProxy(SampleSource source, DrmSessionManager drmSessionManager,
			boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
		super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
		// Replaces the track the base constructor set up; a subclass's isTimeSource override sets
		// the proxy's flag.
		super.audioTrack = createAudioTrack();
	}
	
	protected AudioTrack createAudioTrack() {
		audioTrack = new AudioTrackProxy(isTimeSource());
		return audioTrack;
	}
	
	public AudioTrackProxy getAudioTrackProxy() {
		return audioTrack;
	}
}
