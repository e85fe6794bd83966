package com.google.android.exoplayer2.audio;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2's AudioCapabilities: what audio the device's output takes. The stand-in
 * hands plain PCM to its audio processors only, so every device has the same capabilities.
 */
public final class AudioCapabilities {
    private static final AudioCapabilities PCM_ONLY = new AudioCapabilities();

    public static AudioCapabilities getCapabilities(Context context) {
        // Ignores context and gives the same value, unlike ExoPlayer, which reads the device's
        // output.
        return PCM_ONLY;
    }

    private AudioCapabilities() {}
}
