package unnamed;

import android.os.Messenger;

/**
 * Stands in for the service proxy factory of Google Play's APK-expansion downloader library (obfuscated name).
 */
public class ServiceProxyFactory
{
    public static ServiceProxy a( Messenger service )
    {
        return new ServiceProxy( service );
    }
}
