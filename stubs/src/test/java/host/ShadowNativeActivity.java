package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the native engine behind android.app.NativeActivity (libvr360 and friends are not rebuilt and
 * cannot be loaded here). Each lifecycle step runs the plain Activity step, then calls the engine's matching
 * hook on the activity, as the engine does: init() on create, on_start(), on_resume(), on_pause(), on_stop()
 * and on_destroy().
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        activity().onCreate(savedInstanceState);
        callEngineHook("init");
    }

    @Implementation
    protected void onStart() {
        activity().onStart();
        callEngineHook("on_start");
    }

    @Implementation
    protected void onResume() {
        activity().onResume();
        callEngineHook("on_resume");
    }

    @Implementation
    protected void onPause() {
        activity().onPause();
        callEngineHook("on_pause");
    }

    @Implementation
    protected void onStop() {
        activity().onStop();
        callEngineHook("on_stop");
    }

    @Implementation
    protected void onDestroy() {
        activity().onDestroy();
        callEngineHook("on_destroy");
    }

    private ActivityReflector activity() {
        return reflector(ActivityReflector.class, nativeActivity);
    }

    /**
     * Unlike NativeActivity, which loads its native library and hands each lifecycle step to the
     * library's callbacks, this shadow loads nothing and calls the named no-argument method
     * declared nearest the activity's class below NativeActivity; a name declared nowhere is
     * skipped.
     */
    private void callEngineHook(String name) {
        for (Class<?> c = nativeActivity.getClass(); c != NativeActivity.class; c = c.getSuperclass()) {
            try {
                Method hook = c.getDeclaredMethod(name);
                hook.setAccessible(true);
                hook.invoke(nativeActivity);
                return;
            } catch (NoSuchMethodException e) {
                // the hook stands higher up
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct void onCreate(Bundle savedInstanceState);
        @Direct void onStart();
        @Direct void onResume();
        @Direct void onPause();
        @Direct void onStop();
        @Direct void onDestroy();
    }
}
