/*
 * The same renderer as MediaCodecAudioProxy, but with isTimeSource forced to false, so the parent
 * constructor builds its AudioTrackProxy with false. The constructors mirror the parent's
 * defaults.
 */
package com.pelsavia.FnPS.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;

public class MediaCodecAudioProxyNoTimeSrcTrackRenderer extends MediaCodecAudioProxy {

	public MediaCodecAudioProxyNoTimeSrcTrackRenderer(SampleSource source) {
		this(source, null, true);
	}

	public MediaCodecAudioProxyNoTimeSrcTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
		this(source, null, true, eventHandler, eventListener);
	}

	public MediaCodecAudioProxyNoTimeSrcTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
			boolean playClearSamplesWithoutKeys) {
		this(source, drmSessionManager, playClearSamplesWithoutKeys, null, null);
	}

	public MediaCodecAudioProxyNoTimeSrcTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
			boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
		super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
	}

	/**
	 * The parent constructor calls this virtually through createAudioTrack before this class's
	 * constructor body runs. Because it reads no fields, it can run that early.
	 */
	@Override
	protected boolean isTimeSource() {
		return false;
	}
}
