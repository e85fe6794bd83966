/*
 * Robolectric shadow of AudioSink's native methods. It concatenates every pushed byte range per
 * source id in push order and counts flushes per source id. reset() clears both maps between
 * tests.
 */
package engine;

import com.pelsavia.FnPS.AudioSink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: keeps the audio bytes pushed to the engine per source id, and counts the flushes.
 */
@Implements(AudioSink.class)
public class ShadowAudioSink {
    /**
     * Concurrent maps let pushes and flushes from other threads update entries while a test reads
     * them.
     */
    public static final Map<Integer, ByteArrayOutputStream> pushed = new ConcurrentHashMap<>();
    public static final Map<Integer, Integer> flushes = new ConcurrentHashMap<>();

    @Implementation
    protected static void nativePushAudio(long native_ptr, int source_id, ByteBuffer buffer, int start_offset, int byte_count) {
        // duplicate() shares the bytes but has its own position, so the caller's buffer position
        // stays as it was.
        ByteBuffer bytes = buffer.duplicate();
        bytes.position(start_offset);
        byte[] data = new byte[byte_count];
        // Copies byte_count bytes from start_offset. For example, offset 16 and count 4 take bytes
        // 16 to 19. It throws BufferUnderflowException if the limit comes before offset plus
        // count.
        bytes.get(data);
        pushed.computeIfAbsent(source_id, id -> new ByteArrayOutputStream()).write(data, 0, byte_count);
    }

    @Implementation
    protected static void nativeFlushAudio(long native_ptr, int source_id) {
        // merge stores 1 on a source's first flush and adds 1 on each later flush.
        flushes.merge(source_id, 1, Integer::sum);
    }

    public static void reset() {
        pushed.clear();
        flushes.clear();
    }
}
