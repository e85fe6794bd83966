package unnamed;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stands in for the service proxy of Google Play's APK-expansion downloader library (obfuscated name):
 * the app's handle on the download service's messenger.
 */
public class ServiceProxy
{
    ServiceProxy( Messenger service )
    {
        mService = service;
    }

    // Registers the client's messenger with the service.
    public void a( Messenger client )
    {
        Message msg = Message.obtain();
        msg.replyTo = client;
        try
        {
            mService.send( msg );
        }
        catch ( RemoteException e )
        {
            // the service is gone
        }
    }

    private final Messenger mService;
}
