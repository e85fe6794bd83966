package unnamed;

/**
 * Stands in for the download progress of Google Play's APK-expansion downloader library (obfuscated name),
 * handed on to the engine as it comes. No progress is ever made here: the licence server refuses every download.
 */
public class DownloadProgressInfo
{
}
