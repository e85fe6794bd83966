package com.pelsavia.FnPS;

public interface IAPKXHelper {

    /*
     * Returns the absolute path on the device file system where the expansion file identified by the passed name should be located.
     */
    String getAPKXPath(String expansionFileName);

    /**
     * Starts the APKX download.
     */
    void startAPKXDownload();

    /**
     * Returns whether an APKX download is in progress.
     */
    boolean isDownloading();
}
