/*
 * Robolectric shadows that replace the engine entry points of the activity, the action manager,
 * the AndroidManager and the log class. Each replaced call except logging appends one string to
 * the shared calls list, so a test can check which engine calls happened and in what order. The
 * list and the takesLogs flag are static, so they keep their values across tests until a test
 * resets them.
 */
package engine;

import com.pelsavia.FnPS.ActionManagerWrapper;
import com.pelsavia.FnPS.AndroidManager;
import com.pelsavia.FnPS.FnPLog;
import com.pelsavia.VR360Activity;

import host.ShadowNativeActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: records what the activity, the action manager and the AndroidManager hand to the engine
 * ("command play", "call true", "actions goto:=@previous", "battery"); {@link #takesLogs} makes the engine
 * take the log messages.
 */
public class EngineCalls {
    /**
     * A CopyOnWriteArrayList lets other threads append while a test iterates the list.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static boolean takesLogs = false;

    @Implements(VR360Activity.class)
    public static class Activity extends ShadowNativeActivity {
        @Implementation
        protected static void nativeFnPSCommand(String command) {
            // Java string concatenation records a null command as "command null".
            calls.add("command " + command);
        }

        @Implementation
        protected static void nativeIncomingCall(boolean incoming) {
            calls.add("call " + incoming);
        }
    }

    @Implements(ActionManagerWrapper.class)
    public static class Actions {
        @Implementation
        protected static void postActions(String actionsJSON) {
            calls.add("actions " + actionsJSON);
        }
    }

    @Implements(AndroidManager.class)
    public static class Battery {
        @Implementation
        protected static void nativeBatteryTemperatureChanged() {
            calls.add("battery");
        }
    }

    @Implements(FnPLog.class)
    public static class Log {
        @Implementation
        protected static boolean nativeLogMessage(int priority, String tag, String msg) {
            // Records nothing and ignores priority, tag and message; the answer is only the flag.
            return takesLogs;
        }
    }
}
