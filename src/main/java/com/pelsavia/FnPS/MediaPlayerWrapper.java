/*
 * Wraps an Android MediaPlayer that renders into a caller-supplied SurfaceTexture, and reports
 * state changes and new frames to the PlayerWrapper base through onPlayerStateChanged and
 * onWrapperFrameAvailable. The expected order is attachToSurface and setContentUri, then
 * initialize, which builds the player and Surface, registers this object for the player's
 * callbacks and prepares synchronously. Readiness is then marked either in onPrepared or on the
 * first decoded frame. The data source is chosen by URI scheme: network and other URIs go straight
 * to the player, while local files may carry start/length query values and may be plain, scrambled
 * or split files probed through SplittenFileInputStream. Most methods synchronize on this wrapper,
 * and release sets deinitializing so that callbacks arriving during teardown return early.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.Surface;

import com.pelsavia.FnPS.mediaplayer.LocalFileStreamingServer;
import com.pelsavia.FnPS.mediaplayer.SplittenDataSource;
import com.pelsavia.FnPS.mediaplayer.SplittenFileInputStream;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MediaPlayerWrapper extends PlayerWrapper implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener {
    /**
     * Starts uninitialized, not releasable and not set to play; the texture and URI are supplied
     * afterwards, before initialize.
     */
    public MediaPlayerWrapper(long nativePtr, Context context, Handler mainHandler) {
        super(nativePtr);
        this.context = context;
        this.initialized = false;
        this.playWhenReady = false;
        this.releasable = false;
    }

    /**
     * Set by onPrepared when playback is not requested, or by the first frame otherwise; gates
     * position queries, seeks and play/pause.
     */
    private boolean initialized;
    private boolean playWhenReady;
    /**
     * True from the start of initialize until release finishes, so a player that failed mid-setup
     * can still be released.
     */
    private boolean releasable;

    private MediaPlayer player;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private Uri contentUri;
    /**
     * Raised at the start of release so listener callbacks fired during reset are ignored; cleared
     * by the next initialize.
     */
    private boolean deinitializing = false;
    public static final String TAG = "MPlr";
    /**
     * Playback position in ms, sampled on each frame or set to a seek target.
     */
    private int lastVideoFramePosition = 0;

    /**
     * Only created for split files on devices below Android N; stopped in release.
     */
    private LocalFileStreamingServer server = null;

    synchronized public void attachToSurface(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    /**
     * Requires a created player, because its surface is cleared without a null check.
     */
    synchronized public void detachFromSurface() {
        surfaceTexture = null;
        player.setSurface(null);
        if( surface != null ) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 until initialized, so the player is never queried before it is ready.
        if( initialized() ) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getLastPosition() {
        // Returns the position cached at the last frame or seek, not a live query.
        if( initialized() ) {
            return lastVideoFramePosition;
        }
        return 0;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Throws if called twice without release; any other failure during setup is logged and
     * reported as PLAYER_STATE_ERROR instead of propagating.
     */
    synchronized public void initialize() {
        if(initialized) throw new IllegalStateException("Already initialized");
        try {
            FnPLog.v(TAG, "initialize() in " + this);
            deinitializing = false;
            releasable = true;
            lastVideoFramePosition = 0;

            player = new MediaPlayer();
            surface = new Surface(surfaceTexture);
            // The frame listener lets the first decoded frame mark the player ready when playback
            // was requested before preparation.
            surfaceTexture.setOnFrameAvailableListener(this);
            
            player.setSurface(surface);
            player.setOnVideoSizeChangedListener(this);
            player.setOnCompletionListener(this);
            player.setOnInfoListener(this);
            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
            player.setOnSeekCompleteListener(this);
            this.player.setLooping(false);

            setDataSource(player, contentUri);
            // Prepare blocks; the onPrepared callback then decides whether to mark the player
            // ready or to start it.
            player.prepare();
            FnPLog.v(TAG, "initialize() out " + this);
        }
        catch(Exception e) {
            e.fillInStackTrace();
            StackTraceElement[] stackTrace = e.getStackTrace();
            FnPLog.v(TAG, "initialize() " + e.toString());
            for(int i=0;i<stackTrace.length;i++)
            {
                FnPLog.v(TAG,"initialize() " + stackTrace[i].toString());
            }

            onPlayerStateChanged(PLAYER_STATE_ERROR);
        }
    }

    synchronized public boolean initialized()
    {
        return initialized;
    }

    @Override
    public boolean isAudioInternal() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        // The checks short-circuit, so the player is not touched while it is being torn down or
        // before it is initialized.
        return (!deinitializing && initialized && player.isPlaying());
    }

    @Override
    synchronized public void onCompletion(MediaPlayer mediaPlayer) {
        if( deinitializing ) {
            return;
        }

        FnPLog.v(TAG, "onCompletion: " + player.getCurrentPosition() + " ms");
        // Wakes any thread waiting on the player's monitor before the completion is reported.
        synchronized (player) {
            player.notifyAll();
        }

        onPlayerStateChanged(PLAYER_STATE_COMPLETED);
    }

    @Override
    synchronized public boolean onError(MediaPlayer mp, int what, int extra) {
        // During teardown, errors are reported as handled and not forwarded.
        if( deinitializing ) {
            return true;
        }
        FnPLog.v(TAG, "initialize() onError " + this);

        synchronized (player) {
            player.notifyAll();
        }

        onPlayerStateChanged(PLAYER_STATE_ERROR);
        // Returning false lets MediaPlayer follow up with its completion callback.
        return false;
    }

    @Override
    public void onFrameAvailable()
    {
        onFrameAvailable(surfaceTexture);
    }

    @Override
    synchronized public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        FnPLog.v(TAG, "onFrameAvailable - " + Long.toString(surfaceTexture.getTimestamp()));
        lastVideoFramePosition = getCurrentPosition();
        if(!initialized()) {
            FnPLog.v(TAG, "initializing / onFrameAvailable");

            initialized = true;
            onPlayerStateChanged(PLAYER_STATE_READY);
            // The flag is cleared first so that the following call always stores true and takes
            // the start-or-no-op path.
            playWhenReady = false;
            setPlayWhenReady(true);
        }

        if( isPlaying() ) {
            onPlayerStateChanged(PLAYER_STATE_PLAYING);
        }
        onWrapperFrameAvailable(surfaceTexture, lastVideoFramePosition);
    }


    @Override
    synchronized public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        FnPLog.v(TAG, "onInfo: " + what + " extra:" + extra );
        // Returning true marks the info event as consumed; it is only logged.
        return true;
    }

    @Override
    synchronized public void onPrepared(MediaPlayer mediaPlayer) {
        if( deinitializing ) {
            return;
        }

        FnPLog.v(TAG, "initialize() onPrepared " + this);

        if(!playWhenReady)
        {
            FnPLog.v(TAG, "Initializing / onPrepared");

            initialized = true;
            synchronized (player) {
                player.notifyAll();
            }
            onPlayerStateChanged(PLAYER_STATE_READY);
        }
        else
        {
            player.start();
        }
    }

    @Override
    synchronized public void onSeekComplete(MediaPlayer mediaPlayer) {
        FnPLog.v(TAG,"onSeekComplete");
        FnPLog.v(TAG, "onSeekComplete - " + mediaPlayer.toString());
        FnPLog.v(TAG, "onSeekComplete - position: " + Integer.toString(mediaPlayer.getCurrentPosition()) );
    }

    @Override
    synchronized public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        FnPLog.v("MPlr","onVideoSizeChanged: " + player.getCurrentPosition() + " ms");
        if( !deinitializing ) {
            super.onVideoSizeChanged(width, height);
        }
    }

    synchronized public boolean releasable()
    {
        return releasable;
    }

    /**
     * Teardown order matters: deinitializing is raised and the listeners are removed before reset,
     * so reset does not call back into a half-released wrapper. The texture came from
     * attachToSurface and is only unhooked here, not released.
     */
    synchronized public void release() {

        synchronized (player) {
            player.notifyAll();
        }

        FnPLog.v(TAG, "release() in " + this);

        deinitializing = true;
        onPlayerStateChanged(PLAYER_STATE_PRE_INIT);
        initialized = false;

        if (player != null) {
            player.setOnPreparedListener(null);
            player.setOnInfoListener(null);
            player.setOnErrorListener(null);
            player.setOnCompletionListener(null);
            player.setOnVideoSizeChangedListener(null);
            player.reset();
            player.setSurface(null);
            player.release();
            player = null;
        }
        if(surface != null) {
            surface.release();
            surface = null;
        }
        // Stops the loopback server that the split-file path creates on older devices.
        if( server != null ) {
            server.stop();
            server = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
        }
        surfaceTexture = null;
        releasable = false;

        FnPLog.v(TAG, "release() out " + this);
    }

    /**
     * Ignored before initialization. The target is published immediately as the last position and
     * as a frame callback, before the asynchronous seek finishes. If playback is running,
     * BUFFERING is reported.
     */
    synchronized public void seekTo(int milliseconds)
    {
        if(!initialized()) return;

        FnPLog.v(TAG,"seek to " + milliseconds + " ms");
        lastVideoFramePosition = milliseconds;
        player.seekTo(milliseconds);

        // update new texture
        onWrapperFrameAvailable(surfaceTexture, milliseconds);

        if( isPlaying() ) {
            onPlayerStateChanged(PLAYER_STATE_BUFFERING);
        }
    }

    /**
     * The URI can only change while the player is uninitialized, for example after release.
     */
    synchronized public void setContentUri(Uri contentUri)
    {
        if( initialized() ) throw new IllegalStateException("Can't set URI on already initialized player");

        FnPLog.v(TAG,"setContentUri " + contentUri.toString() );
        this.contentUri = contentUri;
    }

    protected void setDataSource(MediaPlayer mediaPlayer, Uri contentUri ) throws IOException {
        String scheme = contentUri.getScheme();
        // A null scheme is normalized to empty, so bare paths are treated as local files.
        if( scheme == null ) scheme = "";

        if( scheme.equals("http") || scheme.equals("https") ) {
            FnPLog.d("Mediaplayer", "Net resource");
                player.setDataSource(context, this.contentUri);
        } else if( scheme.equals("file") || scheme.equals("") ) {
            long start=0;
            long length=0;
            try {
                Map<String, List<String>> params = splitQuery(contentUri.getQuery());
                if (params.get("start") != null) {
                    try {
                        start = Long.parseLong(params.get("start").get(0), 10);
                    } catch (Exception e) {
                        // Not an convertable
                        FnPLog.d("Mediaplayer", "Can convert to long: " + params.get("start"));
                    }
                }
                if (params.get("length") != null) {
                    try {
                        length = Long.parseLong(params.get("length").get(0), 10);
                    } catch (Exception e) {
                        // Not an convertable
                        FnPLog.d("Mediaplayer", "Can convert to long: " + params.get("start"));
                    }
                }
            } catch(Exception e) {
                e.fillInStackTrace();
                StackTraceElement[] stackTrace = e.getStackTrace();
                FnPLog.v("Mediaplayer", "Constructor " + e.toString());
                for (int i = 0; i < stackTrace.length; i++) {
                    FnPLog.v("Mediaplayer", stackTrace[i].toString());
                }
            }

            String filePath = contentUri.getPath();
            File theFileFromPath = new File(filePath);
            // A normal (not split or scrambled) file makes setDataSourceFromSplittedFile return true
            if( !theFileFromPath.exists() || theFileFromPath.isDirectory()
                    || setDataSourceFromSplittedFile( mediaPlayer, filePath, start, length) ) {
                getMediaInformation(TAG, contentUri);

                FnPLog.d("Mediaplayer", "Standard file");
                if (length != 0) {
                    FnPLog.d("Mediaplayer", "Start " + Long.toString(start) + " " + Long.toString(length));
                    FileInputStream file = openFile(filePath);
                    player.setDataSource(file.getFD(), start, length);
                    // The descriptor may be closed once setDataSource returns.
                    file.close();
                } else {
                    FnPLog.d("Mediaplayer", "Default standard file");
                    player.setDataSource(context, this.contentUri);
                }
            }
        } else {
            // Other schemes are passed to the player as a URI unchanged.
            player.setDataSource(context, this.contentUri);
        }
    }

    /**
     * Returns true only for a normal file, after closing the probe stream, meaning the caller must
     * still set the source. For scrambled or split files, this method sets the source itself and
     * returns false.
     */
    protected boolean setDataSourceFromSplittedFile( MediaPlayer mediaPlayer, String path, long start, long length )  throws IOException {
        SplittenFileInputStream input = new SplittenFileInputStream(path, start, length, true);

        if(input.isNormalFile()) {
            input.close();
            return true;
        }
        if( input.scrambledVersion() == 1 ) {
            FileInputStream file = openFile(path);
            long inputLength = input.length();
            FnPLog.d("Mediaplayer", "Metainfo: " + Long.toString(input.metaInfo()));
            FnPLog.d("Mediaplayer", "Length: " + Long.toString(inputLength));
            // This skips the metaInfo header. Example: with metaInfo 512 and length() 10000, the
            // range is offset 512, 9488 bytes.
            player.setDataSource(file.getFD(), input.metaInfo(), inputLength-input.metaInfo());
            file.close();
            input.close();
        } else {
            FnPLog.d("Mediaplayer", "Splitten file");
            // From Android N, the stream is fed to the player directly as a custom data source.
            // Older devices instead serve the file over a loopback HTTP server and play its URL.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                player.setDataSource(new SplittenDataSource(input));
            } else {
                server = new LocalFileStreamingServer(path, path);
                WifiManager wifiMan = (WifiManager) context.getSystemService( Context.WIFI_SERVICE);
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                int ipAddress = wifiInf.getIpAddress();
                String ip = Formatter.formatIpAddress(ipAddress);
                server.init("127.0.0.1");
                // The server is started only if init did not already leave it running.
                if(!server.isRunning()) {
                    server.start();
                }
                Uri fileUri = Uri.parse(server.getFileUrl());
                try {
                    player.setDataSource(context, fileUri);
                } catch(Exception e) {
                    e.fillInStackTrace();
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    FnPLog.v(TAG,"setDataSourceFromSplittedFile() " + e.toString());
                    for(int i=0;i<stackTrace.length;i++)
                    {
                        FnPLog.v(TAG, "setDataSourceFromSplittedFile() " + stackTrace[i].toString());
                    }
                }
            }
        }
        return false;
    }

    @Override
    synchronized public void setPlayWhenReady(boolean newState) {
        playWhenReady = newState;
        FnPLog.v(TAG,"setPlayWhenReady " + newState + ((initialized())?" (initialized)":""));
        if(!initialized()) return;
        if(isPlaying()) {
            if(newState == false) {
                if(player != null) {
                    player.pause();
                }
                onPlayerStateChanged(PLAYER_STATE_READY);
            }
        } else if(newState == true) {
            if(player != null) {
                player.start();
            }
            onPlayerStateChanged(PLAYER_STATE_PLAYING);
        }
    }

    synchronized public void startMovie() {
        setPlayWhenReady(true);
    }

    /**
     * Latches the newest frame into the texture, which SurfaceTexture requires on the thread
     * holding its GL context. Returns 0 before initialization.
     */
    public int update() {
        surfaceTexture.updateTexImage();

        return getCurrentPosition();
    }

    public static boolean needsMovie() { return true; }

    // Helper

    private long getSize( FileDescriptor descriptor) throws IOException {
        try (FileInputStream file = new FileInputStream(descriptor)) {
            return file.getChannel().size();
        }
    }

    private static String getUrlWithoutParameters(String url) throws URISyntaxException {
        URI uri = new URI(url);
        return new URI(uri.getScheme(),
                uri.getAuthority(),
                uri.getPath(),
                null, // Ignore the query part of the input url
                uri.getFragment()).toString();
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    private FileInputStream openFile(String filePath) throws IOException {
        File theFileFromPath = new File(filePath);
        return new FileInputStream(theFileFromPath);
    }

    /**
     * Example: "start=10&length=20&flag" gives start=[10], length=[20], flag=[null]. Repeated keys
     * append values in order, and keys keep their first-appearance order. A pair with no "=" or
     * starting with "=" is kept whole and undecoded as the key, an empty value such as "a="
     * becomes null, and a null query yields an empty map.
     */
    public static Map<String, List<String>> splitQuery(String query) throws UnsupportedEncodingException {
        final Map<String, List<String>> split_query_parameters = new LinkedHashMap<String, List<String>>();
        if (query == null)
            return split_query_parameters;

        final String[] pairs = query.split("&");
        for (String pair : pairs) {
            final int idx = pair.indexOf("=");
            final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            if (!split_query_parameters.containsKey(key)) {
                split_query_parameters.put(key, new LinkedList<String>());
            }
            final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
            split_query_parameters.get(key).add(value);
        }
        return split_query_parameters;
    }
}
