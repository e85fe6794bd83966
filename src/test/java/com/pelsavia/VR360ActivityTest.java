/*
 * Tests ProjectActivity's broadcast handling, navigation, asset lookup, brightness, download
 * notifications and audio focus, with a fresh activity set up before each test. The EngineCalls
 * shadows record what the activity forwards to the engine in a shared calls list, cleared first so
 * each test sees only its own entries. Broadcasts are delivered by idling the main looper, and
 * download completions also need the download manager's handler looper idled.
 */
package com.pelsavia;

import static engine.EngineCalls.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelsavia.FnPS.FnPDownloadManager;

import engine.EngineCalls;
import host.VrService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineCalls.Activity.class, EngineCalls.Actions.class})
public class VR360ActivityTest {
    private ProjectActivity activity;

    @Before
    public void start() {
        calls.clear();
        activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
    }

    private void broadcast(Intent intent) {
        // Sent through the activity's context; the receiver only runs once the main looper is
        // idled.
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent phone(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void fnpsCommandsSwitchTheWifiOrGoToTheEngine() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi commands act on the WifiManager and add nothing to calls, while recenter is passed
        // on to the engine.
        broadcast(new Intent("FnPS").putExtra("command", "wifi_disable"));
        assertFalse(wifi.isWifiEnabled());
        broadcast(new Intent("FnPS").putExtra("command", "wifi_enable"));
        assertTrue(wifi.isWifiEnabled());
        assertTrue(calls.isEmpty());
        broadcast(new Intent("FnPS").putExtra("command", "recenter"));
        assertTrue(calls.contains("command recenter"));
        // another app's commands don't reach the activity
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        shadowOf(activity.getPackageManager()).installPackage(other);
        // The broadcast comes from the other package's context, and the Wi-Fi state must stay as
        // it was.
        activity.createPackageContext("com.other", 0).sendBroadcast(new Intent("FnPS").putExtra("command", "wifi_disable"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void phoneStateReportsAnIncomingCallAndItsEnd() {
        // Ringing while the line is already off hook is not reported; idle followed by ringing
        // gives "call false" and then "call true".
        broadcast(phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        broadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(calls.isEmpty());
        broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
        broadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
        // The set drops repeated entries but keeps the first-seen order.
        assertEquals(Arrays.asList("call false", "call true"), new ArrayList<>(new LinkedHashSet<>(calls)));
    }

    @Test
    public void startExperienceOpensTheProjectActivityOrGoesBack() {
        // With checkActivities on, starting an activity that cannot be resolved throws, as on a
        // device.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The app's own package starts ProjectActivity for a result and forwards nothing to the
        // engine.
        activity.startExperience(activity.getPackageName());
        assertEquals(ProjectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(calls.isEmpty());
        activity.startExperience("com.pelsavia.missing");
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        // A missing package and a returned result each forward the goto:=@previous action once.
        assertEquals(Arrays.asList("actions goto:=@previous", "actions goto:=@previous"), calls);
    }

    @Test
    public void localisedAssetPathPrefersTheLocaleThenTheLanguage() {
        // Under Robolectric's default en_US locale the locale folder is tried first, then the
        // language folder, then the plain path.
        assertEquals("assets/movie/en_US/intro.txt", activity.getLocalisedAssetPath("assets/movie/intro.txt"));
        assertEquals("assets/movie/en/title.txt", activity.getLocalisedAssetPath("assets/movie/title.txt"));
        assertEquals("assets/movie/end.txt", activity.getLocalisedAssetPath("assets/movie/end.txt"));
    }

    @Test
    public void brightnessGoesThroughTheVrService() {
        activity.setBrightness(50);
        // Without a "vr" system service the brightness reads back as -1.
        assertEquals(-1, activity.getBrightness());
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).setSystemService("vr", new VrService());
        // Once the vr service is registered on the base context, the value set reads back
        // unchanged.
        activity.setBrightness(120);
        assertEquals(120, activity.getBrightness());
    }

    // Android ends the download of the movie's given file
    private void downloadEnds(FnPDownloadManager downloads, int file, int status) {
        // The DownloadManager id of a file is kept in the download state preferences under the
        // field "downloadid_" plus the file's index.
        long id = activity.getSharedPreferences(downloads.getDownloadStateSharedPrefs(), 0).getLong(downloads.createDownloadField("downloadid_" + file), -1);
        shadowOf(shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id)).setStatus(status);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The result is handed to the download manager's handler, whose looper is idled after the
        // broadcast.
        shadowOf(((Handler) ReflectionHelpers.getField(downloads, "handler")).getLooper()).idle();
    }

    @Test
    public void completedMovieNotificationComesOnceAllFilesAreInAndOpensTheApp() {
        FnPDownloadManager downloads = ReflectionHelpers.getField(activity, "downloadManager");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        downloads.startMovieDownload(new Uri[] {Uri.parse("http://127.0.0.1/canyon.mp4")}, 1, "");
        // A failed single-file download posts no completion notification.
        downloadEnds(downloads, 0, DownloadManager.STATUS_FAILED);
        assertNull(notifications.getNotification(0));
        downloads.startMovieDownload(new Uri[] {Uri.parse("http://127.0.0.1/canyon-L.mp4"), Uri.parse("http://127.0.0.1/canyon-R.mp4")}, 1, "");
        // With two files, the first success alone is not enough.
        downloadEnds(downloads, 0, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(notifications.getNotification(0));
        downloadEnds(downloads, 1, DownloadManager.STATUS_SUCCESSFUL);
        // The notification has id 0, and its content intent opens ProjectActivity.
        Notification notification = notifications.getNotification(0);
        assertNotNull(notification.getSmallIcon());
        assertEquals("FnPS", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("The movie is downloaded", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(ProjectActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void audioFocusIsRequestedOnceAndQuittingFinishes() {
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // setup already requested audio focus; a second request must not replace it.
        Object request = audio.getLastAudioFocusRequest();
        activity.requestAudioFocus();
        assertSame(request, audio.getLastAudioFocusRequest());
        activity.gracefullyQuit();
        // Quitting finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removingTheHeadsetStopsTheDownloadNotifications() {
        FnPDownloadManager downloads = ReflectionHelpers.getField(activity, "downloadManager");
        downloads.startMovieDownload(new Uri[] {Uri.parse("http://127.0.0.1/o.mp4")}, 1, "");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting a download shows one notification.
        assertEquals(1, shadowOf(notifications).size());
        activity.on_headset_removed();
        // The removal is carried out on the download manager's handler, so its looper is given a
        // second.
        shadowOf(((Handler) ReflectionHelpers.getField(downloads, "handler")).getLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, shadowOf(notifications).size());
    }
}
