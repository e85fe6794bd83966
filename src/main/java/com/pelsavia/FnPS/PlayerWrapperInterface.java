/*
 * Defines the contract for a video player wrapper, which takes content by URI, renders into a
 * SurfaceTexture that can be attached and detached, and supports starting, seeking, position
 * queries and release. Six integer state constants describe the player's status, and the nested
 * helper turns them into their names for logging.
 */
package com.pelsavia.FnPS;

import android.graphics.SurfaceTexture;
import android.net.Uri;

public interface PlayerWrapperInterface
{
    /**
     * Interface fields are implicitly public, static and final, so these codes are shared
     * constants and cannot be reassigned by implementations.
     */
    static int PLAYER_STATE_PRE_INIT   = 0;   ///< Nothing is loaded.
    static int PLAYER_STATE_READY      = 1;   ///< Ready to start playing.
    static int PLAYER_STATE_ERROR      = 2;   ///< Error occurred.
    static int PLAYER_STATE_PLAYING    = 3;   ///< Playing.
    static int PLAYER_STATE_COMPLETED  = 4;   ///< Done.
    static int PLAYER_STATE_BUFFERING  = 5;   ///< Buffering, paused

    void initialize();

    boolean releasable();

    void detachFromSurface();

    void attachToSurface(SurfaceTexture obj);

    boolean isPlaying();

    void setContentUri( Uri uri);

    public void startMovie();

    public boolean getPlayWhenReady();

    public void setPlayWhenReady(boolean ready);

    public int getLastPosition();

    public int getCurrentPosition();

    public void onFrameAvailable();

    void seekTo( int mScn );

    boolean isAudioInternal();

    int update();

    boolean initialized();

    void release();

    class Helper
    {
        /**
         * A switch with no default maps each known code to its constant name; any other value,
         * such as 6 or -1, falls through to the fallback string instead of throwing.
         */
        public static String stateToString(int state)
        {
            switch (state)
            {
                case PlayerWrapperInterface.PLAYER_STATE_PRE_INIT     :  return "PLAYER_STATE_PRE_INIT";
                case PlayerWrapperInterface.PLAYER_STATE_READY        :  return "PLAYER_STATE_READY";
                case PlayerWrapperInterface.PLAYER_STATE_ERROR        :  return "PLAYER_STATE_ERROR";
                case PlayerWrapperInterface.PLAYER_STATE_PLAYING      :  return "PLAYER_STATE_PLAYING";
                case PlayerWrapperInterface.PLAYER_STATE_COMPLETED    :  return "PLAYER_STATE_COMPLETED";
                case PlayerWrapperInterface.PLAYER_STATE_BUFFERING    :  return "PLAYER_STATE_BUFFERING";
            }
            return "<unkown>";
        }

    }

}
