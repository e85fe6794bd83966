/*
 * Robolectric tests of ExoPlayer2Wrapper playing a movie served by ShadowMediaExtractor. Engine
 * callbacks are recorded as strings in ShadowCPPMediaPlayerListener.calls, such as "source 512",
 * "size 640x480" and "state 3". ShadowAudioSink collects the audio pushed for each source id. The
 * wrapper posts its work to the main looper, so each test controls, by idling or stepping that
 * looper, how far playback has gone before the calls are compared.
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

import engine.ShadowAudioSink;
import engine.ShadowCPPMediaPlayerListener;
import engine.ShadowMissingMediaExtractor;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCPPMediaPlayerListener.class, ShadowAudioSink.class})
public class ExoPlayer2WrapperTest {
    private static final String MOVIE = "file:///movie.mp4";
    private final List<String> calls = ShadowCPPMediaPlayerListener.calls;
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void resetEngine() {
        // Both shadows keep static state that would otherwise carry over from an earlier test.
        ShadowCPPMediaPlayerListener.reset();
        ShadowAudioSink.reset();
    }

    // a one-second movie: 640x480 video, and a stereo track of 16-bit audio at 8000 Hz
    private byte[] movie(MediaFormat audio) {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 480);
        video.setLong(MediaFormat.KEY_DURATION, 1000000L);
        // One second of 16-bit stereo at 8000 Hz is 8000 × 2 channels × 2 bytes = 32000 bytes.
        // Each byte is its index mod 256, so any reordering or loss shows up.
        byte[] samples = new byte[32000];
        for (int i = 0; i < samples.length; ++i) {
            samples[i] = (byte) i;
        }
        // Both tracks are registered under the same data source that MOVIE resolves to.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(MOVIE), video, new byte[100]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(MOVIE), audio, samples);
        return samples;
    }

    private ExoPlayer2Wrapper start(String uri) {
        ExoPlayer2Wrapper wrapper = new ExoPlayer2Wrapper(1, RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()));
        wrapper.attachToSurface(new SurfaceTexture(0));
        wrapper.setContentUri(Uri.parse(uri));
        wrapper.initialize();
        return wrapper;
    }

    @Test
    public void playsTheMovieToItsEndWithItsAudioReachingTheEngine() {
        byte[] samples = movie(MediaFormat.createAudioFormat("audio/raw", 8000, 2));
        ExoPlayer2Wrapper wrapper = start(MOVIE);
        // initialize only posts work, so nothing is reported before the looper runs.
        assertTrue(calls.isEmpty());
        looper.idle();
        // The single audio track is registered as source 512 before the video size and the first
        // state.
        assertEquals(List.of("source 512", "all sources", "size 640x480", "state 1"), calls);

        wrapper.setPlayWhenReady(true);
        // Two seconds of looper time cover the one-second movie, so playing ends with state 4.
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("state 3", "state 4"), calls.subList(4, calls.size()));
        // The samples reach sink 512 byte for byte.
        assertArrayEquals(samples, ShadowAudioSink.pushed.get(512).toByteArray());
    }

    @Test
    public void playsWhenAskedBeforeReadyPausesSeeksWithinTheDurationAndReleases() {
        movie(MediaFormat.createAudioFormat("audio/raw", 8000, 2));
        ExoPlayer2Wrapper wrapper = start(MOVIE);
        // Runs only the first posted task, so play is requested before the player is ready.
        looper.runOneTask();
        wrapper.setPlayWhenReady(true);
        looper.idle();
        wrapper.setPlayWhenReady(false);
        wrapper.seekTo(5000);
        // A seek to 5000 ms is clamped to the movie's 1000 ms.
        assertEquals(1000, wrapper.getCurrentPosition());
        looper.idle();
        wrapper.setPlayWhenReady(true);
        wrapper.seekTo(500);
        looper.idleFor(Duration.ofSeconds(1));
        wrapper.release();
        looper.idleFor(Duration.ofSeconds(1));
        // subList(2) skips the source registration. What follows is the sequence of size, states
        // and the two seek frames, ending with state 0 after release.
        assertEquals(List.of("size 640x480", "state 3", "state 1", "frame 1000", "state 5", "state 1", "state 3",
                "frame 500", "state 5", "state 5", "state 1", "state 3", "state 4", "state 0"), calls.subList(2, calls.size()));
    }

    @Test
    public void loadAndPlayerErrorsAreReportedAsErrors() {
        // Each extension selects a media source class, whose name appears in the logged load
        // error.
        String[][] sources = {{"mp4", "Extractor"}, {"m3u8", "Hls"}, {"mpd", "Dash"}, {"ism", "Ss"}};
        for (String[] source : sources) {
            calls.clear();
            start("file:///none." + source[0]);
            looper.idle();
            // The file has no track, so no source is registered: only "all sources" and then the
            // error state 2.
            assertEquals(List.of("all sources", "state 2"), calls);
            String error = "loadError " + source[1] + "MediaSource read no track";
            assertTrue(ShadowLog.getLogsForTag("EventLogger").stream().anyMatch(l -> l.msg.startsWith(error)));
            ShadowLog.clear();
        }
        calls.clear();
        // An audio format with no sample rate registers source 0, and the player then fails with
        // state 2.
        MediaFormat noRate = new MediaFormat();
        noRate.setString(MediaFormat.KEY_MIME, "audio/raw");
        movie(noRate);
        start(MOVIE);
        looper.idle();
        assertEquals(List.of("source 0", "all sources", "state 2"), calls);
    }

    @Test
    @Config(shadows = ShadowMissingMediaExtractor.class)
    public void noMediaInformationIsAnError() {
        start("file:///missing.mp4");
        looper.idle();
        assertEquals(List.of("state 2"), calls);
    }

    @Test
    public void releaseBeforeTheReadyCheckRuns() {
        movie(MediaFormat.createAudioFormat("audio/raw", 8000, 2));
        ExoPlayer2Wrapper wrapper = start(MOVIE);
        // Steps one task at a time until the size is reported, so release happens before the ready
        // check runs. Release must still end in state 0.
        while (!calls.contains("size 640x480")) {
            looper.runOneTask();
        }
        wrapper.release();
        looper.idle();
        assertEquals("state 0", calls.get(calls.size() - 1));
    }
}
