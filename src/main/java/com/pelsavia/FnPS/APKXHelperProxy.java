/*
 * Bridges native code and a download helper: calls are forwarded to the IAPKXHelper given at
 * creation, and download listener events are relayed to native methods along with the handle
 * stored by setNativeInstance.
 */
package com.pelsavia.FnPS;

import unnamed.DownloadProgressInfo;

public class APKXHelperProxy
    implements APKXDownloader.Listener
{
    public static APKXHelperProxy create( IAPKXHelper helper )
    {
        // Only the first create builds the instance; later calls return that same instance and
        // ignore their helper argument.
        if (mInstance == null)
        {
            mInstance = new APKXHelperProxy(helper);
        }
        return mInstance;
    }

    public static APKXHelperProxy instance()
    {
        // Returns null until create has been called.
        return mInstance;
    }


    private APKXHelperProxy(IAPKXHelper helper)
    {
        mHelper = helper;
    }

    // Calls

    public String getAPKXPath(final String apkx_resource_path)
    {
        return mHelper.getAPKXPath(apkx_resource_path);
    }

    public boolean isDownloading()
    {
        return mHelper.isDownloading();
    }

    public void startAPKXDownload()
    {
        mHelper.startAPKXDownload();
    }

    // Callbacks

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        // mNativeInstance stays 0 until setNativeInstance is called, so events arriving earlier
        // reach native code with a handle of 0.
        nativeOnUpdateDownloadProgress(mNativeInstance, progress);
    }

    @Override
    public void onDownloadCompleted()
    {
        nativeOnDownloadCompleted(mNativeInstance);
    }

    @Override
    public void onReportError(int error_code, String error_message)
    {
        nativeOnReportError(mNativeInstance, error_code, error_message);
    }

    public void setNativeInstance(long native_instance)
    {
        mNativeInstance = native_instance;
    }

    // Private

    // Native callbacks

    private native void nativeOnDownloadCompleted(long native_instance);
    private native void nativeOnUpdateDownloadProgress(long native_instance, DownloadProgressInfo progress);
    private native void nativeOnReportError(long native_instance, int error_code, String error_message);

    private static APKXHelperProxy mInstance;

    private IAPKXHelper mHelper;
    private long mNativeInstance;
}
