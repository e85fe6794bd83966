/*
 * Tests the networking helpers against a local HttpServer on a free port: /ok answers two lines,
 * /slow holds its answer until the release latch opens, /away redirects to /ok and /missing gives
 * 404. The dead URL points at a port that was closed again, so connections to it are refused.
 * URL_helper is called directly, while HTTP_fetcher and FnPNetworkHandler report through
 * ShadowNetworkEngine, whose calls queue each test polls in arrival order. The active network is
 * set on the ConnectivityManager shadow, Wi-Fi by default.
 */
package com.pelsavia.FnPS;

import static android.net.ConnectivityManager.*;
import static engine.ShadowNetworkEngine.calls;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import engine.ShadowNetworkEngine;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNetworkEngine.Fetcher.class, ShadowNetworkEngine.Handler.class})
public class NetworkTest {
    private static final int WIFI = NetworkConnectivity.CONNECTION_FLAG_WIFI;
    private final Application app = RuntimeEnvironment.getApplication();
    // Opened in tearDown as well, so a /slow request left waiting does not hold a server thread
    // for the full five seconds.
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private HTTP_fetcher fetcher;
    private String dead;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets /ok be served while a /slow request is still waiting.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            byte[] body = "one\ntwo\n".getBytes();
            if (path.equals("/slow")) {
                try { release.await(5, SECONDS); } catch (InterruptedException e) { }
            }
            if (path.equals("/away")) {
                x.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + "/ok");
            }
            // The redirect is checked first, then 404, and every other path gets 200.
            int code = path.equals("/away") ? 302 : path.equals("/missing") ? 404 : 200;
            // HEAD requests and non-200 answers send no body, which a length of -1 in
            // sendResponseHeaders declares.
            boolean withBody = code == 200 && !x.getRequestMethod().equals("HEAD");
            x.sendResponseHeaders(code, withBody ? body.length : -1);
            if (withBody) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // The socket is closed as soon as its port is read, leaving a URL nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + socket.getLocalPort() + "/ok";
        }
        // The 7 stored in the buffer is what every fetcher callback reports, as in "done 7".
        fetcher = HTTP_fetcher.create(ByteBuffer.allocate(4).putInt(0, 7), app);
        network(TYPE_WIFI);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void network(int type) {
        // A negative type removes the active network entirely.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, true));
    }

    private void broadcast() {
        app.sendBroadcast(new Intent(CONNECTIVITY_ACTION));
        // Receivers run on the main looper, so it must be idled for the broadcast to arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String next() throws InterruptedException {
        // Waits up to five seconds for the next callback and gives null if none came.
        return calls.poll(5, SECONDS);
    }

    @Test
    public void urlHelperFindsAndReadsA200() {
        assertTrue(URL_helper.URLObjectExists(url("/ok")));
        assertEquals("one\ntwo\n", URL_helper.readURLContent("test", url("/ok")));
    }

    @Test
    public void urlHelperAnswersFalseAndNullOtherwise() {
        assertFalse(URL_helper.URLObjectExists(url("/missing")));
        // The 302 is not followed, so the redirect counts as absent.
        assertFalse(URL_helper.URLObjectExists(url("/away")));
        assertFalse(URL_helper.URLObjectExists(dead));
        assertNull(URL_helper.readURLContent("test", url("/missing")));
        assertNull(URL_helper.readURLContent("test", dead));
    }

    @Test
    public void fetcherFillsContentOrWritesTheFile() throws Exception {
        // WIFI is the flag of connections the fetcher may use; with no path given, the body is
        // kept in content.
        fetcher.startDownloading(url("/ok"), WIFI);
        assertEquals("done 7", next());
        assertEquals("one\ntwo\n", fetcher.content);
        File file = new File(app.getFilesDir(), "fetched");
        // With a path the body goes to that file instead.
        fetcher.startDownloading(url("/ok"), file.getPath(), WIFI);
        assertEquals("done 7", next());
        assertEquals("one\ntwo\n", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void fetcherReportsRefusedPortAnd404() throws Exception {
        fetcher.startDownloading(dead, WIFI);
        assertEquals("error 7", next());
        // The error text only has to be set on failure, whatever its wording.
        assertNotEquals("", fetcher.error);
        fetcher.startDownloading(url("/missing"), new File(app.getFilesDir(), "f").getPath(), WIFI);
        assertEquals("error 7", next());
        assertNotEquals("", fetcher.error);
    }

    @Test
    public void fetcherRefusesConnectionsFlagsDoNotAllow() throws Exception {
        // Mobile and no network at all are both refused under the Wi-Fi flag, first with an
        // unavailable callback and then an error.
        for (int type : new int[] {TYPE_MOBILE, -1}) {
            network(type);
            fetcher.startDownloading(url("/ok"), WIFI);
            assertEquals("unavailable 7", next());
            assertEquals("error 7", next());
            assertEquals("No authorized connection", fetcher.error);
        }
    }

    @Test
    public void cancelledDownloadNeverRuns() throws Exception {
        // The /slow request occupies the fetcher until the latch is released.
        fetcher.startDownloading(url("/slow"), WIFI);
        fetcher.startDownloading(url("/ok"), WIFI); // waits behind /slow
        fetcher.cancelDownloading();
        release.countDown();
        // This done comes from /slow; had the cancelled /ok run, its own done would arrive before
        // the error expected next.
        assertEquals("done 7", next());
        fetcher.startDownloading(url("/missing"), WIFI);
        assertEquals("error 7", next());
    }

    @Test
    public void networkHandlerReportsTheTypeUntilDeinitialized() throws Exception {
        FnPNetworkHandler handler = new FnPNetworkHandler();
        // Initializing reports the current connection type at once.
        handler.initialize(app);
        assertEquals("wifi", next());
        network(TYPE_MOBILE);
        broadcast();
        assertEquals("mobile", next());
        network(-1);
        handler.forceUpdate();
        // With no active network the type reported is the empty string.
        assertEquals("", next());
        handler.deinitialize();
        broadcast();
        // After deinitialize the receiver is gone, so the queue stays empty; poll here does not
        // wait.
        assertNull(calls.poll());
    }
}
