/*
 * Robolectric tests of what ProjectActivity's AndroidManager reports about the device, plus
 * FnPLog, FnPRegex and File_helper. The manufacturer, the model and the fr-CA locale are set
 * before the activity is built, so its setup reads them. The EngineCalls shadows record engine
 * calls in the static calls list. EngineCalls.takesLogs decides whether FnPLog hands messages to
 * the engine or to Android's log.
 */
package com.pelsavia.FnPS;

import static engine.EngineCalls.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.pelsavia.ApplicationParameters;
import com.pelsavia.ProjectActivity;

import engine.EngineCalls;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineCalls.Activity.class, EngineCalls.Battery.class, EngineCalls.Log.class}, qualifiers = "fr-rCA")
public class DeviceInformationTest {
    private ProjectActivity activity;
    private AndroidManager manager;

    @Before
    public void start() {
        // Both are static and persist from one test to the next.
        calls.clear();
        EngineCalls.takesLogs = false;
        // The model does not begin with "samsung", so the device name is the capitalized
        // manufacturer, a space and the model: "Samsung SM-G935F".
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G935F");
        activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        // The manager is a private field of the activity, read by reflection.
        manager = ReflectionHelpers.getField(activity, "androidManager");
    }

    @Test
    public void reportsDeviceMemoryDiskAndBattery() {
        ApplicationParameters parameters = ReflectionHelpers.getField(activity, "applicationParameters");
        assertEquals("Samsung SM-G935F", manager.deviceType);
        assertTrue(parameters.deviceIdentifiant.endsWith("Device: Samsung SM-G935F / "));
        // The "fr-rCA" qualifier gives the full locale fr_CA, the country CA and the language fr.
        assertEquals("fr_CA", parameters.fullLocale);
        assertEquals("CA", parameters.countryOnly);
        assertEquals("fr", manager.langOnly);

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 300;
        memory.totalMem = 1000;
        memory.threshold = 50;
        // The manager returns the three memory values unchanged.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(300, manager.getAvailableMemory());
        assertEquals(1000, manager.getTotalMemory());
        assertEquals(50, manager.getLowMemoryThreshold());

        // Before external storage is mounted, the available space reads as 0.
        assertEquals(0, manager.getAvailableDiskSpace(""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1000 blocks in all, 300 free and 200 available. With the shadow's 4096-byte blocks, this
        // gives 819200 bytes available and 4096000 bytes in total.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 200);
        assertEquals(200L * 4096, manager.getAvailableDiskSpace(""));
        assertEquals(1000L * 4096, manager.getTotalDisk(""));
        assertEquals(activity.getApplicationInfo().dataDir + "/lib", manager.getSharedLibraryPath());

        // The temperature extra is in tenths of a degree: 345 gives 34.5 °C, and the receiver also
        // records "battery".
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 345));
        // The broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(34.5f, manager.getBatteryTemperatureC(), 0.001f);
        assertTrue(calls.contains("battery"));
    }

    @Test
    public void storagePermissionIsRequestedUntilGranted() {
        // The permission is not granted at first, and requesting asks for WRITE_EXTERNAL_STORAGE.
        assertFalse(manager.checkPermissions());
        manager.requestPermissions();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(manager.checkPermissions());
    }

    @Test
    public void logGoesToAndroidUnlessTheEngineTakesIt() {
        ShadowLog.clear();
        FnPLog.w("T", "to android");
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("T").get(0).type);
        // Once the engine takes logs, the error goes to the engine, so Android's log still holds
        // only the first entry.
        EngineCalls.takesLogs = true;
        FnPLog.e("T", "to the engine");
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
    }

    @Test
    public void regexGivesTheGroupsOfAFullMatchAndKeepsTheError() {
        // Only full matches count: "movie-12" yields the whole match followed by each group, while
        // the trailing ".mp4" leaves no match and gives null.
        FnPRegex regex = FnPRegex.create(null, "(\\w+)-(\\d+)");
        assertArrayEquals(new String[] {"movie-12", "movie", "12"}, regex.matches("movie-12"));
        assertNull(regex.matches("movie-12.mp4"));
        // An invalid pattern still yields an object, which keeps the error and matches nothing.
        FnPRegex bad = FnPRegex.create(null, "(");
        assertNull(bad.matches("("));
        assertNotNull(bad.error);
    }

    @Test
    public void fileHelperTellsWhetherAFileExists() throws IOException {
        File file = File.createTempFile("fnp", ".txt");
        assertTrue(File_helper.doesFileExist(file.getPath()));
        assertTrue(file.delete());
        assertFalse(File_helper.doesFileExist(file.getPath()));
    }
}
