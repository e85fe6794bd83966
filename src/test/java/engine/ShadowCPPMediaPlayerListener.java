package engine;

import android.graphics.SurfaceTexture;

import com.pelsavia.FnPS.CPPMediaPlayerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: records what the player wrappers report to the engine ("state 3", "size 640x480",
 * "frame 0", "source 1", "all sources"). The engine answers a source request with the id asked for,
 * or with {@link #sourceId} when a test sets it.
 */
@Implements(CPPMediaPlayerListener.class)
public class ShadowCPPMediaPlayerListener {
    /**
     * Keeps call order, and can be read while wrappers are still adding to it.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * null echoes the requested id. A test sets a value to make the engine hand out a different
     * id.
     */
    public static Integer sourceId = null;

    @Implementation
    protected static void wrapperFrameAvailable(long native_ptr, SurfaceTexture surfaceTexture, int video_track_id) {
        calls.add("frame " + video_track_id);
    }

    @Implementation
    protected static void videoSizeChanged(long native_ptr, int width, int height) {
        calls.add("size " + width + "x" + height);
    }

    @Implementation
    protected static int nativeCreateAudioSourceID(long native_ptr, int requested_source_id) {
        calls.add("source " + requested_source_id);
        return sourceId != null ? sourceId : requested_source_id;
    }

    @Implementation
    protected static void nativeAllAudioSourcesCreated(long native_ptr) {
        calls.add("all sources");
    }

    @Implementation
    protected static void playerStateChanged(long native_ptr, int state) {
        calls.add("state " + state);
    }

    /**
     * Both fields are static and outlive a test, so each test has to call this first.
     */
    public static void reset() {
        calls.clear();
        sourceId = null;
    }
}
