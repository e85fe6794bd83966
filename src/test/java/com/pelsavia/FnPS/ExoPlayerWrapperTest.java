/*
 * Robolectric tests of ExoPlayerWrapper on a ten-second movie with a video track and two audio
 * tracks. Each audio track reaches the engine as its own source id, 30 and 480, and its bytes go
 * to ShadowAudioSink unchanged. start() runs only the initialization task the wrapper posts; the
 * tests then step or idle the main looper to check states, position, seeking, a resolution switch
 * and release. The last test drives AudioTrackProxy directly to show how it hands a large buffer
 * to its sink over several calls.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.audio.AudioTrack;
import com.pelsavia.FnPS.exoplayer.AudioTrackProxy;
import com.pelsavia.FnPS.exoplayer.MediaCodecAudioProxy;
import com.pelsavia.FnPS.exoplayer.MediaCodecAudioProxyNoTimeSrcTrackRenderer;

import engine.ShadowAudioSink;
import engine.ShadowCPPMediaPlayerListener;
import engine.ShadowMissingMediaExtractor;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCPPMediaPlayerListener.class, ShadowAudioSink.class, ShadowMissingMediaExtractor.class})
public class ExoPlayerWrapperTest {
    static final String MOVIE = "file:///movie.mp4";
    final List<String> calls = ShadowCPPMediaPlayerListener.calls;
    final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // 70000 bytes filled from a Random seeded with 1. The seed gives the same bytes each time the
    // array is refilled.
    final byte[] back = new byte[70000];

    @Before
    public void reset() {
        ShadowCPPMediaPlayerListener.reset();
        ShadowAudioSink.reset();
    }

    // A 10 s movie: video, then a front and a back audio track
    void media() {
        DataSource source = DataSource.toDataSource(MOVIE);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 360);
        // 10000000 µs is 10 s. Seeks beyond that are clamped to 10000 ms.
        video.setLong(MediaFormat.KEY_DURATION, 10000000L);
        ShadowMediaExtractor.addTrack(source, video, new byte[0]);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), "front".getBytes());
        new Random(1).nextBytes(back);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), back);
    }

    // Runs the initialization the wrapper posts, not what follows it
    ExoPlayerWrapper start(String uri) {
        ExoPlayerWrapper wrapper = new ExoPlayerWrapper(1, RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        wrapper.attachToSurface(new SurfaceTexture(0));
        wrapper.setContentUri(Uri.parse(uri));
        wrapper.initialize();
        // Runs just the posted initialization, leaving the rest of the work queued.
        looper.runOneTask();
        return wrapper;
    }

    String last() {
        return calls.get(calls.size() - 1);
    }

    @Test
    public void playsTheMovieAndForwardsEachAudioTrackToTheEngine() {
        media();
        ExoPlayerWrapper wrapper = start(MOVIE);
        looper.idle();
        // The first audio track is registered as source 30 and the second as 480, before the video
        // size is reported.
        assertEquals(List.of("source 30", "source 480", "all sources", "size 640x360"), calls.subList(0, 4));
        assertEquals("state 1", last());
        // The first audio renderer is exactly a MediaCodecAudioProxy, and the second a
        // MediaCodecAudioProxyNoTimeSrcTrackRenderer.
        Object[] audio = ReflectionHelpers.getField(wrapper, "audioRenderers");
        assertEquals(MediaCodecAudioProxy.class, audio[0].getClass());
        assertTrue(audio[1] instanceof MediaCodecAudioProxyNoTimeSrcTrackRenderer);
        assertArrayEquals("front".getBytes(), ShadowAudioSink.pushed.get(30).toByteArray());
        assertArrayEquals(back, ShadowAudioSink.pushed.get(480).toByteArray());

        wrapper.setPlayWhenReady(true);
        // Play is reported at once as state 3, without running the looper.
        assertEquals("state 3", last());
        looper.idleFor(Duration.ofSeconds(4));
        // Position follows looper time: 4 s of playing gives 4000 ms, and pausing keeps it at
        // 4000.
        assertEquals(4000, wrapper.getCurrentPosition());
        wrapper.setPlayWhenReady(false);
        assertEquals("state 1", last());
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(4000, wrapper.getCurrentPosition());

        // 60000 ms exceeds the duration, so the frame is reported at 10000.
        wrapper.seekTo(60000);
        assertEquals("frame 10000", last());
        wrapper.setPlayWhenReady(true);
        looper.idle();
        assertEquals("state 4", last());

        wrapper.release();
        looper.idle();
        assertEquals("state 0", last());
    }

    @Test
    public void readyPlaysWhenAskedDuringInitialization() {
        media();
        ExoPlayerWrapper wrapper = start(MOVIE);
        // Play is requested after initialization ran but before the player is ready, and it takes
        // effect once ready.
        wrapper.setPlayWhenReady(true);
        looper.idle();
        assertEquals("state 3", last());
        assertTrue(wrapper.isPlaying());
    }

    @Test
    public void missingMediaOrPlayerErrorGivesErrorState() {
        start("file:///missing.mp4");
        // A missing movie gives the error state within the single initialization task.
        assertEquals(List.of("state 2"), calls);
        media();
        start(MOVIE);
        // Clearing the extractor after start makes the player's later read fail with state 2.
        ShadowMediaExtractor.reset(); // the movie is gone when the player reads it
        looper.idle();
        assertEquals("state 2", last());
    }

    @Test
    public void aResolutionSwitchKeepsThePlaybackPosition() {
        media();
        ExoPlayerWrapper wrapper = start(MOVIE);
        looper.idle();
        wrapper.setPlayWhenReady(true);
        looper.idleFor(Duration.ofSeconds(2));
        // A switch to 1280x720 after 2 s of play keeps the position at 2000 ms.
        wrapper.onVideoSizeChanged(1280, 720, 1);
        looper.idle();
        assertEquals(2000, wrapper.getCurrentPosition());
    }

    @Test
    public void releaseBeforeTheReadyCheckRuns() {
        media();
        ExoPlayerWrapper wrapper = start(MOVIE);
        // Steps one task at a time until the size is reported, so release comes before the ready
        // check runs.
        while (!calls.contains("size 640x360")) {
            looper.runOneTask();
        }
        wrapper.release();
        looper.idle();
        assertEquals("state 0", last());
    }

    @Test
    public void timeSourceProxyHoldsABufferUntilItsTrackTookItAll() throws Exception {
        AudioTrackProxy track = new AudioTrackProxy(true);
        // The proxy's source pushes to a sink with id 7.
        track.getAudioSource().initializeSink(7, new AudioSink(1, track.getAudioSource()));
        new Random(1).nextBytes(back);
        int tries = 1;
        // The same 70000-byte buffer is offered again until the proxy reports it fully consumed.
        // This takes three calls, and the sink receives the bytes exactly once in order.
        while (track.handleBuffer(ByteBuffer.wrap(back), 0, back.length, 0) != AudioTrack.RESULT_BUFFER_CONSUMED) {
            ++tries;
        }
        assertEquals(3, tries);
        assertArrayEquals(back, ShadowAudioSink.pushed.get(7).toByteArray());
    }
}
