package engine;

import com.pelsavia.FnPS.FnPNetworkHandler;
import com.pelsavia.FnPS.HTTP_fetcher;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: records in order what the network classes report to the engine: a fetcher's report with
 * the int its c_data starts with ("done 7", "error 7", "unavailable 7"), the handler's connection type.
 */
public class ShadowNetworkEngine {
    /**
     * Fetchers and the handler share this queue, so a test sees reports in arrival order and
     * take() can wait for the next one. Nothing here clears it.
     */
    public static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    @Implements(HTTP_fetcher.class)
    public static class Fetcher {
        @Implementation
        protected boolean nativeHTTPFetcherReportDownloadCompleted(ByteBuffer c_data) {
            // getInt(0) reads the first four bytes in the buffer's byte order, whatever its
            // position. add always returns true because the queue is unbounded.
            return calls.add("done " + c_data.getInt(0));
        }

        @Implementation
        protected boolean nativeHTTPFetcherReportError(ByteBuffer c_data) {
            return calls.add("error " + c_data.getInt(0));
        }

        @Implementation
        protected boolean nativeHTTPFetcherReportNetworkUnavailable(ByteBuffer c_data) {
            return calls.add("unavailable " + c_data.getInt(0));
        }
    }

    @Implements(FnPNetworkHandler.class)
    public static class Handler {
        @Implementation
        protected static void nativeOnReportConnectivityChange(String type) {
            // Records the type exactly as given, with no prefix, unlike the fetcher reports.
            calls.add(type);
        }
    }
}
