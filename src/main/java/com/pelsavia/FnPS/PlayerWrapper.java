/*
 * Reads a media URI's track layout and bridges player events to a native object identified by a
 * long pointer passed to the constructor. getMediaInformation logs the source's metadata, counts
 * its video and audio tracks, records each audio track's channel count, and tags each audio track
 * with a direction bit mask chosen from the number of audio tracks. The remaining methods are
 * callbacks that pass the stored pointer with their arguments to static CPPMediaPlayerListener
 * methods. getMediaInformation reads the protected context field, which starts null and is not set
 * in this class.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

public abstract class  PlayerWrapper implements PlayerWrapperInterface
{

    /**
     * Each azimuth (0, 90, 180, 270) owns two adjacent bits, left then right, starting at bit 1,
     * so a stereo mask is the OR of its pair: 0 degrees gives 2 | 4 = 6. Bit 0 belongs to no
     * constant.
     */
    public static int  AUDIO_0L       = 1<<1;
    public static int  AUDIO_0R       = 1<<2;
    public static int  AUDIO_0_STEREO = AUDIO_0L | AUDIO_0R;
    public static int  AUDIO_90L      = 1<<3;
    public static int  AUDIO_90R      = 1<<4;
    public static int  AUDIO_90_STEREO= AUDIO_90L | AUDIO_90R; // 0x18;
    public static int  AUDIO_180L     = 1<<5;
    public static int  AUDIO_180R     = 1<<6;
    public static int  AUDIO_180_STEREO = AUDIO_180L | AUDIO_180R; // 0x60
    public static int  AUDIO_270L     = 1<<7;
    public static int  AUDIO_270R     = 1<<8;
    public static int  AUDIO_270_STEREO = AUDIO_270L | AUDIO_270R; // 0x180
    /**
     * The voice-over bit sits just above the eight direction bits, so it never overlaps
     * AUDIO_ALL_DIRECTIONS.
     */
    public static int  AUDIO_VOICE_OVER_TRACK = 1<<9; // 0x200
    public static int  AUDIO_ALL_DIRECTIONS = AUDIO_0_STEREO | AUDIO_90_STEREO | AUDIO_180_STEREO | AUDIO_270_STEREO; // 0x1FE
    /**
     * The front mask joins azimuths 0 and 90 and the back mask joins 180 and 270, so their OR
     * equals AUDIO_ALL_DIRECTIONS.
     */
    public static int  AUDIO_QUAD_FRONT = AUDIO_0_STEREO | AUDIO_90_STEREO; // 0x1E
    public static int  AUDIO_QUAD_BACK  = AUDIO_180_STEREO | AUDIO_270_STEREO; // 0x1E0




    /**
     * Filled by getMediaInformation. Both arrays are indexed by audio-track order, not by stream
     * index.
     */
    static public class MediaInfo
    {
        Uri        uri          = null;
        int        numTracks    = 0;
        /**
         * Holds a stream index; if several video tracks exist, the last one found is kept.
         */
        int        videoTrackIndex = -1; // No video if -1
        int        numAudioTracks = 0;
        /**
         * Channel count per audio track; an entry stays 0 when its format lacks a channel-count
         * key.
         */
        int[]      numberChannels = null;
        /**
         * Direction mask per audio track built from the AUDIO_ constants; an entry stays 0 when
         * the track layout matches no known case.
         */
        int[]      trackIDs = null;
        String     metadata = "";

        /**
         * Prints channel counts and masks in hex, so a track tagged AUDIO_0_STEREO shows as 6 and
         * one tagged AUDIO_ALL_DIRECTIONS shows as 1fe.
         */
        public String toString()
        {
            String result = ((uri != null) ? uri.toString() : "<null>") + " numTracks:" + Integer.toString(numTracks);
            result += " videoTrackIndex:" + Integer.toString(videoTrackIndex);
            result += " numAudioTracks:" + Integer.toString(numAudioTracks);
            result += " metadata:" + metadata;
            if( numberChannels != null)
            {
                for( int i = 0; i < numberChannels.length; i++ ) {
                    result += "\nnumberChannels[" + Integer.toString( i ) + "]:" + Integer.toHexString( numberChannels[ i ] );
                }
            }
            if( trackIDs != null)
            {
                for( int i = 0; i < trackIDs.length; i++ ) {
                    result += "\ntrackIDs[" + Integer.toString( i ) + "]:" + Integer.toHexString( trackIDs[ i ] );
                }
            }
            return result;
        }
    }

    /**
     * Handle sent back with every CPPMediaPlayerListener call; assigned only in the constructor.
     */
    private long native_ptr_ = 0;
    protected Context context = null;

    PlayerWrapper(long native_ptr)
    {
        native_ptr_ = native_ptr;
        System.gc();
    }

    public long getNativePtr() { return native_ptr_; }

    /**
     * Returns null only when MediaExtractor cannot open the URI; failures while reading metadata
     * are only logged.
     */
    public MediaInfo getMediaInformation(String tag, Uri uri)
    {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.uri = uri;

        //   Retrieve metadata
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // Any exception here is logged and skipped, so track probing below still runs.
            mmr.setDataSource(context, uri);
            //  Extract metadata
            for(int i=0; i<1000; i++) {
                if (mmr.extractMetadata(i) != null)
                    FnPLog.v(tag, "Metadata: " + mmr.extractMetadata(i));
            }
        }
        catch (Exception e)
        {
            FnPLog.v(tag, "Exception: " + e.getMessage());
        }
        finally
        {
            // Runs in finally so the retriever is released even when setDataSource throws.
            try { mmr.release(); } catch (IOException e) { }
        }

        // Get media content info, including the channel count of each audio track
        MediaExtractor extractor = new MediaExtractor();
        try {
            // Opened from the URI string rather than through context; on IOException the extractor
            // is released before returning null.
            extractor.setDataSource(uri.toString()); // Get media info. (ex.media format, duration, etc.)
        }
        catch( IOException e ) {
            extractor.release();
            return null;
        }

        // First pass only counts audio tracks so the arrays can be sized. Tracks are classified by
        // substring match on the MIME type, and tracks that are neither video nor audio are
        // ignored.
        mediaInfo.numTracks = extractor.getTrackCount();
        for( int i = 0; i < mediaInfo.numTracks; i++ )
        {
            MediaFormat format = extractor.getTrackFormat( i );
            String mime = format.getString( MediaFormat.KEY_MIME );
            if( mime.contains( "video/" ) ) {
                mediaInfo.videoTrackIndex = i;
                FnPLog.v( tag, "Found video track in stream #" + Integer.toString( mediaInfo.videoTrackIndex ) );
            } else if( mime.contains( "audio/" ) ) {
                FnPLog.v( tag, "Found audio track in stream #" + Integer.toString( i ) + " " + mime );
                mediaInfo.numAudioTracks++;
            }
        }

        // With no audio tracks both arrays are empty and none of the mapping cases below apply.
        mediaInfo.trackIDs = new int[mediaInfo.numAudioTracks];
        mediaInfo.numberChannels = new int[mediaInfo.numAudioTracks];
        {
            int audioTrackCounter = 0;
            // audioTrackCounter advances once per audio track, so stream indices map onto array
            // slots even when a video stream comes between them: for streams video, audio, audio,
            // streams 1 and 2 fill slots 0 and 1.
            for ( int i = 0; i < mediaInfo.numTracks; ++i ) // Look at each stream again and determine the channel info
            {
                final MediaFormat format = extractor.getTrackFormat( i );
                final String mime = format.getString( MediaFormat.KEY_MIME );
                if ( mime.contains( "video/" ) ) {
                    continue;
                }
                if ( mime.contains( "audio/" ) ) {
                    if ( format.containsKey( MediaFormat.KEY_CHANNEL_COUNT ) ) {
                        mediaInfo.numberChannels[ audioTrackCounter ] = format.getInteger( MediaFormat.KEY_CHANNEL_COUNT );
                    }
                    else {
                        FnPLog.v( tag, "No audio track channel info found in audio stream" );
                    }
                    audioTrackCounter++;
                }
            }
        }
        extractor.release();

        // The mask follows the audio-track count: four tracks get one stereo pair each, in stream
        // order; one track is tagged by its channel count; two tracks split into front and back
        // halves. Three tracks, or more than four, leave every entry at 0.
        if( mediaInfo.numAudioTracks == 4 ) // four-direction audio
        {
            // One stereo track per azimuth
            mediaInfo.trackIDs[ 0 ] = AUDIO_0_STEREO;
            mediaInfo.trackIDs[ 1 ] = AUDIO_90_STEREO;
            mediaInfo.trackIDs[ 2 ] = AUDIO_180_STEREO;
            mediaInfo.trackIDs[ 3 ] = AUDIO_270_STEREO;
        }

        if( mediaInfo.numAudioTracks == 1 ) // single or four-direction audio
        {
            // A single track with any other channel count, such as 6, or with a missing count (0),
            // keeps trackIDs[0] at 0.
            if( mediaInfo.numberChannels[ 0 ] == 8 ) {
                // 8 channels packed into one audio track cover all directions
                mediaInfo.trackIDs[ 0 ] = AUDIO_ALL_DIRECTIONS;
            }
            if( mediaInfo.numberChannels[ 0 ] == 2 ) {
                // A single stereo track is used as voice over
                mediaInfo.trackIDs[ 0 ] = AUDIO_VOICE_OVER_TRACK;
            }
        }
        if( mediaInfo.numAudioTracks == 2 ) { // two-direction audio
            mediaInfo.trackIDs[ 0 ] = AUDIO_QUAD_FRONT;
            mediaInfo.trackIDs[ 1 ] = AUDIO_QUAD_BACK;
        }

        return mediaInfo;
    }

    /**
     * Signals the native side that no more audio sources will be announced.
     */
    public void onAllAudioSourcesCreated() {
        CPPMediaPlayerListener.nativeAllAudioSourcesCreated(getNativePtr());
    }

    /**
     * The native side assigns an ID for this channel count first. The sink is then bound to the
     * same native pointer and to the source, and both are handed to the source.
     */
    public void onNewAudioSource(int channelCount, AudioSource source) {
        int id = CPPMediaPlayerListener.nativeCreateAudioSourceID(getNativePtr(), channelCount);
        AudioSink sink = new AudioSink(getNativePtr(), source);
        source.initializeSink(id, sink);
    }

    /**
     * This callback and the two after it forward their arguments unchanged, together with
     * native_ptr_.
     */
    public void onPlayerStateChanged(int state)
    {
        CPPMediaPlayerListener.playerStateChanged(native_ptr_, state);
    }

    public void onVideoSizeChanged(int width, int height)
    {
        CPPMediaPlayerListener.videoSizeChanged(native_ptr_, width, height);
    }

    public void onWrapperFrameAvailable(SurfaceTexture obj, int msg)
    {
        FnPLog.d("CPPMediaPlayerListener", "CPPMediaPlayerListener.onWrapperFrameAvailable()");
        CPPMediaPlayerListener.wrapperFrameAvailable(native_ptr_, obj, msg);
    }

}
