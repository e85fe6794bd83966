/*
 * Robolectric tests of APKXHelperProxy as the listener of an APKXDownloader that knows two
 * expansion files, a main one and a patch one with an alias. Each test checks, in order, the
 * strings recorded in ShadowAPKXHelperProxy.calls after the proxy or the downloader acts. setUp
 * registers the files and then hands the downloader to the proxy. It gives the proxy the native
 * instance 7, which is why every recorded string carries a 7.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import engine.ShadowAPKXHelperProxy;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.DownloadProgressInfo;
import unnamed.DownloadService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAPKXHelperProxy.class)
public class APKXHelperProxyTest {
    /**
     * Refers to the shadow's static list, so the expected engine calls can be compared with it
     * directly.
     */
    private final List<String> engine = ShadowAPKXHelperProxy.calls;
    private File dir;
    private APKXDownloader<DownloadService> downloader;
    private APKXHelperProxy proxy;

    @Before
    public void setUp() {
        // The shadow's state is static and would otherwise carry over from an earlier test.
        ShadowAPKXHelperProxy.reset();
        dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.pelsavia.FnPS");
        dir.mkdirs();
        downloader = new APKXDownloader<>(RuntimeEnvironment.getApplication(), DownloadService.class);
        // The main file at version 3. The 4 here and the 2 below match the byte counts the tests
        // write ("abcd", "ab") when a file must count as present.
        downloader.addExpansionFile(new APKXDownloader.APKXFile(true, 3, 4, "movie"));
        // The patch file has the alias "menu.zip": getAPKXPath("menu") resolves to it, and the
        // patch's contents are copied there.
        downloader.addExpansionFile(new APKXDownloader.APKXFile(false, 3, 2, "menu", "menu.zip"));
        proxy = APKXHelperProxy.create(downloader);
        downloader.setListener(proxy);
        proxy.setNativeInstance(7);
    }

    private String write(String name, String text) throws Exception {
        Files.writeString(new File(dir, name).toPath(), text);
        return text;
    }

    private String read(String name) throws Exception {
        return Files.readString(new File(dir, name).toPath());
    }

    @Test
    public void missingFileStartsDownloadThatTheLicenceServerRefuses() throws Exception {
        // Only the patch file exists, so the missing main file starts a download, which is refused
        // and reported as error 20 with no download left running.
        write("patch.3.com.pelsavia.FnPS.obb", "ab");
        proxy.startAPKXDownload();
        // The download result is posted to the main looper, so it must run before the calls are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error 7 20 Download failed: no license"), engine);
        assertFalse(proxy.isDownloading());
    }

    @Test
    public void noDownloadWhenEveryFileIsPresent() throws Exception {
        write("main.3.com.pelsavia.FnPS.obb", "abcd");
        write("patch.3.com.pelsavia.FnPS.obb", "ab");
        proxy.startAPKXDownload();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), engine);
    }

    @Test
    public void pathsOfListedFilesByObbNameOrAlias() {
        // A listed name resolves to main.<version>.<package>.obb in the obb folder, an alias to
        // its own file name, and an unknown name to an empty string.
        assertEquals(dir + "/main.3.com.pelsavia.FnPS.obb", proxy.getAPKXPath("movie"));
        assertEquals(dir + "/menu.zip", proxy.getAPKXPath("menu"));
        assertEquals("", proxy.getAPKXPath("other"));
    }

    @Test
    public void statesMapToEngineCallsAndAliasesAreCopied() throws Exception {
        // Progress is recorded as "progress 7", while state 4 records nothing and only marks the
        // download as running.
        downloader.onDownloadProgress(new DownloadProgressInfo());
        downloader.onDownloadStateChanged(4);
        assertTrue(proxy.isDownloading());
        String text = write("patch.3.com.pelsavia.FnPS.obb", "ab");
        // State 5 completes the download: the patch's text is copied to its alias and "completed
        // 7" is recorded.
        downloader.onDownloadStateChanged(5);
        assertEquals(text, read("menu.zip"));
        assertFalse(proxy.isDownloading());
        // Each failure state follows a state 4 and is mapped to an engine code: 15 gives 20, 16
        // gives 14, 17 gives 15, 18 gives 19 and 19 gives 1.
        for (int state = 15; state <= 19; state++) {
            downloader.onDownloadStateChanged(4);
            downloader.onDownloadStateChanged(state);
            assertFalse(proxy.isDownloading());
        }
        assertEquals(List.of("progress 7", "completed 7",
                "error 7 20 Download failed: no license", "error 7 14 Download failed: fetching url",
                "error 7 15 Download failed: sd card is full", "error 7 19 Download failed: canceled",
                "error 7 1 Download failed: unknown error"), engine);

        // sanityCheck copies the changed patch to the alias again, so "menu.zip" follows the new
        // "cd".
        text = write("patch.3.com.pelsavia.FnPS.obb", "cd");
        downloader.sanityCheck();
        assertEquals(text, read("menu.zip"));
    }
}
