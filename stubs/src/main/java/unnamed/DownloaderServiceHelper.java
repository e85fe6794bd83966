package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stands in for the service helper of Google Play's APK-expansion downloader library (obfuscated name).
 */
public class DownloaderServiceHelper
{
    /**
     * Asked when an expansion file is missing: 0 when nothing needs downloading, else non-zero. The service
     * keeps the files its licence server granted; this one's never grants any, so a download is always required.
     */
    public static int a( Context context, PendingIntent pending_intent, Class<?> service_class )
        throws PackageManager.NameNotFoundException
    {
        return 2;
    }

    public static ClientStub a( DownloaderClient client, Class<?> service_class )
    {
        return new ClientStub( client );
    }
}
