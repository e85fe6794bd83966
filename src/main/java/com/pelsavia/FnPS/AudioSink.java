/*
 * Sends audio bytes and flush requests to native code for one native pointer, reading the source
 * ID from its AudioSource on every call so that a later ID change takes effect.
 */
package com.pelsavia.FnPS;

import java.nio.ByteBuffer;

public class AudioSink {
    public void push(ByteBuffer buffer, int start_offset, int byte_count) {
        int source_id = audioSource.getSourceID();
        // A negative source ID means no source has been assigned yet, so the bytes are not pushed.
        if (source_id >= 0) {
            nativePushAudio(native_ptr_, source_id, buffer, start_offset, byte_count);
        }
    }

    public void flush() {
        int source_id = audioSource.getSourceID();
        if (source_id >= 0) {
            nativeFlushAudio(native_ptr_, source_id);
        }
    }

    public AudioSink(long native_ptr, AudioSource audioSource) {
        AudioSink.this.native_ptr_ = native_ptr;
        AudioSink.this.audioSource = audioSource;
    }

    private static native void nativePushAudio(long native_ptr, int source_id, ByteBuffer buffer, int start_offset, int byte_count);

    private static native void nativeFlushAudio(long native_ptr, int source_id);

    private long native_ptr_ = 0;
    private AudioSource audioSource = null;
}
