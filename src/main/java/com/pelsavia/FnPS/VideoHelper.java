/*
 * Reads a video's duration and frame rate using the platform media classes. Both methods report
 * failure through negative values instead of throwing, and each releases its retriever or
 * extractor on both the success and the failure path.
 */
package com.pelsavia.FnPS;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.net.URI;

public class VideoHelper
{
    public static final String TAG = "VHlpr";

    /**
     * Returns seconds, or -1 on any failure.
     */
    public static float getVideoDuration(String mediaUrl) throws IOException
    {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        float durationInSeconds = -1 ;
        try {
            retriever.setDataSource(new URI(mediaUrl).getPath());

            String timeStr =  retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration key gives null here, so parseLong throws and the method returns
            // -1.
            long durationInMillisec = Long.parseLong(timeStr);

            retriever.release();

            // Milliseconds are scaled to seconds, so 90500 becomes 90.5.
            durationInSeconds = 0.001f * durationInMillisec ;
        }
        catch (Exception ex)
        {
            retriever.release();
            durationInSeconds = -1 ;
        }
        return durationInSeconds ;
    }

    /**
     * Returns the frame rate of the first video track that declares one, -3 when no such track
     * exists, or -4 on any exception.
     */
    public static float getVideoFramerate(String mediaUrl)
    {
        MediaExtractor extractor = new MediaExtractor();

        try {
            extractor.setDataSource(new URI(mediaUrl).getPath());
            int trackCount = extractor.getTrackCount();
            for ( int x = 0  ; x < trackCount ; x++)
            {
                MediaFormat format = extractor.getTrackFormat(x);

                String mime = format.getString(MediaFormat.KEY_MIME);
                // Video tracks without a frame-rate key are skipped, and the search moves on to
                // the next track.
                if( mime.startsWith("video/") )
                {
                    if( format.containsKey( MediaFormat.KEY_FRAME_RATE)) {
                        // The integer rate is widened to float on return, so 30 becomes 30.0.
                        int frame_rate = format.getInteger( MediaFormat.KEY_FRAME_RATE);
                        extractor.release();
                        return frame_rate;
                    }
                }
            }
            extractor.release();
            return -3.0f;
        }
        catch ( Exception ex ) {
            extractor.release();
            return -4f ;
        }
    }
}
