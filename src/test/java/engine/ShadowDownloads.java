/*
 * Two Robolectric shadows that share static state. Wrapper turns each FnPDownloadManagerWrapper
 * callback into a string in calls. Manager wraps the cursor from Robolectric's DownloadManager
 * query, so the COLUMN_REASON column reads from reasons, keyed by the row's download id. A test
 * puts a reason for an id into reasons before the code queries that download.
 */
package engine;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.pelsavia.FnPS.FnPDownloadManager;
import com.pelsavia.FnPS.FnPDownloadManagerWrapper;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Test helpers: Wrapper records what FnPDownloadManagerWrapper hands to the engine (progress as "done/total [pending]");
 * Manager answers a failed download's reason from {@link #reasons} (Robolectric's DownloadManager answers 0).
 */
public class ShadowDownloads {
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Keyed by download id; an id with no entry reads as reason 0.
     */
    public static final Map<Long, Integer> reasons = new ConcurrentHashMap<>();

    @Implements(FnPDownloadManagerWrapper.class)
    public static class Wrapper {
        @Implementation protected void nativeCreateNotificationForCompletedDownload(ByteBuffer c_data) { calls.add("notification"); }
        @Implementation protected void nativeOnDownloadCompleted(ByteBuffer c_data) { calls.add("completed"); }
        @Implementation protected void nativeOnReportError(ByteBuffer c_data, int error, String errorMsg) { calls.add("error " + error); }
        @Implementation protected void nativeOnUpdateDownloadProgress(ByteBuffer c_data, FnPDownloadManager.DownloadInfo info) {
            // For example, 512 of 2048 bytes while pending records "512/2048 pending", and
            // "512/2048" when not pending.
            calls.add(info.downloadedBytes + "/" + info.bytesToDownload + (info.pending ? " pending" : ""));
        }

        @Resetter
        public static void reset() {
            calls.clear();
            reasons.clear();
        }
    }

    @Implements(DownloadManager.class)
    public static class Manager extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Only getInt is overridden; every other cursor method goes to the wrapped cursor.
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // For the reason column, the row's COLUMN_ID is looked up in reasons. For
                    // example, reasons {7: 5} makes row 7 report 5. Any other column keeps the
                    // wrapped cursor's value.
                    return column != getColumnIndex(DownloadManager.COLUMN_REASON) ? super.getInt(column)
                            : reasons.getOrDefault(getLong(getColumnIndex(DownloadManager.COLUMN_ID)), 0);
                }
            };
        }
    }
}
