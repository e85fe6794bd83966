/*
 * Tests the player wrappers and VideoHelper against Robolectric media shadows. DummyPlayerWrapper
 * runs on its own timer and reports states, frames and size to ShadowCPPMediaPlayerListener, whose
 * calls list the tests compare. MediaPlayerWrapper is checked through the shadow of its private
 * MediaPlayer after the main looper has run. Track layouts are registered on ShadowMediaExtractor
 * per path, and MediaShadows.Player keeps the bytes handed to the player so range, scrambled and
 * split files can be compared with the plain media; reset clears the shared shadow state before
 * each test.
 */
package com.pelsavia.FnPS;

import static com.pelsavia.FnPS.PlayerWrapper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.*;
import android.net.Uri;
import android.os.*;
import engine.*;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCPPMediaPlayerListener.class, ShadowAudioSink.class, MediaShadows.Player.class, ShadowMissingMediaExtractor.class})
public class PlayerWrapperTest {
    private static final MediaFormat VIDEO = MediaFormat.createVideoFormat("video/avc", 64, 32);
    // Fifteen bytes, which the range lengths below are counted against.
    private static final byte[] MEDIA = "the plain media".getBytes();
    private final List<String> calls = ShadowCPPMediaPlayerListener.calls;
    // JUnit makes a new test instance per test, so each test gets a fresh dummy.
    private final DummyPlayerWrapper dummy = new DummyPlayerWrapper(1, null, null);
    private MediaPlayerWrapper wrapper;

