package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

/**
 * Stands in for the client stub of Google Play's APK-expansion downloader library (obfuscated name):
 * connects a client to the download service and hands it the states the service sends while connected.
 */
public class ClientStub
{
    ClientStub( DownloaderClient client )
    {
        mClient = client;
        mMessenger = new Messenger( new Handler( Looper.getMainLooper(), msg -> {
            if ( mConnected )
            {
                mClient.onDownloadStateChanged( msg.arg1 );
            }
            return true;
        } ) );
    }

    // Connects
    public void a( Context context )
    {
        mConnected = true;
        mClient.onServiceConnected( DownloadService.messenger() );
    }

    // Disconnects
    public void b( Context context )
    {
        mConnected = false;
    }

    public Messenger a()
    {
        return mMessenger;
    }

    private final DownloaderClient mClient;
    private final Messenger mMessenger;
    private boolean mConnected;
}
