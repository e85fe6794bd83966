package engine;

import com.pelsavia.FnPS.APKXHelperProxy;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import unnamed.DownloadProgressInfo;

/**
 * Test helper: records what APKXHelperProxy reports to the engine ("completed 7", "progress 7",
 * "error 7 20 message", with the native instance), and, on reset, forgets the proxy's single instance.
 */
@Implements(APKXHelperProxy.class)
public class ShadowAPKXHelperProxy {
    /**
     * Shared by all tests, so reset() must run before each one.
     */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected void nativeOnDownloadCompleted(long native_instance) {
        calls.add("completed " + native_instance);
    }

    @Implementation
    protected void nativeOnUpdateDownloadProgress(long native_instance, DownloadProgressInfo progress) {
        // Only the instance is recorded, not the progress values.
        calls.add("progress " + native_instance);
    }

    @Implementation
    protected void nativeOnReportError(long native_instance, int error_code, String error_message) {
        calls.add("error " + native_instance + " " + error_code + " " + error_message);
    }

    public static void reset() {
        calls.clear();
        // Clears the static single instance, so the next test creates a new proxy.
        ReflectionHelpers.setStaticField(APKXHelperProxy.class, "mInstance", null);
    }
}