    @Before
    public void reset() {
        ShadowCPPMediaPlayerListener.reset();
        ShadowAudioSink.reset();
        // Every source gets an empty MediaInfo, so the shadow player accepts any path or URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    // Registers one video track and then one audio track per channel count, in that order, and
    // returns the path so it can be used inline.
    private static String movie(String path, MediaFormat video, int... channels) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[0]);
        for (int count : channels) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a", 48000, count), new byte[0]);
        }
        return path;
    }

    private MediaInfo info(int... channels) {
        // The path is built from the track count and first channel count, so info(2, 2, 2, 2) uses
        // /42 and info(4, 4) uses /24, keeping each layout's tracks apart.
        return dummy.getMediaInformation("T", Uri.parse(movie("/" + channels.length + channels[0], VIDEO, channels)));
    }

    @Test
    public void mediaInformation() {
        MediaInfo four = info(2, 2, 2, 2);
        // Four stereo tracks plus the video track make five, with the video first at index 0.
        assertEquals("5 0 4 [2, 2, 2, 2]", four.numTracks + " " + four.videoTrackIndex + " " + four.numAudioTracks + " " + Arrays.toString(four.numberChannels));
        assertArrayEquals(new int[] {AUDIO_0_STEREO, AUDIO_90_STEREO, AUDIO_180_STEREO, AUDIO_270_STEREO}, four.trackIDs);
        assertArrayEquals(new int[] {AUDIO_QUAD_FRONT, AUDIO_QUAD_BACK}, info(4, 4).trackIDs);
        assertArrayEquals(new int[] {AUDIO_ALL_DIRECTIONS}, info(8).trackIDs);
        assertArrayEquals(new int[] {AUDIO_VOICE_OVER_TRACK}, info(2).trackIDs);
        // A path with no registered tracks yields null rather than an info object.
        assertNull(dummy.getMediaInformation("T", Uri.parse("/unreadable")));
    }

    @Test
    public void audioSourceGetsEngineIdSinkFeedsIdsFromZero() {
        int[] id = {0};
        AudioSink[] sink = {null};
        // The shadow hands out 7 as the engine's source id, which the dummy passes to
        // initializeSink.
        ShadowCPPMediaPlayerListener.sourceId = 7;
        dummy.onNewAudioSource(2, new AudioSource() {
            public void initializeSink(int i, AudioSink s) { id[0] = i; sink[0] = s; }
            public int getSourceID() { return id[0]; }
        });
        // Offset 1 and length 2 push only the bytes 2 and 3.
        sink[0].push(ByteBuffer.wrap(new byte[] {1, 2, 3}), 1, 2);
        sink[0].flush();
        // With the id changed to -1 this push and flush are not recorded, so only source 7
        // appears, with one flush and one pushed entry.
        id[0] = -1;
        sink[0].push(ByteBuffer.wrap(new byte[] {4}), 0, 1);
        sink[0].flush();
        assertArrayEquals(new byte[] {2, 3}, ShadowAudioSink.pushed.get(7).toByteArray());
        assertEquals("[source 2] {7=1} 1", calls + " " + ShadowAudioSink.flushes + " " + ShadowAudioSink.pushed.size());
    }

    private List<String> only(String kind) {
        return calls.stream().filter(c -> c.startsWith(kind)).toList();
    }

    private int waitFor(int position) throws InterruptedException {
        // Polls at most 100 times 5 ms, about half a second, and returns wherever the position
        // reached.
        for (int i = 0; i < 100 && dummy.getCurrentPosition() < position; i++) {
            Thread.sleep(5);
        }
        return dummy.getCurrentPosition();
    }

    @Test
    public void dummyPlaysPausesSeeksReleases() throws Exception {
        // Set before initialize, so playback starts as soon as it is initialized.
        dummy.setPlayWhenReady(true);
        dummy.initialize();
        // A second initialize, and a content change after initializing, both throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, dummy::initialize);
        assertThrows(IllegalStateException.class, () -> dummy.setContentUri(Uri.EMPTY));
        waitFor(64);
        dummy.setPlayWhenReady(false);
        Thread.sleep(50);
        List<String> frames = only("frame");
        // Frames come 16 ms apart, so the i-th frame recorded carries position 16 times (i + 1).
        for (int i = 0; i < frames.size(); i++) {
            assertEquals("frame " + 16 * (i + 1), frames.get(i));
        }
        // Once paused the position stays at the last frame, 16 times the number of frames.
        assertEquals(16 * frames.size(), waitFor(9999));
        dummy.seekTo(1000);
        dummy.startMovie();
        waitFor(1016);
        dummy.release();
        // Release puts the position back to 0; frame 1016 is the first frame after seeking to
        // 1000.
        assertTrue(dummy.getCurrentPosition() == 0 && calls.contains("frame 1016"));
        // Filtering on "s" keeps the state and size entries in their order.
        assertEquals("[state 1, size 3440x1536, state 3, state 1, state 3, state 0]", only("s").toString());
    }

    @Test
    public void dummyPausesEndItsTimerThreads() throws Exception {
        // Threads that already existed are left out; each one started afterwards must end within a
        // second once the three start and pause cycles are over.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        dummy.initialize();
        for (int i = 0; i < 3; i++) {
            dummy.startMovie();
            dummy.setPlayWhenReady(false);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(1000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    private ShadowMediaPlayer play(String uri, boolean playWhenReady) {
        wrapper = new MediaPlayerWrapper(1, RuntimeEnvironment.getApplication(), null);
        wrapper.setPlayWhenReady(playWhenReady);
        wrapper.setContentUri(Uri.parse(uri));
        wrapper.attachToSurface(new SurfaceTexture(0));
        // Idling the main looper runs the preparation callbacks posted during initialize before
        // the shadow is read.
        wrapper.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(wrapper, "player"));
    }

    @Test
    public void mediaPlayerPlaysPausesSeeksCompletesFailsReleases() throws Exception {
        String path = file(MEDIA);
        ShadowMediaPlayer player = play(path, false);
        assertEquals(path, player.getSourceUri().toString());
        wrapper.startMovie();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms of looper time the position reported by update is 500.
        assertEquals(500, wrapper.update());
        wrapper.seekTo(200);
        wrapper.setPlayWhenReady(false);
        player.invokeCompletionListener();
        player.invokeErrorListener(1, 0);
        wrapper.release();
        // The second wrapper uses a URL and plays when ready.
        player = play("http://127.0.0.1/m", true);
        assertEquals("http://127.0.0.1/m", player.getSourceUri().toString());
        assertEquals("[state 1, state 3, frame 200, state 5, state 1, state 4, state 2, state 4, state 0]", calls.toString());
        wrapper.onFrameAvailable();
        // These are the entries recorded after the nine asserted above, ending with the frame sent
        // by onFrameAvailable.
        assertEquals("[state 1, state 3, frame 0]", calls.subList(9, 12).toString());
    }

    @Test
    public void mediaPlayerReleasesAfterDetach() throws Exception {
        play(file(MEDIA), false);
        wrapper.detachFromSurface();
        wrapper.release();
        // After detaching, release records only the final state.
        assertEquals("[state 1, state 0]", calls.toString());
    }

    private static String file(byte[]... parts) throws IOException {
        File file = File.createTempFile("movie", null);
        file.deleteOnExit();
        for (byte[] part : parts) {
            // Each part is appended in order, so the file is their concatenation.
            Files.write(file.toPath(), part, StandardOpenOption.APPEND);
        }
        return file.getPath();
    }

    // the media's second part stored first
    private static String split() throws IOException {
        // The 44-byte header is followed by MEDIA bytes 5 to 14 at offset 44 and bytes 0 to 4 at
        // offset 54, so the long pairs (54, 5) and (44, 10) are the offset and length of each
        // piece.
        byte[] header = ByteBuffer.allocate(44).put("FnPS".getBytes()).putInt(2).putInt(2).putLong(54).putLong(5).putLong(44).putLong(10).array();
        return file(header, Arrays.copyOfRange(MEDIA, 5, 15), Arrays.copyOf(MEDIA, 5));
    }

    @Test
    public void rangeScrambledSplitFilesHandThePlainMedia() throws Exception {
        // start=4 skips the four bytes of "head" and length=15 takes exactly MEDIA, leaving "tail"
        // out.
        play(file("head".getBytes(), MEDIA, "tail".getBytes()) + "?start=4&length=15", false);
        assertArrayEquals(MEDIA, MediaShadows.Player.media);
        // A twelve-byte header placed before the media.
        byte[] scrambled = "FnPS\0\0\0\1\0\0\0\0".getBytes();
        play(file(scrambled, MEDIA), false);
        assertArrayEquals(MEDIA, MediaShadows.Player.media);
        // Here the range length is 27, the twelve header bytes plus the fifteen media bytes.
        play(file("head".getBytes(), scrambled, MEDIA, "tail".getBytes()) + "?start=4&length=27", false);
        assertArrayEquals(MEDIA, MediaShadows.Player.media);
        play(split(), false);
        assertArrayEquals(MEDIA, MediaShadows.Player.media);
        // One state entry per play and no failure state.
        assertEquals("[state 1, state 1, state 1, state 1]", calls.toString());
    }

    private static String fetch(Uri uri, String range) throws IOException {
        URLConnection http = new URL(uri.toString()).openConnection();
        http.setReadTimeout(5000);
        // The Range header asks the local server for a tail of the media, as a player would.
        http.setRequestProperty("Range", range);
        return new String(http.getInputStream().readAllBytes());
    }

    @Test
    public void splitFileOverLocalHttpBeforeSdk24() throws Exception {
        // Lowering SDK_INT makes the wrapper give the player a local HTTP URL for the split file,
        // which fetch then reads with ranges.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23); // reset after the test
        Uri uri = play(split(), false).getSourceUri();
        assertEquals("the plain media", fetch(uri, "bytes=0-"));
        // bytes=4- skips "the " and returns the rest.
        assertEquals("plain media", fetch(uri, "bytes=4-"));
        wrapper.release();
        // Release stops the local server, so the same URL then fails.
        assertThrows(IOException.class, () -> fetch(uri, "bytes=0-"));
    }

    @Test
    public void videoDurationAndFramerate() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/timed", MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        // A duration of 2500 ms comes back in seconds, and a file with no duration gives -1.
        assertEquals(2.5f, VideoHelper.getVideoDuration("file:///timed"), 0);
        assertEquals(-1f, VideoHelper.getVideoDuration("file:///untimed"), 0);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 32);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        assertEquals(30f, VideoHelper.getVideoFramerate("file://" + movie("/framed", video)), 0);
        // A file with no frame rate key and a path that cannot be read give the distinct codes -3
        // and -4.
        assertEquals(-3f, VideoHelper.getVideoFramerate("file://" + movie("/unframed", VIDEO, 2)), 0);
        assertEquals(-4f, VideoHelper.getVideoFramerate("file:///bad path"), 0);
    }
}
