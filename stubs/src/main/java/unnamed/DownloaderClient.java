package unnamed;

import android.os.Messenger;

/**
 * Stands in for the client interface of Google Play's APK-expansion downloader library (obfuscated name):
 * what the download service tells the app.
 */
public interface DownloaderClient
{
    void onServiceConnected( Messenger m );

    void onDownloadStateChanged( int state );

    void onDownloadProgress( DownloadProgressInfo progress );
}
