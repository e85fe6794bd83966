/*
 * Builds ProjectActivity through its lifecycle and checks what starting sets up and what stopping
 * and destroying undo. setup runs create, start and resume, after which the download path, the
 * download manager, the receiver for the "FnPS" action and the audio focus request are checked.
 * Pause and stop must abandon focus with the same listener, and destroy ends the process.
 */
package com.pelsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {
    @Test
    public void startInitializesRegistersHoldsAudioFocusUntilStopAndDestroyEnds() {
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ProjectActivity activity = controller.get();

        String downloadPath = activity.applicationParameters.downloadPath;
        // The path lies under the app's external files directory and ends with the Oculus/o/
        // folder.
        assertTrue(downloadPath, downloadPath.startsWith(activity.getExternalFilesDir(null).getAbsolutePath()));
        assertTrue(downloadPath, downloadPath.endsWith("Oculus/o/"));
        assertNotNull(ReflectionHelpers.getField(activity, "downloadManager"));
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent("FnPS")));

        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        assertEquals(activity, audio.getLastAudioFocusRequest().listener);
        controller.pause().stop();
        assertEquals(activity, audio.getLastAbandonedAudioFocusListener());
        controller.destroy();
        // Destroying the activity kills its own process, which the Robolectric shadow records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
