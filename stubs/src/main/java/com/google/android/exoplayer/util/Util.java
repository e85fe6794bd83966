package com.google.android.exoplayer.util;

import android.os.Build;

/**
 * Stands in for ExoPlayer 1's util.Util: the device's SDK version.
 */
public class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;
}
