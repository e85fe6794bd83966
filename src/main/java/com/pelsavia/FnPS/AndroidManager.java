/*
 * Gathers package, device, locale, audio and storage details into public fields once, in the
 * constructor, and answers memory, disk and permission questions on demand; the native methods
 * declared here include one that takes this manager. The constructor first hands the native
 * library directory to AndroidDl.initialize, then fills the fields, and each lookup that fails
 * leaves a fallback such as 0, an empty string or "NameNotFound". A battery broadcast receiver
 * registered at the end of the constructor keeps batteryTemperature_C current and calls
 * nativeBatteryTemperatureChanged on each update. Memory methods query ActivityManager fresh on
 * every call; disk methods read only the primary external storage, and only while it is mounted.
 */
package com.pelsavia.FnPS;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.pelsavia.AndroidDl;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class AndroidManager {
  /**
   * Passed with the permission request; the matching result carries the same code.
   */
  public static final int PERMISSION_REQUEST_CODE = 1;

  public String packageName = "";
  public String applicationName = "";
  public String applicationVersionName = "";
  /**
   * Stays -1, and apkLocation stays empty, if the package lookup throws.
   */
  public int applicationVersion = -1;
  public String activityName = "";
  public String apkLocation = "";
  public String deviceManufacturer = "";
  public String deviceBrand = "";
  public String deviceProduct = "";
  public int deviceSdk = 0;
  public String deviceId = "";
  public String deviceModel = "";
  public String deviceHardware = "";
  public String deviceBoard = "";
  public String deviceCpu_abi = "";
  public String deviceDevice = "";
  public String deviceHost = "";
  public String deviceType = "";
  public String deviceOSVersion = "";
  public boolean isInternal = false;
  /**
   * The three audio values stay 0 when the platform gives no usable figure.
   */
  public int audioOutputFramesPerBuffer = 0;
  public int audioOutputSampleRate = 0;
  public int audioOutputLatency = 0;
  public String fullLocale = "";
  public String countryOnly = "";
  public String langOnly = "";
  public AssetManager assetManager = null;
  public String dataFolderRoot = null;
  /**
   * Degrees Celsius; 0 until the first battery broadcast arrives.
   */
  public float batteryTemperature_C = 0;

  private Context context = null;
  private Activity activity = null;
  private Handler handler = null;

  public AndroidManager(final Context ctx, final Activity act, final Handler h) {
    String libPath = ctx.getApplicationInfo().nativeLibraryDir;
    FnPLog.d(AndroidManager.class.getSimpleName(), "Native Library Directory:  " + libPath);
    // Done before anything else in the constructor.
    AndroidDl.initialize(libPath);

    context = ctx;
    activity = act;
    handler = h;

    packageName = context.getPackageName();

    try {
      final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
      // The greedy pattern removes everything up to the last dot, so "a.b.game" becomes "game".
      applicationName = packageInfo.packageName.replaceAll(".*\\.", "");
      applicationVersionName = packageInfo.versionName;
      applicationVersion = packageInfo.versionCode;
      apkLocation = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
    }
    catch (final PackageManager.NameNotFoundException e) {
      // Only applicationName signals the failure; version fields keep their defaults.
      applicationName = "NameNotFound";
    }

    activityName = act.getClass().getName();

    deviceManufacturer = Build.MANUFACTURER;
    deviceBrand = Build.BRAND;
    deviceProduct = Build.PRODUCT;
    deviceSdk = Build.VERSION.SDK_INT;
    deviceId = Build.ID;
    deviceModel = Build.MODEL;
    deviceHardware = Build.HARDWARE;
    deviceBoard = Build.BOARD;
    deviceCpu_abi = Build.CPU_ABI;
    deviceDevice = Build.DEVICE;
    deviceHost = Build.HOST;
    deviceType = Devices.getDeviceName();
    deviceOSVersion = System.getProperty("os.version");

    final Locale locale = context.getResources().getConfiguration().locale;
    // Language "en" and country "US" give "en_US"; an empty country gives "en_".
    fullLocale = locale.getLanguage() + "_" + locale.getCountry();
    countryOnly = locale.getCountry();
    langOnly = locale.getLanguage();

    final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    try {
      // getProperty can return null, and Integer.parseInt(null) throws NumberFormatException,
      // which the catch turns into 0.
      audioOutputFramesPerBuffer = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
    }
    catch (final NumberFormatException e) {
      audioOutputFramesPerBuffer = 0;
    }

    try {
      audioOutputSampleRate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
    }
    catch (final NumberFormatException e) {
      audioOutputSampleRate = 0;
    }

    audioOutputLatency = 0;
    try {
      // see if getOutputLatency exists
      final Class<?>[] parameterTypes = new Class<?>[] { Integer.TYPE };
      final Class<?> cls = am.getClass();
      final Method getOutputLatency = cls.getMethod("getOutputLatency", parameterTypes);
      final Object latency = getOutputLatency.invoke(am, AudioManager.STREAM_MUSIC);
      audioOutputLatency = ((Integer)latency).intValue();
    }
    catch (final Exception e) {
      audioOutputLatency = 0;
    }

    assetManager = context.getResources().getAssets();
    File externalFilesDir = context.getExternalFilesDir(null);
    if (externalFilesDir == null) {
      // The shared storage isn't available: keep to the internal storage
      externalFilesDir = context.getFilesDir();
    }
    // Absolute path of whichever directory was chosen above.
    dataFolderRoot = externalFilesDir.getAbsolutePath();
    IntentFilter batteryFilter = new IntentFilter();
    batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
    // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state soon after
    // registering, not only on the next change.
    ctx.registerReceiver(receiver, batteryFilter);

    System.gc();
  }

  public static boolean externalMemoryAvailable() {
    // A read-only mount reports a different state, so it counts as unavailable here.
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  public static native void nativeInitialize(AndroidManager manager);

  public static native void nativeDeinitialize();
  public static native void nativeBatteryTemperatureChanged();

  public boolean checkPermissions() {
    return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  // get available free space
  public long getAvailableDiskSpace(final String path) {
    // Stays 0 when storage is not mounted; otherwise it is the free bytes of the primary external
    // storage directory.
    long availableBytes = 0;
    if (externalMemoryAvailable()) {
      final File storageDirectory = Environment.getExternalStorageDirectory();
      final StatFs stat = new StatFs(storageDirectory.getPath());
      availableBytes = stat.getAvailableBytes();
    }
    return availableBytes;
  }

  public long getAvailableMemory() {
    final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    final ActivityManager activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);
    // Bytes the system reports as available right now.
    return mi.availMem;
  }

  public float getBatteryTemperatureC() {
    return batteryTemperature_C;
  }

  public long getLowMemoryThreshold() {
    final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);
    // The availMem level at which the system considers memory low.
    return mi.threshold;
  }

  public String getSharedLibraryPath() {
    String libraryPath = "";
    try {
      final PackageManager pm = context.getPackageManager();
      // Any exception is logged and leaves the empty string as the result.
      libraryPath = pm.getApplicationInfo(packageName, 0).dataDir + "/lib";
    }
    catch (final Exception e) {
      FnPLog.v(AndroidManager.class.getSimpleName(), "getSharedLibraryPath() Exception: " + e.getMessage());
    }
    return libraryPath;
  }

  // get total space
  public long getTotalDisk(final String path) {
    long totalSize = 0;
    if (externalMemoryAvailable()) {
      final File storageDirectory = Environment.getExternalStorageDirectory();
      final StatFs stat = new StatFs(storageDirectory.getPath());
      final long blockSize = stat.getBlockSize();
      final long totalBlocks = stat.getBlockCount();
      // Both factors are long, so the product cannot overflow int: 1,000,000 blocks of 4096 bytes
      // give 4,096,000,000 bytes.
      totalSize = totalBlocks * blockSize;
    }
    return totalSize;
  }

  public long getTotalMemory() {
    final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);
    // Total memory the system reports, in bytes.
    return mi.totalMem;
  }

  public void requestPermissions() {
    // Runtime permission requests exist only from API 23; on earlier versions nothing is
    // requested.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!checkPermissions()) {
        activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            PERMISSION_REQUEST_CODE);
      }
    }
  }

  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
        // The extra is in tenths of a degree: 372 becomes 37.2, and a missing extra gives 0.0.
        batteryTemperature_C = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0) / 10f;
        // Called after the field is updated, so any read through getBatteryTemperatureC from then
        // on returns the new value.
        nativeBatteryTemperatureChanged();
      }
    }
  };
}
