package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stands in for the download service of Google Play's APK-expansion downloader library (obfuscated name),
 * which the app names by its class. The service asks Play's licence server for the files' addresses; this
 * stand-in's licence server always refuses, so every client that registers is told the download is
 * unlicensed (state 15).
 */
public class DownloadService
{
    static final int STATE_FAILED_UNLICENSED = 15;

    // The service's messenger: a message registers the client messenger it carries in replyTo.
    static Messenger messenger()
    {
        return new Messenger( new Handler( Looper.getMainLooper(), msg -> {
            try
            {
                msg.replyTo.send( Message.obtain( null, 0, STATE_FAILED_UNLICENSED, 0 ) );
            }
            catch ( RemoteException e )
            {
                // the client is gone
            }
            return true;
        } ) );
    }
}
