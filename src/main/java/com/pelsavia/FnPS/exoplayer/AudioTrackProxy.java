package com.pelsavia.FnPS.exoplayer;

import android.annotation.TargetApi;

import com.pelsavia.FnPS.AudioSink;
import com.pelsavia.FnPS.AudioSource;
import com.pelsavia.FnPS.FnPLog;
import com.google.android.exoplayer.audio.AudioTrack;

import java.nio.ByteBuffer;

/**
 * Override an AudioTrack object to forward its buffers to an AudioSource so that
 * they can be exposed to other components used by the same app.
 */
@TargetApi(16)
public class AudioTrackProxy extends AudioTrack {
	private myAudioSource mySource = null;
	private ByteBuffer myDirectBuffer = null;
	private int allocatedSize = 0;
	private boolean isTimeSource = false;

	public AudioTrackProxy(boolean isTimeSource) {
		super();
		mySource = new myAudioSource();
		this.isTimeSource = isTimeSource;
	}

	public AudioSource getAudioSource() {
		return mySource;
	}

	@Override
	public int handleBuffer(ByteBuffer buffer, int offset, int size, long presentationTimeUs) throws WriteException {
		// Defaults to consumed, so a track that is not the time source forwards every buffer at
		// once and reports it consumed without the underlying track seeing it.
		int result = AudioTrack.RESULT_BUFFER_CONSUMED;
		if (isTimeSource) // let the original buffer process samples if it is a time source
			result = super.handleBuffer(buffer, offset, size, presentationTimeUs);
		if ((result & AudioTrack.RESULT_BUFFER_CONSUMED) != 0) // forward a buffer once, when it is all consumed
			mySource.push(buffer, offset, size);
		return result;
	}

	class myAudioSource extends AudioSource {

		/**
		 * Stays -1 until initializeSink assigns an ID.
		 */
		private int fnpsID = -1;
		private AudioSink audioSink = null;

		public myAudioSource() {
			super();
		}

		// return the ID of the source that is registred to the FnPS service
		@Override
		public int getSourceID() {
			return fnpsID;
		}

		// initialize the originatingSink
		@Override
		public void initializeSink(int id, AudioSink sink) {
			if (id < 0) {
				FnPLog.v("EPlyr", "Unable to initialize the source ID");
			}
			// A negative ID is only logged, then stored anyway, so getSourceID can return it.
			fnpsID = id;
			audioSink = sink;
		}

		// forward the data to the originatingSink
		public void push(ByteBuffer buffer, int offset, int size) {
			// initializeSink must run first, since audioSink stays null until then.
			audioSink.push(buffer, offset, size);
		}
	}
}
