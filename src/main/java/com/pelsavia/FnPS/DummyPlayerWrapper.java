/*
 * Simulates a video player for the native side: initialize() moves it to the ready state, and
 * play-when-ready decides whether a fixed-rate timer starts advancing a millisecond position and
 * reporting a frame on each tick. The flags initialized, playWhenReady and isPlaying combine so
 * that playback begins in whichever of initialize() or setPlayWhenReady(true) comes second.
 * Position reads and the timer's increments lock on the instance. release() stops the timer and
 * returns to the pre-init state, after which initialize() may be called again.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * DummyPlayerWrapper is a stand-in player that plays no media and
 * only advances a simulated position on a timer, reporting frames
 * and state changes like a real player would.
 */

public class DummyPlayerWrapper extends PlayerWrapper
{
    private Context             context;
    private Handler             handler;
    private Uri                 contentUri;
    private boolean             initialized;
    private boolean             playWhenReady;
    private boolean             isPlaying;
    /**
     * Non-null only while playback runs; updateTimer treats it as the sign that a timer exists, so
     * starting twice never creates a second timer.
     */
    private ScheduledFuture     timer = null;
    private ScheduledThreadPoolExecutor executor = null;
    private SurfaceTexture      theSurfaceTexture = null;
    /**
     * Simulated playback position in milliseconds, advanced by 16 on each timer tick; for example,
     * five ticks from 0 give 80.
     */
    private int thePosition = 0;

    public DummyPlayerWrapper(long nativeId, Context context, Handler handler)
    {
        super(nativeId);
        this.context = context;
        this.handler = handler;
        this.initialized = false;
        this.playWhenReady = false;
        this.isPlaying = false;
    }
    ////////////////////////////////////////////////////////////////////////
    // native interface
    ////////////////////////////////////////////////////////////////////////

    public void initialize() {
        if (initialized) {
            throw new IllegalStateException("Already initialized");
        }

        // initialize player state
        thePosition = 0;
        // Stops any timer still running before the state is reset.
        updateTimer(false);
        isPlaying = false;
        initialized = true;
        super.onPlayerStateChanged(PLAYER_STATE_READY);

        // set up player to processing a movie, or do nothing
        if (playWhenReady) {
            isPlaying = true;
            updateTimer(true);
            super.onPlayerStateChanged(PLAYER_STATE_PLAYING);
        }
    }

    /**
     * Only an initialized player has anything to release.
     */
    public synchronized boolean releasable() {
        return initialized();
    }

    public void release() {
        // Reports the pre-init state, then stops the timer; initialized is cleared last so a later
        // initialize() does not throw.
        super.onPlayerStateChanged(PLAYER_STATE_PRE_INIT);
        updateTimer(false);
        isPlaying = false;
        initialized = false;

    }

    public boolean initialized() {
        return initialized;
    }

    public void setContentUri(Uri uri) {
        // The URI must be set before initialize(); it is only stored and logged, and no media is
        // read from it.
        if (initialized) {
            throw new IllegalStateException("Can't set URI on already initialized player");
        }
        FnPLog.v("DPlr", "setContentUri " + uri.toString());
        contentUri = uri;
    }

    public void setPlayWhenReady(boolean play) {
        playWhenReady = play;
        // if we're in a position to start, then go ahead and start
        if (initialized()) {
            // configure the correct playing state
            if (isPlaying()) {
                if (!playWhenReady) {
                    isPlaying = false;
                    updateTimer(false);
                    super.onPlayerStateChanged(PLAYER_STATE_READY);
                }

            } else {
                if (playWhenReady) {
                    isPlaying = true;
                    updateTimer(true);
                    super.onPlayerStateChanged(PLAYER_STATE_PLAYING);
                }
            }
        }
        // otherwise, playback starts once initialize() is called
    }

    public boolean isPlaying() {
        return initialized && isPlaying;
    }

    public synchronized void seekTo(int ms) {
        // TODO: do we ever want to seek while paused?
        if (initialized()) {
            // Seeks before initialization are ignored; the next tick continues counting from the
            // new position.
            thePosition = ms;
        }
    }

    public void startMovie() {
        setPlayWhenReady(true);
    }

    public void attachToSurface(SurfaceTexture surfaceTexture) {
        theSurfaceTexture = surfaceTexture;
    }

    public void detachFromSurface() {
        theSurfaceTexture = null;
    }

    public synchronized int getCurrentPosition() {
        // Before initialization the position reads as 0.
        return !initialized() ? 0 : thePosition;
    }

    public synchronized int getLastPosition() {
        return !initialized() ? 0 : thePosition;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int update() {
        return getCurrentPosition();
    }

    public void onFrameAvailable() {
        // Called from the timer thread with the attached texture, which is null after
        // detachFromSurface().
        onFrameAvailable(theSurfaceTexture);
    }

    public void onFrameAvailable(SurfaceTexture st) {
        super.onWrapperFrameAvailable(st, getCurrentPosition());
    }

    public boolean isAudioInternal() {
        return false;
    }

    public static boolean needsMovie(){
        return false;
    }

    /**
     * Starting while a timer exists, or stopping when none exists, does nothing; every change
     * happens under the instance lock.
     */
    protected void updateTimer(boolean start_timer)
    {
        synchronized (this)
        {
            if(timer == null) {
                if(start_timer){
                    // The fixed size of 3440 by 1536 is reported only when starting from position
                    // 0, so resuming after a pause does not report it again.
                    if (thePosition == 0) {
                        super.onVideoSizeChanged(3440, 1536);
                    }
                    try {
                        executor = new ScheduledThreadPoolExecutor(10);
                        // The first tick runs immediately and then every 16 ms. Each tick adds 16
                        // to the position under the lock, then reports a frame outside it.
                        timer = executor.scheduleAtFixedRate(
                                new Runnable() {
                                    public void run() {
                                        synchronized (DummyPlayerWrapper.this) {
                                            thePosition+= 16;
                                        }
                                        onFrameAvailable();
                                    }
                                }, 0, 16, TimeUnit.MILLISECONDS);
                    }
                    catch(Exception e) {
                        // If scheduling fails, the timer stays null, so a later start tries again.
                        FnPLog.v("DPlr", "Unable to start the timer");
                    }
                }
            }
            else if(!start_timer){
                // cancel(false) lets a tick already running finish; the executor is then shut down
                // so its threads can end.
                timer.cancel(false);
                timer = null;
                executor.shutdown();
            }
        }
    }
}
