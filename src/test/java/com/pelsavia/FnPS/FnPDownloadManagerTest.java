/*
 * Exercises FnPDownloadManager under Robolectric, both through FnPDownloadManagerWrapper and
 * directly, with the test itself as the listener. Requests land in the shadowed Android
 * DownloadManager, and the tests set each request's status, sizes and failure reason by hand. A
 * finished download is then announced by the completion broadcast, after which the main looper and
 * the manager's own handler looper are idled in that order. Listener callbacks and the
 * ShadowDownloads shadows append to the shared calls list, which the assertions read from its end.
 */
package com.pelsavia.FnPS;

import static android.app.DownloadManager.*;
import static engine.ShadowDownloads.calls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;

import engine.ShadowDownloads;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDownloads.Wrapper.class, ShadowDownloads.Manager.class})
public class FnPDownloadManagerTest implements FnPDownloadManager.FnPDownloadManagerListener {
    private static final String URL = "http://127.0.0.1/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final File dir = new File(context.getFilesDir(), "movies");
    private final File file = new File(dir, "a.mp4");
    private final Uri[] files = {Uri.parse(URL + "a.mp4")};
    // Shadow of the system DownloadManager; request(index) uses it to look up an enqueued request
    // by the id saved in the manager's state preferences.
    private final ShadowDownloadManager dm = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    private FnPDownloadManager m;

    // Returning false lets each download check run at once instead of being put off.
    public boolean shouldDelayDownloadCheck(FnPDownloadManager d) { return false; }
    public void onDownloadCompleted(FnPDownloadManager d, SharedPreferences.Editor e, int revision, String parameters) { calls.add(revision + " " + parameters); }
    public void onReportError(FnPDownloadManager d, int code, String text) { calls.add("error " + code); }
    // Returning true allows the progress update that follows, so downloadedBytes reaches calls.
    public boolean onPreDownloadProgress(FnPDownloadManager d) { return true; }
    public void onUpdateDownloadProgress(FnPDownloadManager d, FnPDownloadManager.DownloadInfo info) { calls.add("" + info.downloadedBytes); }
    public void createNotificationForCompletedDownload(FnPDownloadManager d) {}

    private static String last() {
        return calls.get(calls.size() - 1);
    }

    private FnPDownloadManagerWrapper wrapper() {
        // The inner manager is read by reflection so the helpers below can reach its preferences
        // and handler.
        FnPDownloadManagerWrapper w = FnPDownloadManagerWrapper.create(ByteBuffer.allocate(8), URL + "m", context, dir.getPath(), "t");
        m = ReflectionHelpers.getField(w, "downloadManager");
        return w;
    }

    private ShadowLooper looper() {
        // The manager posts its checks on this handler; idling its looper runs them, and idleFor
        // advances its clock for delayed ones.
        return shadowOf(((Handler) ReflectionHelpers.getField(m, "handler")).getLooper());
    }

