/*
 * Tracks one batch of Android DownloadManager downloads per manager ID. Each enqueued download id
 * and a start timestamp are stored in a SharedPreferences file kept per manager, so the batch can
 * be found again after the process restarts. A private looper thread, created in the constructor,
 * supplies the Handler that runs completion checks, progress polling, emulated downloads and the
 * notification runnable. startMovieDownload enqueues requests, or simulates progress when an
 * emulation number file is present, and then watchAfterDownload polls progress every second.
 * Completion broadcasts pass through receiveDownloadIsCompleted to onDownloadCompleted, which
 * either hands the stored revision and parameters to the listener or reports the error, clears the
 * entries and deletes files; cleanDownloads and restart reset the stored ids and the pending
 * handler work.
 */
package com.pelsavia.FnPS;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FnPDownloadManager extends BroadcastReceiver {
	/**
	 * Shows one notification, then every 500 ms posts it again under the other of two ids and
	 * cancels the previous id, so one copy stays visible while the id alternates. The 6-second
	 * window is counted from construction. Every run ends by rescheduling itself, so only removing
	 * the handler's callbacks (as restart does) or quitting the looper stops the runnable.
	 */
	public class NotificationRunnable implements Runnable {
		private Handler	      handler;
		private Notification  notification;
		private boolean       createNotifications;
		
		/**
		 * With these values the notification swaps ids about twelve times (6000 / 500) before the
		 * runnable only cancels.
		 */
		final private long    notificationDuration = 6000;
		final private long    notificationDurationStep = 500;
		/**
		 * Starts at the first index because the constructor posts the notification under that id.
		 */
		private int           lastNotification = NOTIFICATION_FIRST_INDEX;
		/**
		 * Set when the object is constructed; run compares the current time against it to end the
		 * 6-second window.
		 */
		private long          now = System.currentTimeMillis();
	    
	    /**
	     * Cancels both alternating ids first, so a copy left by an earlier runnable disappears
	     * before the new one appears. It then shows the notification and schedules the first swap
	     * 500 ms later. It reads the outer theContext, so it must be created through an outer
	     * instance.
	     */
	    NotificationRunnable(Notification notification,Handler handler) {
	    	this.handler = handler;
	    	this.notification = notification;
	    	createNotifications = true;
	    	
	    	FnPLog.v(TAG,"Create notification "+lastNotification);
	    	NotificationManager mNotifyMgr = (NotificationManager) theContext.getSystemService(theContext.NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(NOTIFICATION_FIRST_INDEX);
			mNotifyMgr.cancel(NOTIFICATION_FIRST_INDEX+1);
			mNotifyMgr.notify(lastNotification, this.notification);
	    	
	    	handler.postDelayed(this, notificationDurationStep);
	    }
	    
	    public void run() {
	    	NotificationManager mNotifyMgr = (NotificationManager) theContext.getSystemService(theContext.NOTIFICATION_SERVICE);
	    	
	    	// Should we finish ?
	    	if(System.currentTimeMillis() - now > notificationDuration) {
	    		// Once the window is over, lastNotification no longer changes, so each later step
	    		// cancels the same id and repeated cancels have no visible effect.
	    		mNotifyMgr.cancel(lastNotification);
	    	}
	    	else {
				// Picks the id that is not currently shown, e.g. 10000 becomes 10001 and 10001
				// becomes 10000.
				int newNotificationId = NOTIFICATION_FIRST_INDEX;
				
				if(lastNotification == NOTIFICATION_FIRST_INDEX)
					newNotificationId = NOTIFICATION_FIRST_INDEX+1;
				
				// After stopNotifications nothing new is posted, but the old id is still cancelled
				// below, so the notification disappears within one 500 ms step.
				if(createNotifications) {
					FnPLog.v(TAG,"Create notification "+newNotificationId);
					mNotifyMgr.notify(newNotificationId, notification);
				}
				
				// Cancelling only after the new id has been posted keeps one copy on screen during
				// the swap.
				mNotifyMgr.cancel(lastNotification);
				lastNotification = newNotificationId;
	    	}
	    	
	    	handler.postDelayed(this,notificationDurationStep);
	    }
	    
	    /**
	     * Only clears the flag; the runnable keeps running on the handler and keeps cancelling ids
	     * until its callbacks are removed.
	     */
	    public void stopNotifications() {
	    	FnPLog.v(TAG,"stopNotifications()");
	    	createNotifications = false;
	    }
	}
	
	/**
	 * Snapshot returned by updateDownloadProgress or built by the emulated download. The byte
	 * fields are sums over every download in the batch.
	 */
	public static class DownloadInfo {
		public boolean  downloading;
		public boolean  downloadError;
		/**
		 * True only while every download queried so far is STATUS_PENDING, or when the device is
		 * not on Wi-Fi.
		 */
		public boolean  pending;
		public long     bytesToDownload;
		public long     downloadedBytes;
		
		public DownloadInfo() {
			downloading = false;
			downloadError = false;
			pending = false;
			bytesToDownload = 0;
			downloadedBytes = 0;
		}
	}
	
	/**
	 * Opens the app's launch activity when the user taps a DownloadManager notification. It uses
	 * no state of the outer class.
	 */
	static public class DownloadBroadcastReceiver extends BroadcastReceiver {
	    @Override
	   public void onReceive(Context context, Intent intent) {
	      if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
	         Log.v("Downloader","Acting on DownloadManager.ACTION_NOTIFICATION_CLICKED");
	         Intent intentLaunch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			 context.startActivity(intentLaunch);
	      } 
	   }
	}
	
	/// Callback class
	public interface FnPDownloadManagerListener {
		/**
		 * Returning true makes the completion check wait 1200 ms and ask again; it is asked each
		 * time until it returns false.
		 */
		boolean shouldDelayDownloadCheck(FnPDownloadManager downloadManager);  
		// Callback to know when the download is complete.
		void onDownloadCompleted(FnPDownloadManager downloadManager,SharedPreferences.Editor preferencesEditor,int theRevision,String theParameters);
		/**
		 * Called through setGenericErrorText, once for each error that is reported.
		 */
		void onReportError(FnPDownloadManager downloadManager,int statusCode,String errorText);
		/**
		 * In updateDownloadProgress, returning false yields an all-false DownloadInfo without
		 * querying anything, which ends the watch loop. The emulated download ignores the return
		 * value.
		 */
		boolean onPreDownloadProgress(FnPDownloadManager downloadManager);
		void onUpdateDownloadProgress(FnPDownloadManager downloadManager,DownloadInfo downloadInfo);
		void createNotificationForCompletedDownload(FnPDownloadManager downloadManager);
	}

	/// Constants
	final static public String DOWNLOAD_STATE_SHARED_PREFS = "Download_state_preferences";  
	/**
	 * Base of the two notification ids (10000 and 10001) that NotificationRunnable alternates
	 * between.
	 */
	final static public int NOTIFICATION_FIRST_INDEX = 10000;
	
	/// Handler related
	class LooperThread extends Thread {
		  /**
		   * Monitor used to publish mHandler. The constructor sets it before start() and clears it
		   * once the handler has been read.
		   */
		  public FnPDownloadManager theDownloader;
		  
		  public Handler mHandler;
		  
		  /**
		   * Prepares a looper on this thread, creates the Handler bound to it under the shared
		   * lock so the constructor sees it, then loops until deinitialize quits the looper.
		   */
		  public void run() {
		    Looper.prepare();
		    
		    synchronized(theDownloader) {
		      mHandler = new Handler();
		    }
		    
		    Looper.loop();
		  }
	}
	
	private LooperThread           thread = null;
	private Handler                handler = null;
	
	/// Private members
	private BroadcastReceiver      receiver = new BroadcastReceiver() {
	    	 @Override
	    	 public void onReceive(Context context, Intent intent) {
	    		 // Reacts to every completion broadcast it receives without checking the download
	    		 // id; onDownloadCompleted decides by querying all the stored ids.
	    		 if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
	    	        	FnPLog.v(TAG,"Received DownloadManager.ACTION_DOWNLOAD_COMPLETE");
	    	        	receiveDownloadIsCompleted();
	    		 }
	    	 } 
	};

	/**
	 * Replaced in the constructor by debugStr + "/DM".
	 */
	private String                 TAG = "FnPDownloadManager";
	/**
	 * Its sanitized form names the preferences file and prefixes every key written through
	 * createDownloadField.
	 */
	private String                 theManagerID;
	private FnPDownloadManagerListener theListener;
	private Context                theContext;
	/**
	 * URIs of the current batch; restart resets this to an empty array.
	 */
	private Uri[]                  downloadedFiles = {};
	/**
	 * Only its parent folder is used, both as the download destination and as the folder that
	 * deleteDownloadedFiles empties.
	 */
	private File                   downloadFolder = null;
	private int                    theRevision;
	private String                 theParameters;
	/**
	 * Last error text passed to setGenericErrorText. Failures mapped from a DownloadManager reason
	 * set it to the empty string.
	 */
	private String                 genericErrorText = "";
	/**
	 * Set when a real download starts; set back to null once stopped by cleanDownloads or
	 * onHeadsetRemoved.
	 */
	private NotificationRunnable   theNotificationRunnable;

	// Called after receiving a DownloadManager.ACTION_DOWNLOAD_COMPLETE.
	protected void receiveDownloadIsCompleted() {
		// The broadcast is delivered on the receiver's thread, so the check is moved onto the
		// handler thread. There the runnable calls onDownloadCompleted once the listener stops
		// asking for a delay.
		final FnPDownloadManager downloadManager = this;
		
		final Runnable r = new Runnable() {
		    public void run() {
    			if (theListener.shouldDelayDownloadCheck(downloadManager) == true) {
    				FnPLog.v(TAG,"Vr360: Waiting for the initialization to be over ... delaying the check");
    				handler.postDelayed(this,1200);
    			} else {
    				downloadManager.onDownloadCompleted();
    			}
    		}
		 };
		 
		 // A zero delay still queues the runnable behind work already posted, instead of running
		 // it inline.
		 handler.postDelayed(r,0);			
	}
	
	/**
	 * Starts the looper thread and spins until its run() has created mHandler. Both sides
	 * synchronize on this object, so the write is visible here. It then registers the completion
	 * receiver and calls restart, which needs handler to be set.
	 */
	public FnPDownloadManager(String theManagerID,Context theContext,FnPDownloadManagerListener theListener,File aDownloadFolder,String debugStr) {
		// Handler related
		thread = new LooperThread();
		thread.theDownloader = this;
		thread.start();
		
		boolean handlerInitialization = true;
		// Busy-waits until the handler exists; the loop leaves only after the looper thread has
		// reached its synchronized block.
		while(handlerInitialization==true) {
			synchronized (this) {			
				if(thread.mHandler != null) {
					handlerInitialization = false;
				}
			}
		}
		// The lock reference is not needed after the handler has been obtained.
		thread.theDownloader = null;
		handler = thread.mHandler;
		
		this.theManagerID = theManagerID;
		this.theContext = theContext;
		this.theListener = theListener;
		this.TAG = debugStr + "/DM";
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// The receiver stays registered until deinitialize unregisters it.
		theContext.registerReceiver(receiver,intentFilter);
		
		this.downloadFolder = aDownloadFolder;
		
		restart();
	}
	
	/**
	 * Unregisters the receiver and quits the looper. Queued runnables are dropped, and anything
	 * posted to handler afterwards is never run.
	 */
	public void deinitialize() {
		theContext.unregisterReceiver(receiver);
		handler.getLooper().quit();
	}
	
	/**
	 * Every character that is not a letter, digit or space becomes an underscore, e.g. ID
	 * "my-movie.1" with field "downloadstamp" gives "my_movie_1_downloadstamp".
	 */
	public String createDownloadField(String fieldStr) {
		return getManagerID().replaceAll("[^A-Za-z0-9 ]","_")+"_"+fieldStr;
	}
	
	/**
	 * Download keys use consecutive indexes from 0. Every scan in this class stops at the first
	 * index with no key, so the indexes must have no gaps.
	 */
	protected String createDownloadID(int group) {
		return createDownloadField("downloadid_"+group);
	}
	
	private void explainException(Exception x) {
		FnPLog.e(TAG,"Exception: "+x.getMessage());
		x.printStackTrace();
	}

	/**
	 * Because no type is passed to getIdentifier, the name must include its type, e.g.
	 * "string/downloading_notification".
	 */
	private String getLocalisedString(String name,Context context) {
		return context.getResources().getText(context.getResources().getIdentifier(name,null,context.getPackageName())).toString();
	}

	/**
	 * Cancels notification id 0 only, not the 10000/10001 ids; any exception is swallowed.
	 */
	static public void cancelNotification(Context context) {
		try {
			NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(0);
		} catch(Exception e) {		
		}
	}
	
	// Clean up
	synchronized private void cleanDownloads() {
		// Walks the stored ids from index 0 up to the first missing key. It removes from the
		// system DownloadManager every entry that has not succeeded (pending, running, paused or
		// failed), then deletes each id key and the timestamp. Successful entries are left alone,
		// so their files stay. It shares the object lock with handleDownloadError and
		// onDownloadCompleted.
		FnPLog.d(TAG,"cleanDownloads");
		
		// Cancel the unfinished downloads		
		SharedPreferences prefs = theContext.getSharedPreferences(getDownloadStateSharedPrefs(),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		int downloadIndex = 0;
		while(prefs.contains(createDownloadID(downloadIndex))) {			
			// The key was just checked with contains, so the default 0 is never returned.
			long downloadID = prefs.getLong(createDownloadID(downloadIndex),0);
			
			try {
				// Retrieve the download
				DownloadManager downloadManager = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadID);		
				Cursor cursor = downloadManager.query(query);
				
				if(cursor == null) {
				}
				else {
					FnPLog.d(TAG,"cleanDownloads: Found the download entry");
					
					try {
						// Get the status
						if (!cursor.moveToFirst() ) {
							FnPLog.d(TAG,"cleanDownloads: Unable to move to first");
						} else {
							int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
							switch(status) {
							// Successful entries are kept so their downloaded files survive.
							case DownloadManager.STATUS_SUCCESSFUL:
								break;
							default:
								// remove stops the download and drops it from the DownloadManager,
								// deleting any partial or complete file it wrote.
								downloadManager.remove(downloadID);
								break;
							}
						}
					} catch(Exception x) {
						explainException(x);
					}
					cursor.close();
				}
			} catch(Exception x) {
		         explainException(x);
			}
			
			// Remove the entry
			editor.remove(createDownloadID(downloadIndex));
			// The key is removed even when the query threw, so the loop always advances and ends
			// at the first gap.
			downloadIndex++;
		}
		// Without the stamp, the ongoing-download checks in isDownloading and startMovieDownload
		// are false. The revision and parameters keys are not touched here.
		editor.remove(createDownloadField("downloadstamp"));
		// commit writes synchronously, so calls made next in the same chain read the cleared keys.
		editor.commit();
		
		// Get rid of the notifications
		cancelNotification(theContext);
		
		// Stops the notification runnable from posting again; it keeps cancelling until its
		// callbacks are removed.
		if(theNotificationRunnable != null) {
			theNotificationRunnable.stopNotifications();
			theNotificationRunnable = null;
		}
	}
	
	/**
	 * Cancels unfinished downloads only; already downloaded files are not deleted.
	 */
	public void cancelMovieDownload() {
		cleanDownloads();
	}
	
	/**
	 * Commits an editor from openEditor, or any other editor the caller holds.
	 */
	public void closeEditor(SharedPreferences.Editor preferencesEditor) {
	    	preferencesEditor.commit();
	}

	/**
	 * Deletes each entry directly inside the parent of downloadFolder. It does not recurse, and
	 * File.delete fails without error on a non-empty folder. If listFiles returns null, the
	 * resulting exception is caught and ignored.
	 */
	public void deleteDownloadedFiles() {
		FnPLog.d(TAG,"deleteDownloadedFiles");

		// Delete the files
		File path = downloadFolder;
		
		// The trailing separator is dropped when File normalizes the path, so this is simply the
		// parent folder.
		path = new File(path.getParent()+File.separator);
		
		FnPLog.d(TAG,"deleteDownloadedFiles(): deleting folder "+path.getAbsolutePath());
		try {
			for(File file : path.listFiles()) {
				FnPLog.d(TAG,"deleteDownloadedFiles():	deleting "+file.getAbsolutePath());
	        	file.delete();
			}
		
			SharedPreferences prefs = theContext.getSharedPreferences(getDownloadStateSharedPrefs(),Context.MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			preferencesEditor.commit();			
		} catch(Exception x) {
			// do nothing
		}
	}
	
	/**
	 * True when an emulation number exists and differs from the one stored after the last emulated
	 * run, so each number is emulated once. Example: the file says 3 and no key exists, so true;
	 * after the run stores 3, false; changing the file to 4 gives true again.
	 */
	public boolean emulateDownload() {		
		int emulationIndex = getEmulateDownloadNumber();
		if (emulationIndex == -1) {
			return false;
		}

		SharedPreferences prefs = theContext.getSharedPreferences(getDownloadStateSharedPrefs(),Context.MODE_PRIVATE);
		
		if(prefs.contains("download_emulation")) {
			// The default is never used because contains was checked just above.
			long current = prefs.getLong("download_emulation", emulationIndex-1);
			if (emulationIndex == current) {
				return false;
			} else {
				return true;
			}
		}

		return true;
	}

	/**
	 * Gives "Download_state_preferences_" followed by the sanitized manager ID, so each manager
	 * keeps its own file.
	 */
	public String getDownloadStateSharedPrefs() {
		return DOWNLOAD_STATE_SHARED_PREFS + "_" + getManagerID().replaceAll("[^A-Za-z0-9 ]","_");
	}

	// Reads the download emulation number from the sdcard, -1 if there is none
	public int getEmulateDownloadNumber() {
		// Returns -1 when the file is missing, is a folder, cannot be read, is empty
		// (parseInt(null) throws NumberFormatException) or its first line is not a plain integer;
		// surrounding spaces are not trimmed.
		String filename = "/mnt/sdcard/fnp_emulate_download.txt";
		File file = new File(filename);
		if (file.exists()) {
			if (!file.isDirectory() ) {
				FileReader reader;
				try {
					reader = new FileReader (file);
					BufferedReader buff_reader = new BufferedReader(reader);
					String line   = buff_reader.readLine();
					reader.close();
					return Integer.parseInt(line);
				} catch (IOException | NumberFormatException e) {
				}
			}
		}
		return -1;
	}

	public String getGenericErrorText() {
		return genericErrorText;
	}

	// Returns the manager id
	public String getManagerID() {
		return theManagerID;
	}

	// Builds the strings needed for the errors displayed in the alerts
	synchronized public boolean  handleDownloadError() {
		// Scans every stored id. An id the DownloadManager no longer knows is reported as unknown,
		// and a failed download has its COLUMN_REASON mapped to an FnPDownloaderError code. The
		// listener may get several onReportError calls in one scan. Returns true if any entry was
		// missing or failed, or a query threw.
		FnPLog.d(TAG,"handleDownloadError");
		
		SharedPreferences prefs = theContext.getSharedPreferences(getDownloadStateSharedPrefs(),Context.MODE_PRIVATE);
		
		int  downloadIndex = 0;
		boolean downloadError = false;
		
		while(prefs.contains(createDownloadID(downloadIndex))) {
			long downloadID = prefs.getLong(createDownloadID(downloadIndex),0);
			downloadIndex++;
			
			// Retrieve the download
			FnPLog.d(TAG,"handleDownloadError: Retrieving download id:"+downloadID);
			
			DownloadManager downloadManager = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadID);		
			Cursor cursor = downloadManager.query(query);
			
			if(cursor == null) {
			}
			else {
				FnPLog.d(TAG,"handleDownloadError: Found the download entry");
							
				try {
					// Get the status
					if (!cursor.moveToFirst() ) {
						// The resource key itself is passed as the error text.
						setGenericErrorText(FnPDownloaderError.decUnknown,"download_error_unknown");
						downloadError = true;	
					} else {
						int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						switch(status) {
						case DownloadManager.STATUS_SUCCESSFUL:
							break;
						case DownloadManager.STATUS_FAILED:
							FnPLog.d(TAG,"handleDownloadError: Download failed");
							
							int errorIndex = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
							
							// ERROR_UNKNOWN and HTTP status codes passed through as reasons, e.g.
							// 404, keep this unknown code.
							int errorNumber = FnPDownloaderError.decUnknown;
							
							switch(errorIndex){
								case DownloadManager.ERROR_CANNOT_RESUME: // 1008
									errorNumber = FnPDownloaderError.decErrorCannotResume;
									break;
								case DownloadManager.ERROR_DEVICE_NOT_FOUND: // 1007
									errorNumber = FnPDownloaderError.decErrorDeviceNotFound;
									break;
								case DownloadManager.ERROR_FILE_ALREADY_EXISTS: // 1009
									errorNumber = FnPDownloaderError.decErrorFileAlreadyExists;
									break;
								case DownloadManager.ERROR_FILE_ERROR: // 1001
									errorNumber = FnPDownloaderError.decErrorFileError;
									break;
								case DownloadManager.ERROR_HTTP_DATA_ERROR: // 1004
									errorNumber = FnPDownloaderError.decErrorHttpDataError;
									break;
								case DownloadManager.ERROR_INSUFFICIENT_SPACE: // 1006
									errorNumber = FnPDownloaderError.decErrorInsufficientSpace;
									break;
								case DownloadManager.ERROR_TOO_MANY_REDIRECTS: // 1005
									errorNumber = FnPDownloaderError.decErrorTooManyRedirects;
									break;
								case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: // 1002
									errorNumber = FnPDownloaderError.decErrorUnhandledHttpCode;
									break;
								case DownloadManager.ERROR_UNKNOWN: // 1000
									break;								
								default: //Error codes passed through from the HTTP layer
									FnPLog.v(TAG,"Unsupported error");
									break;
							}
																	
							// The error text is empty here, so genericErrorText becomes empty.
							setGenericErrorText(errorNumber, "");
							downloadError = true;									
							
							break;
						default:
							break;
						}
					}			
				} catch(Exception x) {
			         explainException(x);
			         // A failed cursor read counts as an error too.
			         downloadError = true;
				}
				cursor.close();
			}			
		}
		
		return downloadError;
	}
	
	// Are we downloading or not ?
	public boolean isDownloading() {
		// Entries are counted only while the stamp exists and is within 12 hours (43,200,000 ms)
		// of now, in either direction. Returns true only when there is at least one entry and none
		// is missing or failed. When every entry has succeeded it runs onDownloadCompleted and
		// returns false. Whenever the result is false it calls cleanDownloads and restart, which
		// also cancels all pending handler work.
		FnPLog.d(TAG,"isDownloading");
		
		boolean isDownloading = false;
		
		SharedPreferences prefs = theContext.getSharedPreferences(getDownloadStateSharedPrefs(),Context.MODE_PRIVATE);
		
		boolean downloading     = true;
		boolean complete        = true;
		int     numberOfFiles   = 0;
		int     completedFiles  = 0;
		int     downloadIndex   = 0;
		
		// Example: with a stamp 13 hours old the loop never runs, numberOfFiles stays 0, and the
		// method returns false after clearing the state.
		while(prefs.contains(createDownloadID(downloadIndex)) && prefs.contains(createDownloadField("downloadstamp")) && 
			  Math.abs(prefs.getLong(createDownloadField("downloadstamp"),0)-System.currentTimeMillis()) < 1000*3600*12) {

			long downloadID = prefs.getLong(createDownloadID(downloadIndex),0);
			
			// Retrieve the download
			FnPLog.v(TAG,"Retrieving download #"+downloadIndex+" id ("+createDownloadID(downloadIndex)+"):"+downloadID);
			
			DownloadManager downloadManager = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadID);
			
			Cursor cursor = downloadManager.query(query);
			if(cursor == null) {
			}
			else {
				FnPLog.v(TAG,"Found the download entry");
				
				try {
					// Get the status
					if (!cursor.moveToFirst() ) {
						FnPLog.v(TAG,"No element in the query");
						// An id the DownloadManager has dropped makes the batch count as neither
						// complete nor downloading.
						complete = false;
						downloading = false;						
					} else {
						int downloadstatus_column = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
						FnPLog.v(TAG,"Download column index: "+downloadstatus_column);

						int status = cursor.getInt(downloadstatus_column);
						
						FnPLog.v(TAG,"Download status: "+status);
						switch(status) {
						case DownloadManager.STATUS_SUCCESSFUL:
							completedFiles++;
							break;
						case DownloadManager.STATUS_FAILED:							
							complete = false;
							break;
						default:
							
							break;
						}							
					}	
				} catch(CursorIndexOutOfBoundsException x) {
					// Such an entry still counts toward numberOfFiles but not toward
					// completedFiles.
					FnPLog.v(TAG,"the DM deleted the entry while we weren't running so it must have succeeded");
					explainException(x);
				}
				
				cursor.close();
			}	
			
			downloadIndex++;
			numberOfFiles++;
		}
			
		// Example: three entries, two successful and one running, give true; three successful ones
		// go through onDownloadCompleted below and give false.
		isDownloading = (downloading && complete && numberOfFiles!=0);
		
		// All downloads complete ?
		if(completedFiles == numberOfFiles && isDownloading == true) {
			// Runs synchronously on the caller's thread, not through the handler.
			onDownloadCompleted();
			isDownloading = false;
		} else {
			isDownloading = (downloading && complete && numberOfFiles!=0);
		}
		
		FnPLog.d(TAG,"isDownloading: "+(isDownloading ? "true" : "false") );
		
		if(isDownloading == false) {					
			// Also runs after a completion, though onDownloadCompleted has already cleaned the ids
			// then.
			cleanDownloads();
			restart();
		}
				        
		return isDownloading;
	}
	
	/**
	 * Counts the entries and their successes. It acts when every entry has succeeded (with at
	 * least one entry), or when any entry is missing, failed or threw. On success it passes the
	 * stored revision and parameters to the listener; on error it reports, cleans, deletes files
	 * and restarts. Otherwise it returns false and changes nothing. It returns true in both acting
	 * cases.
	 */
	synchronized public boolean onDownloadCompleted() {
		FnPLog.d(TAG,"onDownloadCompleted");
		boolean onDownloadCompleted = true;
		
		SharedPreferences prefs = theContext.getSharedPreferences(getDownloadStateSharedPrefs(),Context.MODE_PRIVATE);
		
		boolean hasDownloadError = false;
		
		int     numberOfFiles     = 0;
		int     completedDownloads  = 0;
		int  downloadIndex       = 0;
		
		while(prefs.contains(createDownloadID(downloadIndex))) {
			long downloadID = prefs.getLong(createDownloadID(downloadIndex),0);
			downloadIndex++;
			numberOfFiles++;		
			
			// Retrieve the download
			FnPLog.d(TAG,"onDownloadCompleted: Retrieving download id:"+downloadID);
			
			DownloadManager downloadManager = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadID);		
			Cursor cursor = downloadManager.query(query);
			
			if(cursor == null) {
			}
			else {
				FnPLog.d(TAG,"onDownloadCompleted: Found the download entry");
				
				try {
					// Get the status
					if (!cursor.moveToFirst() ) {
						FnPLog.d(TAG,"onDownloadCompleted: Unable to move to first");
						hasDownloadError = true;
					} else {
						int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						switch(status) {
						case DownloadManager.STATUS_SUCCESSFUL:
							FnPLog.d(TAG,"onDownloadCompleted: "+cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))+" completed");
							completedDownloads++;
							break;
						case DownloadManager.STATUS_FAILED:

							FnPLog.d(TAG,"onDownloadCompleted: "+cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))+" failed");

							hasDownloadError = true;
							break;
						default:
							break;
						}
					}				
				} catch(Exception x) {
			         explainException(x);
					 hasDownloadError = true;
				}
				cursor.close();
			}			
		}
		
		FnPLog.d(TAG,"onDownloadCompleted: Found "+numberOfFiles+" downloads");
		FnPLog.d(TAG,"onDownloadCompleted: completedDownloads: "+completedDownloads);
		
        // Example: 2 of 2 successful means act; 1 successful and 1 running means return false.
        if ((completedDownloads != 0 && completedDownloads>=numberOfFiles) || hasDownloadError == true) { 
        	if (hasDownloadError == true) {
        		// The second scan decides; if it finds no failure, the success branch below runs
        		// instead.
        		hasDownloadError = handleDownloadError();
        		FnPLog.d(TAG,"onDownloadCompleted: hasDownloadError");
        	}
        	
        	// Removing the ids first means a later broadcast or poll finds no entries. Successful
        	// files are kept because cleanDownloads only removes entries that have not succeeded.
        	cleanDownloads();      
        	
        	if (hasDownloadError == true) {   
        		deleteDownloadedFiles();
        		// restart also removes every queued handler callback, including the watch loop.
        		restart();
            } else {
            	SharedPreferences.Editor preferencesEditor = prefs.edit();
            	// The revision was written as a long from an int and is narrowed back here.
            	theRevision   = (int) prefs.getLong("_downloadrevision", 0);
            	theParameters = prefs.getString("_downloadparameters", "");            	
            	preferencesEditor.remove("_downloadrevision");
            	preferencesEditor.remove("_downloadparameters");
            	
            	// The listener receives the editor before it is committed, so its own changes are
            	// saved in the same commit that removes the two keys.
            	theListener.onDownloadCompleted(this,preferencesEditor,theRevision,theParameters);
            	
            	preferencesEditor.commit();	            	
            	
            	theListener.createNotificationForCompletedDownload(this);
            	
            	onDownloadCompleted = true;
            }
        } else {
        	onDownloadCompleted = false;
        }
		
        return onDownloadCompleted;
	}
	
	/**
	 * Stops new notification posts; the runnable's callbacks stay queued until restart.
	 */
	public void onHeadsetRemoved() {
		FnPLog.v(TAG,"Removed headset");

		if(theNotificationRunnable != null) {
			theNotificationRunnable.stopNotifications();
			theNotificationRunnable = null;
		}
	}	

	// Handles a completed download
	 @Override
	 public void onReceive(Context context, Intent intent) {
		 // Acts only when the broadcast's EXTRA_DOWNLOAD_ID (0 if absent) equals the id stored
		 // under the "downloadid" field. It reads preferences through the received context rather
		 // than theContext.
		 if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			 FnPLog.v(TAG,"Received DownloadManager.ACTION_DOWNLOAD_COMPLETE");
			 
			 SharedPreferences prefs = context.getSharedPreferences(getDownloadStateSharedPrefs(),Context.MODE_PRIVATE);
			 
			 // Is ongoing download ?
			 if(prefs.contains(createDownloadField("downloadid")) && 
					 prefs.getLong(createDownloadField("downloadid"),0) == intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0)) {
				 theListener.createNotificationForCompletedDownload(this);
			 }
		 }
	 } 

	// Opens the preferences
	public SharedPreferences.Editor openEditor() {
    	// The caller must commit the returned editor, for example through closeEditor.
    	SharedPreferences prefs = theContext.getSharedPreferences(getDownloadStateSharedPrefs(),Context.MODE_PRIVATE);
    	return prefs.edit();
	}

	// Cleans the downloads, deletes the downloaded files and restarts
	public void reset() {
		// Order matters: the ids are cleared and unfinished downloads cancelled before the files
		// are deleted and the handler reset.
		FnPLog.d(TAG,"reset()");
				
		cleanDownloads();
	   	
	   	deleteDownloadedFiles();
	   	  
	   	restart();		
	}

	// Restarts the download manager
	public void restart() {
		// Logs the current call stack at verbose level, then drops every queued handler callback:
		// the watch loop, the completion retry, the emulation runnable and the notification
		// runnable. It also empties the URI list. Stored preferences are not touched.
		FnPLog.d(TAG,"restart()");
		
		// The exception is never thrown; it only captures the stack of this call for the log.
		Exception e = new Exception();
		e.fillInStackTrace();
		
		StackTraceElement[] theStackElements = e.getStackTrace();
		for (int i=0;i<theStackElements.length;i++) {
			FnPLog.v(TAG,"restart "+theStackElements[i].toString());
		}
		
		// A null token removes all callbacks and messages, whatever posted them.
		handler.removeCallbacksAndMessages(null);
		downloadedFiles = new Uri[0];	}

	// Sets the internal generic error text
	public void setGenericErrorText(int errorCode,String theError) {
		genericErrorText = theError;
		if(theListener != null) {
			theListener.onReportError(this,errorCode,theError);
		}
	}

	// Starts a download
	public void startMovieDownload(Uri[] downloadedFiles,int theRevision,String theParameters) {
		// A null array is only logged. Otherwise it either runs the emulated download or enqueues
		// real requests, unless a download from the previous batch is still in progress.
		FnPLog.d(TAG,"startMovieDownload");
		
		if(downloadedFiles == null) {
			FnPLog.d(TAG,"Error: downloads == null");
		} else {	
			this.theRevision   = theRevision;
			this.theParameters = theParameters;
			
			FnPLog.d(TAG,"startMovieDownload: asking for "+downloadedFiles.length+" elements");
			
			if (emulateDownload() == true) {
				// Every second the elapsed milliseconds are reported as downloaded bytes out of
				// 100000, so the emulation ends after about 100 seconds. Example: after 40,000 ms
				// the progress is 40000/100000.
				final long startTime = System.currentTimeMillis();
	   	    	
	   	    	final FnPDownloadManager manager = this;
	   	    	
	   	    	final Runnable r = new Runnable() {
	   	            public void run() {
	   	            	FnPLog.v(TAG,"Emulating download");
	   	            	long dt  = System.currentTimeMillis() - startTime;
	  				    DownloadInfo downloadInfo = new DownloadInfo();
	  				    // The return value is ignored here, unlike in updateDownloadProgress.
	  				    theListener.onPreDownloadProgress(manager);
	  				    boolean isDownloading = (dt < 100000);
	  				    
	   			    	downloadInfo.downloading      = isDownloading;
	   			    	downloadInfo.downloadedBytes  = dt;
	   			    	downloadInfo.bytesToDownload  = 100000;
	   			    	
	   			    	theListener.onUpdateDownloadProgress(manager,downloadInfo);
	   				    
	   			    	if(downloadInfo.downloading == false) {
	   			    		SharedPreferences prefs = theContext.getSharedPreferences(getDownloadStateSharedPrefs(),Context.MODE_PRIVATE);
	   			    		SharedPreferences.Editor preferencesEditor = prefs.edit();     	  
	   			    		// Storing the number makes emulateDownload return false for it from
	   			    		// now on.
	   			    		preferencesEditor.putLong("download_emulation", getEmulateDownloadNumber());	   		        	
	   			    		theListener.onDownloadCompleted(manager,preferencesEditor,theRevision,theParameters);		
	   			    		preferencesEditor.commit();
	   			    	} else {
	   			    		handler.postDelayed(this,1000);
	   			    	}
	   	            }
	   	      };
	   	      
	   	      handler.postDelayed(r,0);	    	}
			else {	
				FnPLog.v(TAG,"Starting downloading");
				
				SharedPreferences prefs = theContext.getSharedPreferences(getDownloadStateSharedPrefs(),Context.MODE_PRIVATE);
				
				// Are there no ongoing downloads ?
				boolean shouldStart = true;
				// A batch counts as ongoing when index 0 exists and the stamp is less than 12
				// hours from now.
				boolean downloading = prefs.contains(createDownloadID(0)) && prefs.contains(createDownloadField("downloadstamp")) &&
									  Math.abs(prefs.getLong(createDownloadField("downloadstamp"),0)-System.currentTimeMillis()) < 1000*3600*12;
				if(downloading) {
					// There are ongoing downloads, check whether they are ok
					FnPLog.d(TAG,"A download is ongoing...");
					int  downloadIndex = 0;
					
					while(prefs.contains(createDownloadID(downloadIndex))) {
						long downloadID = prefs.getLong(createDownloadID(downloadIndex),0);
						downloadIndex++;
						
						// Retrieve the download
						DownloadManager downloadManager = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);
						
						DownloadManager.Query query = new DownloadManager.Query();
						query.setFilterById(downloadID);
						
						Cursor cursor = downloadManager.query(query);
						if(cursor == null) {
						}
						else {
							try {
								// Get the status
								if (!cursor.moveToFirst() ) {
									FnPLog.v(TAG,"No element in the query");
								} else {
									int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
									// Only a pending, running or paused entry blocks a new start
									// and ends the scan; failed, successful or missing entries do
									// not.
									switch(status) {
									case DownloadManager.STATUS_FAILED:
										FnPLog.v(TAG,"Failure");
										break;
									case DownloadManager.STATUS_SUCCESSFUL:
										break;
									default:
										FnPLog.v(TAG,"Sounds alright" + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
										shouldStart = false;
										break;
									}
								}
							} catch(CursorIndexOutOfBoundsException x) {
								explainException(x);
							}
							cursor.close();
						}
						
						if(shouldStart == false) {
							break;
						}
					}
					
					FnPLog.d(TAG,"shouldStart: "+(shouldStart?"Yes":"No") );
					
					if(shouldStart == false) {
						FnPLog.v(TAG,"Already downloading");			
					}
					else {
			        	// Only resets the handler and the URI list; the stored ids are overwritten
			        	// index by index when the new requests are stored below.
			        	restart();
					}
				}

				// Start the download
		        if(shouldStart) {
		        		FnPLog.v(TAG,"Getting the download manager");
						DownloadManager downloadManager = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);
						
						this.downloadedFiles = downloadedFiles;
										
						// Create download object
						int resourceID    = theContext.getResources().getIdentifier("string/downloading_notification", null, theContext.getPackageName());						
						CharSequence description = theContext.getResources().getText(resourceID);
						
						FnPLog.v(TAG,"Description resource ID: "+Integer.toString(resourceID));
						FnPLog.v(TAG,"Description: "+description.toString());
						
						for(int downloadIndex = 0 ; downloadIndex < this.downloadedFiles.length ; downloadIndex++) {
							try {
								FnPLog.v(TAG,"Asking for "+this.downloadedFiles[downloadIndex].toString());
								DownloadManager.Request request = new DownloadManager.Request(this.downloadedFiles[downloadIndex]);
								
								request.setDescription(description);

								// Wi-Fi only
								FnPLog.v(TAG,"Only wifi");
								// Because requests are Wi-Fi only, updateDownloadProgress reports
								// them as pending when the device is off Wi-Fi.
								request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
									
								// Show a notification while downloading
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
								request.setMimeType("application/octet-stream");
								request.setTitle(this.downloadedFiles[downloadIndex].getLastPathSegment());
								
								// Store it in the parent of the download folder
								File path = downloadFolder;
								// The destination is the parent of downloadFolder plus the last
								// name in the URI path, e.g. folder /x/app/movies and URI path
								// /a/b/clip.mp4 give /x/app/clip.mp4.
								path = new File(path.getParent()+File.separator+new File(this.downloadedFiles[downloadIndex].getPath()).getName());
								FnPLog.v(TAG,"Destination: "+Uri.fromFile(path).toString());
								
								// Creates the destination folder in case it does not exist yet.
								new File(path.getParent()).mkdirs();
								
								request.setDestinationUri(Uri.fromFile(path));
								
								// Start the download
								FnPLog.v(TAG,"Enqueue");
								long downloadID = downloadManager.enqueue(request);
										
								// We are downloading now, store the preference
								SharedPreferences.Editor preferencesEditor = prefs.edit();
								// The key index equals the array index, keeping keys consecutive.
								// The stamp is rewritten for each request, and apply writes
								// asynchronously.
								preferencesEditor.putLong(createDownloadID(downloadIndex), downloadID);	
								FnPLog.v(TAG,"Storing download #"+downloadIndex+" id:"+downloadID);
								preferencesEditor.putLong(createDownloadField("downloadstamp"),System.currentTimeMillis());	
								preferencesEditor.apply();
							} catch(Exception x) {
								// cleanDownloads cancels the requests already enqueued and restart
								// clears the handler, but the loop goes on to the next URI, so
								// later requests may still be enqueued and stored.
								explainException(x);
								
								cleanDownloads();		
								
								restart();	
								
								setGenericErrorText(FnPDownloaderError.decErrorNoDownloader, "download_manager_is_off");
							}
						}
												
						try {
							FnPLog.v(TAG,"Start toast");
							
							// Resources are looked up by name; a missing one throws and is caught
							// below, so no notification runnable is created.
							int iconResourceId         = theContext.getResources().getIdentifier("ic_download_notification", "drawable", theContext.getPackageName());
							String notificationTitle   = theContext.getResources().getText(theContext.getResources().getIdentifier("string/downloading_notification_title",null,theContext.getPackageName())).toString();
							String notificationContent = theContext.getResources().getText(theContext.getResources().getIdentifier("string/downloading_notification_content",null,theContext.getPackageName())).toString();
														
							final int  layoutId = theContext.getResources().getIdentifier("custom_notification", "layout", theContext.getPackageName());   // fetch the layout file  

							RemoteViews contentView = new RemoteViews( theContext.getPackageName(), layoutId);  // declare the view  

							final int  imageId  = theContext.getResources().getIdentifier("cn_image", "id", theContext.getPackageName());   // id of the image in the layout  
							final int  titleId  = theContext.getResources().getIdentifier("cn_title", "id", theContext.getPackageName());   // id of the title in the layout  
							final int  textId   = theContext.getResources().getIdentifier("cn_text", "id", theContext.getPackageName());   // id of the text in the layout  
							contentView.setImageViewResource(imageId, iconResourceId);  // setting up the image  
							contentView.setTextViewText(titleId,notificationTitle);        // setting up the title  
							contentView.setTextViewText(textId,notificationContent); // setting up the text

							Notification notification = new Notification.Builder(theContext)
								 .setWhen(System.currentTimeMillis())
								 .setContentIntent(PendingIntent.getActivity(theContext, 0, new Intent(), 0))
								 .setContentTitle(notificationTitle)
								 .setContentText(notificationContent)
								 .setOngoing(true)
								 .setAutoCancel(true)
								 .setSmallIcon(iconResourceId)
								 .setPriority(Notification.PRIORITY_HIGH)
								 .build();
							
							// The constructor posts the notification at once and schedules its own
							// alternation on the looper thread.
							theNotificationRunnable = new NotificationRunnable(notification,handler);
							
							FnPLog.v(TAG,"End toast");
						} catch(Exception x) {
							explainException(x);
						}
						
					   	// Prepare preferences for completion
						SharedPreferences.Editor preferencesEditor = prefs.edit(); 
				    	// Stored so onDownloadCompleted can read them back from preferences, even
				    	// after the process has restarted.
				    	preferencesEditor.putLong("_downloadrevision", theRevision);
				    	preferencesEditor.putString("_downloadparameters", theParameters);
						preferencesEditor.apply();
				    	
				    	// Watch out : it may complete immediately
						try {	
					    	// If this throws, the batch is cleaned and the handler reset, as for a
					    	// failed start.
					    	watchAfterDownload();					    	
						} catch(Exception x) {
							explainException(x);	
							
							// We are in error
							cleanDownloads();
							restart();	
						}
		        	
		        }
			}
		}
	}

	// Asks for the download progression
	public DownloadInfo updateDownloadProgress() {
		// Sums the byte counts over the stored entries and stops at the first missing or failed
		// entry, setting the error flags. The listener is notified only while downloading is true.
		// If onPreDownloadProgress returns false, an all-false DownloadInfo comes back without any
		// query.
		FnPLog.d(TAG,"updateDownloadProgress()");
		DownloadInfo downloadInfo = new DownloadInfo();
		
		boolean  onPreDownloadProgress = theListener.onPreDownloadProgress(this);
		
		if (onPreDownloadProgress == true) {
		
			// We can request a download update
			ConnectivityManager connManager = (ConnectivityManager) theContext.getSystemService(theContext.CONNECTIVITY_SERVICE);
			
			NetworkInfo info = connManager.getActiveNetworkInfo();
			
			boolean isOnWifi = (info!=null && info.getType()==ConnectivityManager.TYPE_WIFI);
			
			SharedPreferences prefs = theContext.getSharedPreferences(getDownloadStateSharedPrefs(),Context.MODE_PRIVATE);
			
			int     downloadIndex         = 0;
			
			DownloadManager downloadManager = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);
			// One Query is reused; each iteration replaces its id filter.
			DownloadManager.Query query = new DownloadManager.Query();
			
			downloadInfo.pending = true;
			
			while(prefs.contains(createDownloadID(downloadIndex))) {
				long downloadID = prefs.getLong(createDownloadID(downloadIndex),0);
				downloadIndex++;
				// Set as soon as any key exists, so with no stored ids it stays false and the
				// watch loop stops.
				downloadInfo.downloading = true;
				
				
				// Retrieve the download
				query.setFilterById(downloadID);
	
				Cursor cursor = downloadManager.query(query);
				if(cursor == null) {
				}
				else {
					try {
						// Get the status
						if (!cursor.moveToFirst() ) {
							FnPLog.v(TAG,"No element in the query");
							downloadInfo.downloading = false;
							downloadInfo.pending     = false;	
							downloadInfo.downloadError = true;
							
							break;
						} else {
							int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
							FnPLog.d(TAG,"updateDownloadProgress: "+createDownloadID(downloadIndex)+" "+status);
	
							if(status == DownloadManager.STATUS_FAILED) {						
								FnPLog.v(TAG,"Failure");
								downloadInfo.downloading   = false;
								downloadInfo.pending       = false;	
								downloadInfo.downloadError = true;
								
								break;	
							} else {
								// The DownloadManager reports the total as -1 while the size is
								// still unknown, and that value is added to the sum as is.
								long bytesSoFarSize  = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
								long totalFileSize   = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
								
								// Example: entries in PENDING and RUNNING state give false, since
								// every entry must be pending.
								downloadInfo.pending = (downloadInfo.pending && status == DownloadManager.STATUS_PENDING) ;
								downloadInfo.downloadedBytes+=bytesSoFarSize;
								downloadInfo.bytesToDownload+=totalFileSize;
							}
						}
					} catch(CursorIndexOutOfBoundsException x) {
						FnPLog.v(TAG,"the DM deleted the entry while we weren't running so it must have succeeded");	
						explainException(x);
					} finally {
						cursor.close();
					}
				}			
			}	
			
			// Requests are Wi-Fi only, so without Wi-Fi the batch is reported as waiting.
			if(isOnWifi == false) {
				downloadInfo.pending = true;
			}
			
			if(downloadInfo.downloading==true) {			
				theListener.onUpdateDownloadProgress(this,downloadInfo);
			}
			
			return downloadInfo;
		}
		
		return downloadInfo;	
	}

	// Regularly polls the download manager to get notification about the download
	public void watchAfterDownload() {
		// The runnable polls once per second while updateDownloadProgress reports downloading,
		// which stays true as long as ids are stored and none is missing or failed. It ends when
		// cleanDownloads removes the ids or restart removes the callback. On an error it calls
		// handleDownloadError, which reports the error but does not clean up.
		FnPLog.d(TAG,"watchAfterDownload");

		final Runnable r = new Runnable() {
		    public void run() {
    			DownloadInfo downloadInfo = updateDownloadProgress();
    			if(downloadInfo.downloading==true) {
    				handler.postDelayed(this,1000);
    			} else if (downloadInfo.downloadError == true) {
    				handleDownloadError();
    			}
    		}
		 };
		 
		 // The first poll is queued at once so a download that finishes quickly is still seen.
		 handler.postDelayed(r,0);
	}

}
