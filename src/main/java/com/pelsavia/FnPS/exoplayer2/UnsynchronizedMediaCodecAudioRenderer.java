/*
 * A MediaCodecAudioRenderer that decodes and outputs audio but offers the player no media clock,
 * so playback position is not driven by this renderer's audio. The constructor passes every
 * argument through unchanged, including any audio processors that should see the decoded audio.
 */
package com.pelsavia.FnPS.exoplayer2;

import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.MediaClock;

/**
 * Override a MediaCodecAudioRenderer so that its audio does not drive the playback
 * clock (as MediaCodecAudioNoTimeSrcTrackRenderer does for ExoPlayer 1).
 */
public class UnsynchronizedMediaCodecAudioRenderer extends MediaCodecAudioRenderer {

	public UnsynchronizedMediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector,
			DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys,
			Handler eventHandler, AudioRendererEventListener eventListener, AudioCapabilities audioCapabilities,
			AudioProcessor... audioProcessors) {
		// The audio processors are handed to the parent in the order given, and the parent runs
		// them in that order.
		super(mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener,
				audioCapabilities, audioProcessors);
	}

	@Override
	public MediaClock getMediaClock() {
		// When no enabled renderer returns a MediaClock, ExoPlayer2 advances playback with its own
		// standalone clock instead of this renderer's audio position.
		return null;
	}
}
