package com.google.android.exoplayer2.util;

import android.os.SystemClock;

/**
 * Stand-in for ExoPlayer 2's MediaClock (and its StandaloneMediaClock): a playback position that runs
 * with SystemClock.elapsedRealtime() while the clock is started.
 */
public class MediaClock {
    private boolean started = false;
    private long baseUs = 0;
    private long baseElapsedMs = 0;

    public void start() {
        if (!started) {
            baseElapsedMs = SystemClock.elapsedRealtime();
            started = true;
        }
    }

    public void stop() {
        baseUs = getPositionUs();
        started = false;
    }

    public void setPositionUs(long positionUs) {
        baseUs = positionUs;
        baseElapsedMs = SystemClock.elapsedRealtime();
    }

    public long getPositionUs() {
        return started ? baseUs + (SystemClock.elapsedRealtime() - baseElapsedMs) * 1000 : baseUs;
    }
}