    private int notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).size();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(m.getDownloadStateSharedPrefs(), 0);
    }

    private long id(int index) {
        // Gives -1 when no id is stored for that index, which is how a finished download is seen
        // to be forgotten.
        return prefs().getLong(m.createDownloadID(index), -1);
    }

    private ShadowDownloadManager.ShadowRequest request(int index) {
        return shadowOf(dm.getRequest(id(index)));
    }

    // as Android tells of a finished download
    private void complete(long downloadId) {
        context.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, downloadId));
        // The receiver runs on the main looper and may post follow-up work to the manager's
        // handler, so the handler looper is idled only after the main one.
        ShadowLooper.idleMainLooper();
        looper().idle();
    }

    @Test
    public void engineDownloadsOverWifiSeesProgressAndCompletion() {
        FnPDownloadManagerWrapper w = wrapper();
        String[] paths = {URL + "a.mp4", URL + "b.mp4"};
        w.startMovieDownload(paths);
        // A second start with the same paths must not enqueue again, so exactly two requests
        // remain.
        w.startMovieDownload(paths);
        assertEquals(2, dm.getRequestCount());
        assertEquals(Uri.fromFile(new File(dir, "b.mp4")), request(1).getDestination());
        assertEquals(Request.NETWORK_WIFI, request(1).getAllowedNetworkTypes());
        assertEquals(Request.VISIBILITY_VISIBLE, request(1).getNotificationVisibility());
        assertEquals(1, notifications());

        looper().idle();
        // Request 0 gets 10 of 100 bytes and request 1 gets 20 of 200, so the summed progress
        // reads 30/300.
        for (int i = 0; i < 2; i++) {
            request(i).setStatus(STATUS_RUNNING);
            request(i).setBytesSoFar(10 * i + 10);
            request(i).setTotalSize(100 * i + 100);
        }
        looper().idleFor(Duration.ofSeconds(1));
        // With no Wi-Fi connection the progress carries the word pending; switching the active
        // network to Wi-Fi below drops it.
        assertEquals("30/300 pending", last());
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        shadowOf(network).setConnectionType(ConnectivityManager.TYPE_WIFI);
        looper().idleFor(Duration.ofSeconds(1));
        assertEquals("30/300", last());
        assertTrue(w.isDownloading());

        // An id the manager never enqueued changes nothing.
        complete(99);
        assertEquals("30/300", last());
        request(0).setStatus(STATUS_SUCCESSFUL);
        // One of two files finished is not yet a completion, so the last entry is still the
        // progress.
        complete(id(0));
        assertEquals("30/300", last());
        request(1).setStatus(STATUS_SUCCESSFUL);
        complete(id(1));
        assertTrue(calls.toString().endsWith("30/300, completed, notification]"));
        // After completion the stored id for file 0 is removed, so the lookup falls back to -1.
        assertEquals(-1, id(0));
        assertFalse(w.isDownloading());
    }

    @Test
    public void completionGivesRevisionFailureGivesCodeAndDeletesFiles() throws Exception {
        // Built directly with this test as listener; the revision 3 and parameters "p" passed to
        // startMovieDownload come back through onDownloadCompleted as "3 p".
        m = new FnPDownloadManager(URL + "m", context, this, new File(dir, "x"), "t");
        m.startMovieDownload(files, 3, "p");
        request(0).setStatus(STATUS_SUCCESSFUL);
        complete(id(0));
        assertEquals("3 p", last());

        // reason -> FnPDownloaderError code
        int[][] reasons = {{ERROR_INSUFFICIENT_SPACE, FnPDownloaderError.decErrorInsufficientSpace},
                {1008, 10}, {1007, 11}, {1009, 12}, {1001, 13}, {1004, 14}, {1005, 16}, {1002, 17}, {1000, 1}};
        // Each pair maps a DownloadManager failure reason to the error code the listener must
        // receive.
        for (int[] reason : reasons) {
            m.startMovieDownload(files, 3, "p");
            // createNewFile returns false if the file is still there, so this also checks that the
            // previous failure deleted it.
            assertTrue(file.createNewFile());
            // The failure reason for the request is supplied through the ShadowDownloads map.
            ShadowDownloads.reasons.put(id(0), reason[0]);
            request(0).setStatus(STATUS_FAILED);
            complete(id(0));
            assertEquals("error " + reason[1], last());
            assertFalse(file.exists());
        }
    }

    @Test
    public void cancelEndsDownloadsAndNotificationsDeleteRemovesData() throws Exception {
        FnPDownloadManagerWrapper w = wrapper();
        w.startMovieDownload(new String[] {URL + "a.mp4"});
        // After cancelling, one second of handler time lets the removal of requests and
        // notifications run.
        w.cancelMovieDownload();
        looper().idleFor(Duration.ofSeconds(1));
        assertEquals(0, dm.getRequestCount());
        assertEquals(0, notifications());

        assertTrue(file.createNewFile());
        // Stores a revision under the manager's field name so the delete can be seen to clear that
        // preferences key as well as the file.
        String revision = m.createDownloadField("downloadrevision");
        m.openEditor().putLong(revision, 4).commit();
        w.deleteDownloadedData();
        assertFalse(file.exists());
        assertFalse(prefs().contains(revision));
    }

    @Test
    public void emulatedDownloadLasts100sThenCompletesOncePerNumber() {
        // /mnt/sdcard is not writable here: the number is answered, not read from the file
        m = new FnPDownloadManager("e", context, this, new File(dir, "x"), "t") {
            // The emulate number is answered as 7 without reading any file; the timing asserted
            // below comes from the emulated download this selects.
            @Override public int getEmulateDownloadNumber() { return 7; }
        };
        m.startMovieDownload(files, 2, "e");
        looper().idleFor(Duration.ofSeconds(99));
        // 99 seconds of emulated time give 99000 downloaded bytes, that is 1000 per second.
        assertEquals("99000", last());
        looper().idleFor(Duration.ofSeconds(1));
        // The hundredth second completes it with revision 2 and parameters "e".
        assertEquals("2 e", last());
        m.startMovieDownload(files, 2, "e");
        // After the emulated run, a second start with the same number leaves exactly one request
        // in the DownloadManager.
        assertEquals(1, dm.getRequestCount());
    }
}
