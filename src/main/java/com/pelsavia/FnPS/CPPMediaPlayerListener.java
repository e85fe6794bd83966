/*
 * Declares static native callbacks that report video frames, video size changes, audio source
 * creation and player state to the native object at native_ptr.
 */
package com.pelsavia.FnPS;

import android.graphics.SurfaceTexture;

public class CPPMediaPlayerListener {
    public static native void wrapperFrameAvailable(long native_ptr, SurfaceTexture surfaceTexture, int video_track_id);

    public static native void videoSizeChanged(long native_ptr, int width, int height);

    public static native int nativeCreateAudioSourceID(long native_ptr, int requested_source_id);

    public static native void nativeAllAudioSourcesCreated(long native_ptr);

    public static native void playerStateChanged(long native_ptr, int state);
}
