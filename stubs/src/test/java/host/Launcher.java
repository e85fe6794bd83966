package host;

import com.pelsavia.ProjectActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's launcher: starts ProjectActivity under Robolectric (create, start, resume, then
 * pause, stop, destroy) with the app's log on stdout, and prints what the app computed.
 * Run with: mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws IllegalAccessException {
        ShadowLog.stream = System.out;
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ProjectActivity activity = controller.get();
        print(ReflectionHelpers.getField(activity, "applicationParameters"));
        print(ReflectionHelpers.getField(activity, "androidManager"));
        controller.pause().stop().destroy();
    }

    private static void print(Object object) throws IllegalAccessException {
        System.out.println("== " + object.getClass().getSimpleName());
        for (Field field : object.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                System.out.println(field.getName() + " = " + field.get(object));
            }
        }
    }
}
