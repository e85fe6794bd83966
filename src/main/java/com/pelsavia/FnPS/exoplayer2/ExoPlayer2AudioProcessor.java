package com.pelsavia.FnPS.exoplayer2;

import com.pelsavia.FnPS.AudioSink;
import com.pelsavia.FnPS.AudioSource;
import com.pelsavia.FnPS.FnPLog;
import com.pelsavia.FnPS.PlayerWrapper;
import com.google.android.exoplayer2.audio.AudioProcessor;

import java.nio.ByteBuffer;

/**
 * Forward the audio the player plays to FnPS: an AudioSource is registered for each audio
 * track with its direction id (as AudioTrackProxy does for ExoPlayer 1). The player plays
 * one audio track, the first one, whose audio goes to the first source.
 */
public class ExoPlayer2AudioProcessor implements AudioProcessor {
	private final myAudioSource[] sources;

	public ExoPlayer2AudioProcessor(PlayerWrapper wrapper, int[] trackIDs) {
		sources = new myAudioSource[trackIDs.length];
		for (int i = 0; i < trackIDs.length; ++i) {
			sources[i] = new myAudioSource();
			wrapper.onNewAudioSource(trackIDs[i], sources[i]);
		}
		wrapper.onAllAudioSourcesCreated();
	}

	@Override
	public boolean configure(int sampleRateHz, int channelCount, int encoding) {
		FnPLog.v("EPlr2", "Audio " + sampleRateHz + "Hz " + channelCount + " channels");
		return true;
	}

	@Override
	public void queueInput(ByteBuffer buffer) {
		if (sources.length > 0) {
			sources[0].audioSink.push(buffer, buffer.position(), buffer.remaining());
		}
		buffer.position(buffer.limit());
	}

	// the source that FnPS registered with its id and sink
	static class myAudioSource extends AudioSource {
		private int fnpsID = -1;
		private AudioSink audioSink = null;

		@Override
		public void initializeSink(int id, AudioSink sink) {
			fnpsID = id;
			audioSink = sink;
		}

		@Override
		public int getSourceID() {
			return fnpsID;
		}
	}
}
