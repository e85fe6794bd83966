/*
 * Abstract NativeActivity base that connects Android services to the native libraries loaded in
 * its static block. init() must run first: it starts a handler thread, creates the AndroidManager,
 * builds ApplicationParameters and passes them to native code, creates the download manager and
 * sets the audio manager. A single broadcast receiver turns phone-state changes into
 * nativeIncomingCall calls and turns "FnPS" command broadcasts into Wi-Fi toggles or
 * nativeFnPSCommand calls. The lowercase lifecycle methods register and unregister that receiver,
 * take and drop audio focus, and wipe saved preferences. Subclasses supply getMovieSubPath and can
 * override the no-op download and parameter hooks.
 */
package com.pelsavia;

import android.app.DownloadManager;
import android.app.NativeActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.pelsavia.FnPS.ActionManagerWrapper;
import com.pelsavia.FnPS.AndroidManager;
import com.pelsavia.FnPS.FnPDownloadManager;
import com.pelsavia.FnPS.FnPLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Locale;

public abstract class VR360Activity extends NativeActivity implements AudioManager.OnAudioFocusChangeListener, FnPDownloadManager.FnPDownloadManagerListener {
    protected ApplicationParameters applicationParameters;
    
    protected AndroidManager androidManager = null;
    
    /**
     * Returns the encoded path of the intent's data URI, so percent escapes stay in place (e.g.
     * "/a%20b.mp4"). Returns null when the intent or its data is null.
     */
    String fileNameFromIntent(Intent intent) {
        String path = null;
        FnPLog.v(TAG, "fileNameFromIntent " + intent);
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                FnPLog.v(TAG, "fileNameFromIntent = " + uri.getEncodedPath());
                path = uri.getEncodedPath();
            }
        }
        return path;
    }
    
    public boolean startExperience(String name) {
        FnPLog.d(TAG, "Starting experience " + name);
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(name, "com.pelsavia.ProjectActivity"));
            startActivityForResult(intent, 0);
        } catch(ActivityNotFoundException e) {
            FnPLog.e(TAG, "Exception: " + e.getMessage());
            ActionManagerWrapper.postActions("goto:=@previous"); // go back in history if we can't find the component
        }
        return true;
    }
    public static final String TAG = "VR360";
    /**
     * Preferences file that holds the saved seek position and playing flag. It is wiped on a fresh
     * init and in on_destroy.
     */
    private static final String MEDIA_STATE_SHARED_PREFS = "Media_state_preferences";
    // Only the system and the apps signed as this one may send the "FnPS" commands
    private static final String COMMAND_PERMISSION = "com.pelsavia.FnPS.permission.COMMAND";
    
    /**
     * Entry points into the native libraries loaded below. nativeInitializeSingletons is called
     * from init with the freshly built parameters.
     */
    public static native void nativeFnPSCommand(String command);
    public static native void nativeIncomingCall(boolean incoming);
    public static native void nativeInitializeSingletons(ApplicationParameters applicationParameters);
    public static native void nativeSetVRHeadsetStatus(boolean set);
    
    // Android native library to load
    static {
        // Loaded in this order when the class is initialised, before any native method of this
        // class can be called.
        System.loadLibrary("vrapi");
        System.loadLibrary("FnPS");
        System.loadLibrary("vr360");
    }


    /**
     * Only logs the wall-clock time and texture name; nothing is forwarded from here.
     */
    public void onWrapperFrameAvailable(SurfaceTexture st, int texName) {
        FnPLog.d(TAG, "Calling native frame available");
        long t = System.currentTimeMillis();
        FnPLog.d(TAG, ">> " + t + " " + texName);
    }
    
    /**
     * Tries a folder named after the full locale, then one named after the language, next to the
     * file, and keeps the first that exists as an asset. For "assets/ui/title.png" under fr_FR it
     * checks "assets/ui/fr_FR/title.png", then "assets/ui/fr/title.png", and otherwise returns the
     * path unchanged, as it also does on any exception.
     */
    public String getLocalisedAssetPath(String path) {
        String localisedPath = path;
        try {
            File originalPathFile = new File(path);

            Locale locale = getResources().getConfiguration().locale;
            File localePathFile = new File(originalPathFile.getParent() + File.separator + locale.toString(), originalPathFile.getName());
            File langPathFile = new File(originalPathFile.getParent() + File.separator + locale.getLanguage(), originalPathFile.getName());

            String localePath = localePathFile.getPath();
            String langPath = langPathFile.getPath();

            FnPLog.v("LOCALE", "Locale specific path " + localePath);
            FnPLog.v("LOCALE", "Language specific path " + langPath);

            boolean localeExists = assetExists(localePath);
            boolean langExists   = assetExists(langPath);

            if(localeExists) {
                localisedPath = localePath;
            } else if(langExists) {
                localisedPath = langPath;
            }
        }catch (Exception e) {
        }
        return localisedPath;
    }


    /**
     * Asset paths are relative to the APK's asset root, so the leading segment is cut off.
     * "assets/ui/fr/title.png" is opened as "ui/fr/title.png". With no slash, indexOf gives -1, so
     * the whole path is kept. Any failure to open reports false, and the opened stream is closed
     * at once.
     */
    private boolean assetExists(String path) {
        boolean exists = false;
        AssetManager assets;
        try {
            assets = getAssets();
            // Drop everything up to and including the first slash
            path = path.substring(path.indexOf('/') + 1, path.length());
            FnPLog.v("LOCALE", "Checking assets for path " + path);
            // Throws an exception if doesn't exist
            InputStream tempInput = assets.open(path);
            if (tempInput != null) {
                exists = true;
            }
            tempInput.close();
        } catch (Exception e) {
        }
        return exists;
    }
    
    /**
     * While false, init clears the saved media state.
     */
    private boolean isRestart = false;

    /**
     * Subfolder under the internal storage directory that holds this experience's downloads. Both
     * ApplicationParameters and init use it.
     */
    public abstract String getMovieSubPath();

    public String getSubtitle(double time) {
        return null;
    }
    
    /**
     * Last phone state seen. on_start seeds it from TelephonyManager and the receiver updates it,
     * so transitions can be detected.
     */
    private int callState;
    protected void incomingCall(boolean started)
    {
        nativeIncomingCall(started);
    }
    
    /**
     * Download-complete broadcasts match neither branch and are ignored here.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                
                // -1 marks an unrecognised state extra. Such broadcasts leave callState and the
                // native side untouched.
                int state = -1;
                if(phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    state = TelephonyManager.CALL_STATE_IDLE;
                }else if(phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                }else if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                }
                
                if(state != -1) {
                    FnPLog.v(TAG, "onReceive = "+intent.getAction()+"/"+phoneState);
                    
                    // Only idle to ringing reports a call starting, and any arrival at idle
                    // reports it ending. Traced: idle→ringing gives true, ringing→offhook gives
                    // nothing, offhook→idle gives false. An outgoing call goes idle→offhook with
                    // nothing, then false on idle.
                    if(callState == TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager.CALL_STATE_RINGING) {
                        incomingCall(true);
                    }else if(state == TelephonyManager.CALL_STATE_IDLE) {
                        FnPLog.v(TAG, "onReceive = "+intent.getAction()+"/"+phoneState);
                        incomingCall(false);
                    }
                    
                    callState = state;
                }
            }else if(intent.getAction().equals("FnPS")) {
                FnPLog.v(TAG, "Received FnPS command");
                String command = intent.getStringExtra("command");
                // Only the two Wi-Fi commands are handled in Java; any other string is passed
                // unchanged to native code.
                if (command.equals("wifi_enable")) {
                    FnPLog.v(TAG, "FnPS command: Enabling the wifi");
                    setWifiEnabled(true);
                } else if (command.equals("wifi_disable")) {
                    FnPLog.v(TAG, "FnPS command: Disabling the wifi");
                    setWifiEnabled(false);
                } else {
                    nativeFnPSCommand(command);
                }
            }
        }
    };
    
    void on_start()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Seeded before registering, so the first broadcast is compared against the current state
        // and not a stale one.
        callState = telephonyManager.getCallState();
        
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        iFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        iFilter.addAction("FnPS");
        
        // The permission argument means only senders holding COMMAND_PERMISSION get their
        // broadcasts delivered here.
        registerReceiver(receiver, iFilter, COMMAND_PERMISSION, null);
        // Relies on audioManager having been set by init.
        requestAudioFocus();
    }
    
    void on_headset_put_on() {
    }
    
    void on_headset_removed() {
        // Requires init to have created the download manager.
        downloadManager.onHeadsetRemoved();
    }
    
    void on_resume() {
    
    
    }
    
    void on_pause() {
    
    
    }
    
    /**
     * Wipes both preference stores, drops audio focus, empties the handler queue and then kills
     * this process, so nothing after this method runs.
     */
    void on_destroy() {
        FnPLog.d(TAG, "onDestroy");
    
        clearMediaStatePrefs();
    
        releaseAudioFocus();
    
        getPreferences(MODE_PRIVATE).edit().clear().commit();
    
        downloadManager = null;
    
        handler.removeCallbacksAndMessages(null);
        handler = null;
    
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * Must follow a matching registration, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    void on_stop()
    {
        FnPLog.d(TAG, "onStop");
    
        releaseAudioFocus();
        
        unregisterReceiver(receiver);
        
        getPreferences(MODE_PRIVATE).edit().clear().commit();
    }

    public void gracefullyQuit() {
    	FnPLog.d(TAG, "gracefullyQuit");
    	finish();    	
    }
    
    public void improveMemory() {
        FnPLog.d(TAG, "System.gc()");
        new Thread(new Runnable(){@Override public void run(){}}).start();
    }

    /**
     * Order matters. The looper thread must exist before AndroidManager receives its handler.
     * ApplicationParameters must be built before the download manager, whose folder is
     * internalFileStorageDirectory plus getMovieSubPath. audioManager must be set before any
     * requestAudioFocus call.
     */
    public void init() {
       
       // create thread and looper for AndroidManager
       handlerThread = new HandlerThread("Looper thread");
       handlerThread.start();
       handler = new Handler(handlerThread.getLooper());

       androidManager = new AndroidManager(getApplicationContext(), this, handler);
       AndroidManager.nativeInitialize(androidManager);
       applicationParameters = new ApplicationParameters(this);

       nativeInitializeSingletons(applicationParameters);
       FnPLog.d(TAG, "onCreate() " + (isRestart ? "isRestart" : ""));
       
       downloadManager = new FnPDownloadManager(VR360Activity.TAG, this, this,
           new File(getInternalFileStorageDirectory().getAbsolutePath() + File.separator + getMovieSubPath()), "VR360");
       
       FnPLog.d(TAG, "Build.BOARD: " + Build.BOARD);//: The name of the underlying board, like "goldfish".
       FnPLog.d(TAG, "Build.BRAND: " + Build.BRAND);//: The consumer-visible brand with which the product/hardware will be associated, if any.
       FnPLog.d(TAG, "Build.CPU_ABI: " + Build.CPU_ABI);//: The name of the instruction set (CPU type + ABI convention) of native code.
       FnPLog.d(TAG, "Build.DEVICE: " + Build.DEVICE);//: The name of the industrial design.
       FnPLog.d(TAG, "Build.DISPLAY: " + Build.DISPLAY);//: A build description string which is displayed by firmware while the machine is booting.
       FnPLog.d(TAG, "Build.HARDWARE: " + Build.HARDWARE);//: The name of the hardware (from the kernel command line or /proc).
       FnPLog.d(TAG, "Build.HOST: " + Build.HOST);
       FnPLog.d(TAG, "Build.ID: " + Build.ID);//: Either a changelist number, or a label like "M4-rc20".
       FnPLog.d(TAG, "Build.MANUFACTURER: " + Build.MANUFACTURER);//: The manufacturer of the product/hardware.
       FnPLog.d(TAG, "Build.MODEL: " + Build.MODEL);//: The end-user-visible name for the end product.
       FnPLog.d(TAG, "Build.PRODUCT: " + Build.PRODUCT);//: The name of the overall product.
       FnPLog.d(TAG, "Build.TAGS: " + Build.TAGS);//: Comma-separated tags describing the build, like "unsigned,debug".
       FnPLog.d(TAG, "Build.TYPE: " + Build.TYPE);//: The type of build, like "user" or "eng".
       FnPLog.d(TAG, "Build.USER: " + Build.USER);
       
       // requestAudioFocus and releaseAudioFocus dereference this field.
       audioManager = (AudioManager) VR360Activity.this.getSystemService(Context.AUDIO_SERVICE);
       
       
       IntentFilter iFilter = new IntentFilter();
       iFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
       iFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
       iFilter.addAction("FnPS");
       
       registerReceiver(receiver, iFilter, COMMAND_PERMISSION, null);
       // On a fresh start any saved seek position and playing flag are discarded.
       if(!isRestart) {
           FnPLog.v(TAG, "Clearing mediaSource state");
           clearMediaStatePrefs();
       }
    }
    
    public void uninit() {
        // We shouldn't need to do anything atm
    }

    /**
     * commit writes synchronously and returns once the values are stored.
     */
    private void setMediaStatePrefs(int seekPosition, boolean isPlaying)
    {
        FnPLog.v(TAG, "setMediaStatePrefs: " + seekPosition + ", playing: " + isPlaying);
        SharedPreferences.Editor editor = getSharedPreferences(MEDIA_STATE_SHARED_PREFS, MODE_PRIVATE).edit();
        editor.putInt("seekposition", seekPosition);
        editor.putBoolean("isplaying", isPlaying);
        editor.commit();
    }

    /**
     * Calls getVRBright by reflection on the "vr" system service. Returns -1 when the service is
     * absent, the method is missing or fails, or the result is not an Integer. A null result fails
     * on unboxing and is caught the same way.
     */
    public int getBrightness() {
        Object systemservice = getSystemService("vr");
        int currentBrightness = -1;
        if (systemservice == null) {
            FnPLog.e(TAG, "Unable to find VR system service");
        } else {
            try {
                Method method = systemservice.getClass().getMethod("getVRBright");
                try {
                    Object result = method.invoke(systemservice);
                    try {
                        currentBrightness = (Integer) result;
                    } catch (ClassCastException | NullPointerException e) {
                        FnPLog.e(TAG, "Exception: " + e.getMessage());
                    }
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    FnPLog.e(TAG, "Exception: " + e.getMessage());
                }
            } catch (SecurityException | NoSuchMethodException e) {
                FnPLog.e(TAG, "Exception: " + e.getMessage());
            }
        }
        return currentBrightness;
    }

    /**
     * Calls setVRBright by reflection. Each failure is only logged, so the caller gets no sign
     * that nothing changed.
     */
    public void setBrightness(int brightness) {
        Object systemservice = getSystemService("vr");
        if (systemservice == null) {
            FnPLog.e(TAG, "Unable to find VR system service");
        } else {
            try {
                Method method = systemservice.getClass().getMethod("setVRBright", int.class);
                try {
                    method.invoke(systemservice, brightness);
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    FnPLog.e(TAG, "Exception: " + e.getMessage());
                }
            } catch (SecurityException | NoSuchMethodException e) {
                FnPLog.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    private void clearMediaStatePrefs()
    {
        getSharedPreferences(MEDIA_STATE_SHARED_PREFS, MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * false when the key is unset, including right after clearMediaStatePrefs.
     */
    private boolean getMediaStatePrefsIsPlaying()
    {
        SharedPreferences prefs = getSharedPreferences(MEDIA_STATE_SHARED_PREFS, MODE_PRIVATE);
        return prefs.getBoolean("isplaying", false);
    }

    /**
     * 0 when the key is unset.
     */
    private int getMediaStatePrefsSeekPosition()
    {
        SharedPreferences prefs = getSharedPreferences(MEDIA_STATE_SHARED_PREFS, MODE_PRIVATE);
        return prefs.getInt("seekposition", 0);
    }

    /**
     * Candidate folders in search order: primary external storage, then the SECONDARY_STORAGE and
     * EXTERNAL_STORAGE roots each followed by their RetailMedia subfolder, then /sdcard and its
     * RetailMedia, and last the internal download directory. Each ends with a separator so a file
     * name can be appended.
     */
    private LinkedList<String> getExternalAssetDirPrefixes() {
        LinkedList<String> prefixes = new LinkedList<>();
        prefixes.add(Environment.getExternalStorageDirectory().getPath() + File.separator);
        prefixes.add(System.getenv("SECONDARY_STORAGE") + File.separator);
        prefixes.add(System.getenv("SECONDARY_STORAGE") + File.separator + "RetailMedia" + File.separator);
        prefixes.add(System.getenv("EXTERNAL_STORAGE") + File.separator);
        prefixes.add(System.getenv("EXTERNAL_STORAGE") + File.separator + "RetailMedia" + File.separator);
        prefixes.add("/sdcard" + File.separator);
        prefixes.add("/sdcard" + File.separator + "RetailMedia" + File.separator);
        prefixes.add(getInternalFileStorageDirectory().getAbsolutePath() + File.separator);
        return prefixes;
    }

    private File getInternalFileStorageDirectory() {
        // Only valid after init has built applicationParameters.
        return applicationParameters.internalFileStorageDirectory;
    }

    /*
     * Audio
     */
    AudioManager audioManager = null;
    /**
     * Guards against repeated requests and releases. It turns true only on a granted request, so a
     * failed request is retried on the next call.
     */
    boolean hasAudioFocus = false;
    void requestAudioFocus()
    {
        if (!this.hasAudioFocus)
        {
            FnPLog.d(TAG, "-- requestAudioFocus --");
        	// Logs the current call stack at verbose level to show which path asked for focus.
        	Exception ex = new Exception();
            ex.fillInStackTrace();
            StackTraceElement[] stes = ex.getStackTrace();
            for (int i = 0; i<stes.length; i++) {
                FnPLog.v(VR360Activity.TAG, "-- requestAudioFocus -- " + stes[i].toString());
            }
            int result = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                FnPLog.d(TAG, "requestAudioFocus(): GRANTED audio focus");
                this.hasAudioFocus = true;
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
            {
                FnPLog.d(TAG, "requestAudioFocus(): FAILED to gain audio focus");
            }
        }
    }
    void releaseAudioFocus()
    {
        if (this.hasAudioFocus)
        {
            FnPLog.d(TAG, "-- releaseAudioFocus --");
        	Exception ex = new Exception();
            ex.fillInStackTrace();
            StackTraceElement[] stes = ex.getStackTrace();
            for (int i = 0; i<stes.length; i++) {
                FnPLog.v(VR360Activity.TAG, "-- releaseAudioFocus -- " + stes[i].toString());
            }
            this.audioManager.abandonAudioFocus(this);
            this.hasAudioFocus = false;
        }
    }
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Only logs. Playback is not paused or ducked here, and other values are ignored.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                FnPLog.d(TAG, "onAudioFocusChangedListener: AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                FnPLog.d(TAG, "onAudioFocusChangedListener: AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                FnPLog.d(TAG, "onAudioFocusChangedListener: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                FnPLog.d(TAG, "onAudioFocusChangedListener: AUDIOFOCUS_LOSS_TRANSIENT");
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any finished child activity, whatever its request or result code, sends navigation back
        // to the previous history entry.
        ActionManagerWrapper.postActions("goto:=@previous");
    }

    @Override
    public boolean shouldDelayDownloadCheck (FnPDownloadManager manager) {
        return false;
    }

    @Override
    public boolean onPreDownloadProgress (FnPDownloadManager manager){
        return false;
    }

    public int getDeprecatedLocalVersionRevision() {
        // Reads a legacy revision stored as a long under the download manager's preference file
        // and key, cast to int. Returns 0 when absent.
        SharedPreferences sharedPreferences = getSharedPreferences(downloadManager.getDownloadStateSharedPrefs(), MODE_PRIVATE);
        return (int)sharedPreferences.getLong(downloadManager.createDownloadField("downloadrevision"),0);
    }

    public String getDeprecatedLocalVersionRevisionParameters() {
        SharedPreferences sharedPreferences = getSharedPreferences(downloadManager.getDownloadStateSharedPrefs(), MODE_PRIVATE);
        // Returns "" when absent.
        return sharedPreferences.getString(downloadManager.createDownloadField("downloadparameters"), "");
    }

    public void overrideRevisionAndParameters(final int[] revision, final String[] parameters) {
    }

    @Override
    public void onDownloadCompleted(FnPDownloadManager manager, SharedPreferences.Editor editor,
                                    int revision, String parameters) {

    }
    
    @Override
    public void onUpdateDownloadProgress(FnPDownloadManager downloadManager,
                                         FnPDownloadManager.DownloadInfo downloadInfo) {
        
        
    }
    
    @Override
    public void onReportError(FnPDownloadManager downloadManager,
                              int errorId, String errorMessage) {
    }
    
    @Override
    public void createNotificationForCompletedDownload(
            FnPDownloadManager downloadManager) {
        // class to handle strings localisation
        class LocalisedStringGetter
        {
            public String getLocalisedString(String id, Context c)
            {
                // Resolves a "type/name" id such as "string/app_name" in this package.
                // getIdentifier gives 0 for an unknown name, and getText then throws
                // Resources.NotFoundException.
                return c.getResources().getText(c.getResources().getIdentifier(
                        id, null, c.getPackageName())).toString();
            }
        }
        LocalisedStringGetter sg = new LocalisedStringGetter();
        
        // create PendingIntent
        Intent intent = new Intent(this, ProjectActivity.class);
        // FLAG_ONE_SHOT lets the intent open ProjectActivity only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        
        // create notification
        Notification notification  = new Notification.Builder(this)
            .setContentTitle( sg.getLocalisedString("string/app_name", this))
            .setContentText ( sg.getLocalisedString("string/downloading_notification_complete", this))
            .setContentIntent(pendingIntent)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(getResources().getIdentifier("drawable/ic_download_notification", null, getPackageName()))
            .build();
        
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, notification);
    }

    /**
     * Called at the end of the ApplicationParameters constructor; the base does nothing.
     */
    public void updateApplicationParameters(ApplicationParameters applicationParameters) {
    }
    
    /**
     * Only calls setWifiEnabled when the current state differs from the one asked for.
     */
    void setWifiEnabled(boolean enable)
    {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (enable) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        } else {
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
        }
    }
    /**
     * Created in init and cleared in on_destroy.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;
    /**
     * Null until init runs and again after on_destroy.
     */
    private FnPDownloadManager downloadManager;
}
