/*
 * Tracks a list of expansion files, starts a download service when any of them fails its
 * presence-and-size check, and turns the service's numeric state callbacks into Listener calls.
 * Files must be added with addExpansionFile before startAPKXDownload, because both the
 * missing-file check and the copying done on completion walk that same list. The client stub
 * exists only after startDownload gets a non-zero result from DownloaderServiceHelper, so connect
 * and disconnect do nothing before then, and onServiceConnected passes the stub's a() result to a
 * proxy built from the messenger. On the completed state, each file with an alias is copied from
 * its default name to the alias name before onDownloadCompleted is called, and mState swings
 * between IDLE and DOWNLOADING as states arrive.
 */
package com.pelsavia.FnPS;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Vector;

import unnamed.ServiceProxy;
import unnamed.ClientStub;
import unnamed.DownloaderClient;
import unnamed.DownloadProgressInfo;
import unnamed.DownloaderServiceHelper;
import unnamed.ExpansionFileUtils;
import unnamed.ServiceProxyFactory;
import unnamed.DownloadService;

public class APKXDownloader<T extends DownloadService>
    implements DownloaderClient, IAPKXHelper
{
    /**
     * Immutable entry for one expansion file. mIsMain and mVersion produce its default file name,
     * mSize is the size checked before downloading, mResourceName is the key getAPKXPath searches
     * by, and a non-empty mAlias asks for a copy under that name.
     */
    public static class APKXFile
    {
        public APKXFile( boolean main, int version, long size, String resource_name )
        {
            // An empty alias is what every check in the outer class reads as "no alias", so no
            // copy is made and getAPKXPath returns the default name.
            this( main, version, size, resource_name, "");
        }

        public APKXFile( boolean main, int version, long size, String resource_name, String alias )
        {
            mIsMain = main;
            mVersion = version;
            mSize = size;
            mResourceName = resource_name;
            mAlias = alias;
        }

        public final boolean mIsMain;
        public final int mVersion;
        public final long mSize;
        public final String mResourceName;
        public final String mAlias;
    }

    /**
     * Every call to a Listener method is skipped while no listener has been set, so progress and
     * errors that arrive before setListener are lost.
     */
    public interface Listener
    {
        public void onDownloadProgress( DownloadProgressInfo progress );
        public void onDownloadCompleted();
        public void onReportError( int code, String message );
    }

    enum State
    {
        IDLE,
        DOWNLOADING
    }

    /**
     * Starts IDLE with an empty file list; the service class is kept so startAPKXDownload can pass
     * it to startDownload.
     */
    public APKXDownloader( Context context, Class<T> download_service_class )
    {
        mContext = context;
        mDownloadServiceClass = download_service_class;
        mExpansionsFiles = new Vector<APKXFile>();
        mState = State.IDLE;
    }

    public void addExpansionFile( APKXFile expansion_file )
    {
        // Duplicates are not filtered; getAPKXPath returns the first entry whose resource name
        // matches.
        mExpansionsFiles.addElement( expansion_file );
    }

    public void connect()
    {
        // The stub is still null unless startDownload found something to fetch.
        if ( mDownloaderClientStub != null )
        {
            FnPLog.d(this.getClass().getName(), "Connecting the Downloader client stub" );
            mDownloaderClientStub.a( mContext );
        }
    }

    public void disconnect()
    {
        if ( mDownloaderClientStub != null )
        {
            FnPLog.d(this.getClass().getName(), "Disconnecting the Downloader client stub" );
            mDownloaderClientStub.b( mContext );
        }
    }

    public String getAPKXPath( String apkx_resource_path )
    {
        // Linear search; aliased and default paths share the same ExpansionFileUtils.a(mContext)
        // prefix and differ only in the last name.
        for ( APKXFile file : mExpansionsFiles )
        {
            if ( file.mResourceName.equals( apkx_resource_path) )
            {
                if (!file.mAlias.isEmpty())
                {
                    return ExpansionFileUtils.a(mContext) + File.separator + file.mAlias;
                }
                else
                {
                    return ExpansionFileUtils.a(mContext) + File.separator + ExpansionFileUtils.a(mContext, file.mIsMain, file.mVersion);
                }
            }
        }
        // An empty string means no registered file has that resource name.
        return "";
    }

    public boolean isDownloading()
    {
        return mState == State.DOWNLOADING;
    }

    @Override
    public void onDownloadProgress( DownloadProgressInfo progress )
    {
        if ( mListener != null )
        {
            mListener.onDownloadProgress( progress );
        }
    }

    @Override
    public void onDownloadStateChanged( int state )
    {
        FnPLog.d(this.getClass().getName(), "Download state changed" );
        // Any state not listed below falls to default and leaves mState unchanged.
        switch ( state )
        {
            case 4: // downloading
                mState = State.DOWNLOADING;
                break;

            case 5: // completed
                // Starts true and is ANDed with each copy result. Because &= does not
                // short-circuit, every aliased file is still copied after a failure: with three
                // aliased files where the second fails, true & true & false & true gives false.
                boolean copied = true;
                for ( APKXFile file : mExpansionsFiles )
                {
                    if (!file.mAlias.isEmpty())
                    {
                        String input_file = ExpansionFileUtils.a(mContext) + File.separator + ExpansionFileUtils.a(mContext, file.mIsMain, file.mVersion);
                        String output_file = ExpansionFileUtils.a(mContext) + File.separator + file.mAlias;

                        copied &= copy(new File(input_file), new File(output_file));
                    }
                }
                // A copy failure is reported in place of completion; in both cases the state
                // returns to IDLE.
                if ( !copied )
                {
                    processError(FnPDownloaderError.decErrorFileError, "Download failed: copying the expansion file" );
                }
                else if ( mListener != null )
                {
                    mListener.onDownloadCompleted();
                }
                mState = State.IDLE;
                break;

            // Each failure state reports its own error code through processError, then returns the
            // downloader to IDLE.
            case 17: // sd card full
                processError(FnPDownloaderError.decErrorInsufficientSpace, "Download failed: sd card is full" );
                mState = State.IDLE;
                break;

            case 16: // fetching url failed
                processError(FnPDownloaderError.decErrorHttpDataError, "Download failed: fetching url" );
                mState = State.IDLE;
                break;

            case 15: // unlicensed
                processError(FnPDownloaderError.decErrorUnauthorized, "Download failed: no license" );
                mState = State.IDLE;
                break;

            case 18: // canceled
                processError(FnPDownloaderError.decErrorCanceled, "Download failed: canceled" );
                mState = State.IDLE;
                break;

            case 19: // generic failure
                processError(FnPDownloaderError.decUnknown, "Download failed: unknown error" );
                mState = State.IDLE;
                break;

            default:
                // no-op
                break;
        }
    }

    @Override
    public void onServiceConnected( Messenger m )
    {
        // mDownloaderClientStub must already be set here, as it is once startDownload has created
        // it.
        mServiceProxy = ServiceProxyFactory.a( m );
        mServiceProxy.a( mDownloaderClientStub.a() );
        FnPLog.d(this.getClass().getName(), "Download service connected" );
    }

    /**
     * Rebuilds every alias copy from its default file; copy results are not checked and no
     * listener is told.
     */
    public void sanityCheck()
    {
        for ( APKXFile file : mExpansionsFiles )
        {
            if (!file.mAlias.isEmpty())
            {
                String input_file = ExpansionFileUtils.a(mContext) + File.separator + ExpansionFileUtils.a(mContext, file.mIsMain, file.mVersion);
                String output_file = ExpansionFileUtils.a(mContext) + File.separator + file.mAlias;
                copy(new File(input_file), new File(output_file));
            }
        }
    }

    public void setListener( Listener listener )
    {
        mListener = listener;
    }

    /**
     * Does nothing when every registered file passes expansionFilesDownloaded, which includes the
     * case of an empty list.
     */
    public void startDownload( Class<T> download_service_class )
    {
        // If ALL expansion files exist, then no need to launch the downloader at all.
        if ( !expansionFilesDownloaded() )
        {
            // The intent targets the context's own class, so it reopens the component that started
            // the download.
            Intent launch_intent = new Intent( mContext, mContext.getClass() );
            // CLEAR_TOP reuses an existing instance instead of stacking a new one; NEW_TASK allows
            // the launch from a context that is not an activity.
            launch_intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );

            // Request code 0 with FLAG_UPDATE_CURRENT updates an existing matching pending intent
            // rather than creating a second one.
            PendingIntent pending_intent = PendingIntent.getActivity( mContext, 0, launch_intent,
                                                                      PendingIntent.FLAG_UPDATE_CURRENT );

            // Take in the activity, the pending intent and the Downloader
            // service; a non-zero result means files need to be downloaded.
            try
            {
                int start_result =
                    DownloaderServiceHelper.a( mContext, pending_intent, download_service_class );

                if ( start_result != 0 )
                {
                    // Files need to be downloaded, so instantiate a DownloaderClientStub.
                    mDownloaderClientStub = DownloaderServiceHelper.a( this, download_service_class );

                    // Tell the client stub that we'd like to be connected to the service.
                    mDownloaderClientStub.a( mContext );
                }
                else
                {
                    FnPLog.v(this.getClass().getName(), "startDownload: nothing to download" );
                }
            }
            catch ( PackageManager.NameNotFoundException e )
            {
                // The failure is only logged: no listener error is reported and the state stays
                // IDLE.
                FnPLog.v(this.getClass().getName(), "Name not found: " + e.getLocalizedMessage() );
            }
        }
    }

    @Override
    public void startAPKXDownload()
    {
        startDownload( mDownloadServiceClass );
    }

    // Private

    private boolean copy(final File f1, final File f2)
    {
        // Any IOException, including a missing source file, is logged and returns false;
        // try-with-resources closes both streams on success and on failure.
        try
        {
            // An existing destination is removed first so the copy always starts from an empty
            // file.
            if (f2.exists())
            {
                f2.delete();
            }

            try ( FileInputStream input_stream = new FileInputStream(  f1 );
                  FileOutputStream output_stream = new FileOutputStream( f2 ) )
            {
                FileChannel input_stream_channel = input_stream.getChannel();
                FileChannel output_stream_channel = output_stream.getChannel();
                // Transfers from position 0 for the whole source size in one channel call.
                input_stream_channel.transferTo( 0, input_stream_channel.size(), output_stream_channel );
            }
            return true;
        }
        catch (IOException e)
        {
            FnPLog.w(this.getClass().getName(), "Error copying file: " + e.toString() );
            return false;
        }
    }

    private boolean expansionFilesDownloaded()
    {
        // Returns false at the first file that fails the ExpansionFileUtils.a check against its
        // expected mSize; later files are not checked.
        for ( APKXFile file : mExpansionsFiles )
        {
            String file_name = ExpansionFileUtils.a( mContext, file.mIsMain, file.mVersion );
            if ( !ExpansionFileUtils.a( mContext, file_name, file.mSize, false ) )
            {
                return false;
            }
        }
        return true;
    }

    private void processError(int error_code, String error_message)
    {
        if ( mListener != null )
        {
            mListener.onReportError(error_code, error_message);
        }
    }

    /**
     * Set by startDownload; the proxy below is set later, in onServiceConnected.
     */
    private ClientStub mDownloaderClientStub;
    private ServiceProxy mServiceProxy;
    private Class<T> mDownloadServiceClass;
    private Context mContext;
    private Vector<APKXFile> mExpansionsFiles;
    private Listener mListener;
    private State mState;
}
