/*
 * Bridges a download manager to native code. Every listener callback, and every exception caught
 * in the wrapper methods, goes out through a native method together with the ByteBuffer handle
 * given at creation. Construction builds the listener and the manager, and if a download is
 * already running it resumes watching it at once. Start, cancel and delete are thin wrappers;
 * start and cancel report exceptions as internal errors instead of throwing them.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;

public class FnPDownloadManagerWrapper {
    private DownloadListener downloadListener = null;
    private FnPDownloadManager downloadManager = null;
    /**
     * Handle passed back to every native call; the Java side never reads it.
     */
    private ByteBuffer c_data = null;
    private Context theContext;


    private native void nativeCreateNotificationForCompletedDownload(ByteBuffer c_data);

    private native void nativeOnDownloadCompleted(ByteBuffer c_data);

    private native void nativeOnReportError(ByteBuffer c_data, int error, String errorMsg);

    private native void nativeOnUpdateDownloadProgress(ByteBuffer c_data, FnPDownloadManager.DownloadInfo downloadState);

    private native boolean nativeShouldDelayDownloadCheck(ByteBuffer c_data);

    /**
     * Static factory that only calls the constructor.
     */
    public static FnPDownloadManagerWrapper create(ByteBuffer data, String theUrl, Context theContext, String destDir, String resourceName) {
        return new FnPDownloadManagerWrapper(data, theUrl, theContext, destDir, resourceName);
    }

    public FnPDownloadManagerWrapper(ByteBuffer data, String theUrl, Context theContext,
                                     String destDir, String resourceName) {
        this.c_data = data;
        this.downloadListener = new DownloadListener(this);
        this.theContext = theContext;
        this.downloadManager = new FnPDownloadManager(theUrl, theContext, this.downloadListener,
                new File(destDir + "/x"), resourceName);
        // If watching the running download fails, the error goes to native code and construction
        // still completes.
        if (this.isDownloading()) {
            try {
                this.downloadManager.watchAfterDownload();
            } catch (Exception e) {
                FnPLog.v("DMW", "Exception: " + e.toString());
                this.nativeOnReportError(this.c_data, FnPDownloaderError.decErrorInternal, e.toString());
            }
        }
    }

    /**
     * Files are deleted first, then the revision and parameters keys are removed from the
     * manager's shared preferences. Failures in the preferences step are swallowed, but an
     * exception from the file deletion propagates.
     */
    public void deleteDownloadedData() {
        this.downloadManager.deleteDownloadedFiles();
        try {
            // remove the stored download settings as well
            SharedPreferences settings =
                    theContext.getSharedPreferences(
                            this.downloadManager.getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = settings.edit();
            ed.remove(this.downloadManager.createDownloadField("downloadrevision"));
            ed.remove(this.downloadManager.createDownloadField("downloadparameters"));
            ed.commit();
        } catch (Exception exception) {
            // ignored
        }
    }

    public void cancelMovieDownload() {
        try {
            this.downloadManager.cancelMovieDownload();
        } catch (Exception e) {
            FnPLog.v("DMW", "Exception: " + e.toString());
            this.nativeOnReportError(this.c_data, FnPDownloaderError.decErrorInternal, e.toString());
        }
    }

    public boolean isDownloading() {
        return this.downloadManager.isDownloading();
    }


    /**
     * Parses each path into a Uri in order and starts the download with 0 and an empty string as
     * the extra arguments. Any exception, including one from a null array or a bad path, is
     * reported as decErrorInternal.
     */
    public void startMovieDownload(String[] paths) {
        try {
            Uri[] uris = new Uri[paths.length];
            int i = 0;
            for (String path : paths) {
                uris[i] = Uri.parse(path);
                i++;
            }
            this.downloadManager.startMovieDownload(uris, 0, "");
        } catch (Exception e) {
            FnPLog.v("DMW", "Exception: " + e.toString());
            this.nativeOnReportError(this.c_data, FnPDownloaderError.decErrorInternal, e.toString());
        }
    }

    // Forwards download manager callbacks to the native side
    class DownloadListener implements FnPDownloadManager.FnPDownloadManagerListener {
        private FnPDownloadManagerWrapper theWrapper = null;

        DownloadListener(FnPDownloadManagerWrapper w) {
            this.theWrapper = w;
        }

        public void createNotificationForCompletedDownload(FnPDownloadManager m) {
            this.theWrapper.nativeCreateNotificationForCompletedDownload(this.theWrapper.c_data);
        }

        /**
         * Only the handle is forwarded; the editor, revision and parameters are ignored.
         */
        public void onDownloadCompleted(FnPDownloadManager m, SharedPreferences.Editor downloadSettingsEditor, int revision, String parameters) {
            this.theWrapper.nativeOnDownloadCompleted(this.theWrapper.c_data);
        }

        /**
         * Always lets progress updates proceed.
         */
        public boolean onPreDownloadProgress(FnPDownloadManager m) {
            return true;
        }

        public void onReportError(FnPDownloadManager m, int error, String errorMsg) {
            this.theWrapper.nativeOnReportError(this.theWrapper.c_data, error, errorMsg);
        }

        public void onUpdateDownloadProgress(FnPDownloadManager m, FnPDownloadManager.DownloadInfo downloadState) {
            this.theWrapper.nativeOnUpdateDownloadProgress(this.theWrapper.c_data, downloadState);
        }

        /**
         * Native code decides whether the download check is delayed.
         */
        public boolean shouldDelayDownloadCheck(FnPDownloadManager m) {
            return this.theWrapper.nativeShouldDelayDownloadCheck(this.theWrapper.c_data);
        }
    }
}
