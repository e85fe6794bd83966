package com.pelsavia;

/**
 * Helpers for setting up the android-dl native hooks.
 */
public class AndroidDl {

  /**
   * Set up the hooks with the default system binary directories.
   */
  public static boolean initialize (String prefix_) {
    return initialize(prefix_,"/sbin:/vendor/bin:/system/sbin:/system/bin:/system/xbin".split(":"));
  }

  public static boolean initialize (String prefix_, String argv []) {
    System.loadLibrary("android-dl");
    return setup(prefix_,argv);
  }

  /**
   * Native interface to AndroidDl::setup.
   */
  private native static boolean setup(String prefix_,String argv []);

}
