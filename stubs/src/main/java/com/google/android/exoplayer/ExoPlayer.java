package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for ExoPlayer 1's player (com.google.android.exoplayer.ExoPlayer, as this project's fork had it).
 * A plain player working on the looper of the thread that creates it, where its listeners are called too:
 * prepare() has each renderer read its track (the renderer at index i plays track i) and moves IDLE,
 * PREPARING, BUFFERING, READY; the position runs with the clock while the player plays and is ready, up to
 * the duration, and then the player is ENDED. Nothing is decoded.
 */
public class ExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    public static final long UNKNOWN_TIME = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    public static class Factory {
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayer();
        }
    }

    private final Handler handler = new Handler(Looper.myLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady = false;
    private long duration = UNKNOWN_TIME;
    private long position = 0;
    private long positionTime = 0;
    private final Runnable end = () -> change(STATE_ENDED, playWhenReady, getCurrentPosition());

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void prepare(final TrackRenderer... renderers) {
        change(STATE_PREPARING, playWhenReady, 0);
        handler.post(() -> {
            try {
                for (int i = 0; i < renderers.length; i++) {
                    duration = Math.max(duration, renderers[i].prepare(i));
                }
            } catch (ExoPlaybackException e) {
                for (Listener listener : listeners) {
                    listener.onPlayerError(e);
                }
                return;
            }
            change(STATE_BUFFERING, playWhenReady, 0);
            change(STATE_READY, playWhenReady, 0);
        });
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        change(state, playWhenReady, getCurrentPosition());
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        if (!running()) {
            return position;
        }
        long now = position + SystemClock.elapsedRealtime() - positionTime;
        return duration == UNKNOWN_TIME ? now : Math.min(now, duration);
    }

    public void seekTo(long positionMs) {
        change(STATE_BUFFERING, playWhenReady, positionMs);
        change(STATE_READY, playWhenReady, positionMs);
    }

    public void stop() {
        change(STATE_IDLE, playWhenReady, getCurrentPosition());
    }

    // A released player tells no one anything any more
    public void release() {
        stop();
        listeners.clear();
    }

    public void sendMessage(final TrackRenderer renderer, final int messageType, final Object message) {
        handler.post(() -> renderer.handleMessage(messageType, message));
    }

    public void blockingSendMessage(TrackRenderer renderer, int messageType, Object message) {
        renderer.handleMessage(messageType, message);
    }

    private boolean running() {
        return playWhenReady && state == STATE_READY;
    }

    // Takes the new position from now on, tells the listeners of a new state and schedules the end
    private void change(final int newState, final boolean newPlayWhenReady, long newPosition) {
        handler.removeCallbacks(end);
        position = newPosition;
        positionTime = SystemClock.elapsedRealtime();
        playWhenReady = newPlayWhenReady;
        if (newState != state) {
            state = newState;
            handler.post(() -> {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(newPlayWhenReady, newState);
                }
            });
        }
        if (running() && duration != UNKNOWN_TIME) {
            handler.postDelayed(end, duration - position);
        }
    }
}
