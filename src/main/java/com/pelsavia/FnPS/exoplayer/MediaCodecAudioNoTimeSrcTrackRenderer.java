package com.pelsavia.FnPS.exoplayer;

import android.os.Handler;

import com.pelsavia.FnPS.FnPLog;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.Util;

/**
 * Override a MediaCodecAudioTrackRenderer so that in case some other component
 * uses the same sources, this source can be used as a source (not as a time
 * source) by other FnPS components.
 */
public class MediaCodecAudioNoTimeSrcTrackRenderer extends MediaCodecAudioTrackRenderer {

	public MediaCodecAudioNoTimeSrcTrackRenderer(SampleSource source) {
		super(source);
	}

	public MediaCodecAudioNoTimeSrcTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
		super(source, eventHandler, eventListener);
	}

	public MediaCodecAudioNoTimeSrcTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
			boolean playClearSamplesWithoutKeys) {
		super(source, drmSessionManager, playClearSamplesWithoutKeys);
	}

	public MediaCodecAudioNoTimeSrcTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
			boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
		super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
		FnPLog.v("Exoplayer", "OS " + Util.SDK_INT);
	}

	@Override
	protected boolean isTimeSource() {
		return false;
	}
}
