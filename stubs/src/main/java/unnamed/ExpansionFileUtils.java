package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Stands in for the expansion file helpers of Google Play's APK-expansion downloader library (obfuscated name):
 * Android's expansion-file convention, <external storage>/Android/obb/<package>/main.<version>.<package>.obb.
 */
public class ExpansionFileUtils
{
    // The folder of the app's expansion files
    public static String a( Context context )
    {
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb"
            + File.separator + context.getPackageName();
    }

    // The name of the main or patch expansion file of that version
    public static String a( Context context, boolean main, int version )
    {
        return ( main ? "main." : "patch." ) + version + "." + context.getPackageName() + ".obb";
    }

    // Whether the expansion file exists with that size
    public static boolean a( Context context, String name, long size, boolean delete_on_mismatch )
    {
        File file = new File( a( context ) + File.separator + name );
        if ( delete_on_mismatch && file.exists() && file.length() != size )
        {
            file.delete();
        }
        return file.exists() && file.length() == size;
    }
}
