/*
 * Gathers package, device, locale, audio-output and storage details from a VR360Activity into
 * public fields that the activity later hands to its native layer. All work happens in the
 * constructor, which fills each field in turn and falls back to 0 or a fixed string when a lookup
 * fails. It then calls the activity's updateApplicationParameters hook so a subclass can adjust
 * the finished values. The storage fields depend on the activity's getMovieSubPath, so that method
 * must already work when the constructor runs.
 */
package com.pelsavia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;

import com.pelsavia.FnPS.Devices;
import com.pelsavia.FnPS.FnPLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * An aggregation of globally accessible Android state for use by the native layer.
 */
public class ApplicationParameters {
    public String packageName = "";
    public String applicationName = "";
    public String deviceIdentifiant = "";
    public boolean isInternal = false;
    public boolean hideSpinners = false;
    public File internalFileStorageDirectory = null;
    public String downloadPath = "";
    public int audioOutputFramesPerBuffer = 0;
    public int audioOutputSampleRate = 0;
    public int audioOutputLatency = 0;
    public String fullLocale = "";
    public String countryOnly = "";
    public String langOnly = "";
    public AssetManager assetManager = null;

    public ApplicationParameters(VR360Activity activity) {
        Context applicationContext = activity.getApplicationContext();

        packageName = applicationContext.getPackageName();

        try {
            // The greedy ".*\\." strips everything up to the last dot, so "com.pelsavia.demo"
            // becomes "demo". A name without a dot is kept whole.
            applicationName = applicationContext.getPackageManager().getPackageInfo(packageName, 0).packageName.replaceAll(".*\\.","");
        } catch (PackageManager.NameNotFoundException e) {
            applicationName = "NameNotFound";
        }
        // One readable line of build properties joined by " / ", each with a trailing separator,
        // e.g. "Build.MANUFACTURER: X / Build.BRAND: Y / ...".
        deviceIdentifiant = "Build.MANUFACTURER: " + Build.MANUFACTURER+" / " ;
        deviceIdentifiant += "Build.BRAND: " + Build.BRAND+" / " ;
        deviceIdentifiant += "Build.PRODUCT: " + Build.PRODUCT+" / " ;
        deviceIdentifiant += "SDK: " + Build.VERSION.SDK_INT+" / " ;
        deviceIdentifiant += "Build.ID: " + Build.ID+" / " ;
        deviceIdentifiant += "Build.MODEL: " + Build.MODEL+" / " ;
        deviceIdentifiant += "Build.HARDWARE: " + Build.HARDWARE+" / " ;
        deviceIdentifiant += "Build.BOARD: " + Build.BOARD+" / " ;
        deviceIdentifiant += "Build.CPU_ABI: " + Build.CPU_ABI+" / " ;
        deviceIdentifiant += "Build.DEVICE: " + Build.DEVICE+" / " ;
        deviceIdentifiant += "Build.HOST: " + Build.HOST+" / " ;
        deviceIdentifiant += "Device: " + Devices.getDeviceName()+" / ";


        Locale locale = applicationContext.getResources().getConfiguration().locale;
        // Language and country joined by an underscore, e.g. "fr" and "FR" give "fr_FR". A locale
        // with no country gives "fr_".
        fullLocale = locale.getLanguage() + "_" + locale.getCountry();
        countryOnly = locale.getCountry();
        langOnly = locale.getLanguage();
    
        AudioManager audioManager  = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);

        try {
            // getProperty can return null, and Integer.parseInt(null) throws
            // NumberFormatException, so a missing property also ends up as 0.
            audioOutputFramesPerBuffer = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        } catch (NumberFormatException e) {
            audioOutputFramesPerBuffer = 0;
        }

        try {
            audioOutputSampleRate = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        } catch (NumberFormatException e) {
            audioOutputSampleRate = 0;
        }
        
        audioOutputLatency = 0;
        // The latency getter is looked up by reflection, so a missing method, denied access or a
        // failed call is caught here and leaves the latency at 0.
        try {
            Method method = audioManager.getClass().getMethod("getOutputLatency", int.class);
            audioOutputLatency = (Integer)method.invoke(audioManager, AudioManager.STREAM_MUSIC);

        } catch (Exception e) {
           FnPLog.v(VR360Activity.TAG, "Unable to retrieve the audio latency");
        }
        
        assetManager = applicationContext.getResources().getAssets();
        
        File externalFilesDir = activity.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            // The shared storage isn't available: keep to the internal storage
            externalFilesDir = activity.getFilesDir();
        }
        // File drops the trailing slash, so the stored path ends in ".../fnps/downloaded" under
        // the external files dir, or under the internal one as a fallback.
        internalFileStorageDirectory = new File(externalFilesDir.getAbsolutePath()+File.separator+"fnps/downloaded/");

        File downloadBasePath = new File(internalFileStorageDirectory.getAbsolutePath()+File.separator+activity.getMovieSubPath());

        // downloadPath is the parent of the movie folder plus a trailing separator. A movie
        // subpath of "movies/intro" gives ".../fnps/downloaded/movies/", and a single segment
        // "intro" gives ".../fnps/downloaded/".
        downloadPath = new File(downloadBasePath.getParent()+File.separator).getAbsolutePath() + File.separator;
	
        // Called last so the hook sees every field already set. The base activity's hook does
        // nothing.
        activity.updateApplicationParameters(this);
    }
}
