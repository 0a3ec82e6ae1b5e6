package com.mivorio.dev601399.app707611;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs one download per start intent, in order, on the IntentService worker thread, and reports
 * every state change as a broadcast with CATEGORY_DEFAULT.
 */
public class FileDownloader extends IntentService
{
	public static final String ACTION_CANCEL = "com.mivorio.dev601399.app707611.FileDownloader.action.CANCEL";
	
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev601399.app707611.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev601399.app707611.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev601399.app707611.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.mivorio.dev601399.app707611.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev601399.app707611.FileDownloader.broadcast.CANCELLED";
	
	public static final String EXTRA_FROM_URI = "com.mivorio.dev601399.app707611.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev601399.app707611.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev601399.app707611.extra.OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev601399.app707611.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev601399.app707611.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev601399.app707611.extra.AUTOPLAY";
	
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev601399.app707611.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev601399.app707611.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev601399.app707611.extra.ERROR_MESSAGE";
	
	/**
	 * Volatile because onStartCommand reads these on the main thread while onHandleIntent writes
	 * them on the worker thread.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;
	volatile DownloadProgress progressListener;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Returns null when either argument is null or an IOException occurs. Returns the existing
	 * file untouched when overwrite is false. Throws when no filename can be guessed for a folder
	 * path.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite)
	{
		if( (fromUri == null) || (toPath == null))
			return null;
		
		// Create the file
		File file = new File(toPath);
		if(file.isDirectory())
		{
			// The specified path is a folder so guess the filename from the URI
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if(fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			else
				file = new File(file, fileName);
		}
		
		// Keep an existing file unless it should be overwritten
		if(!overwrite && file.exists())
			return file; 
		
		// Get a wifi lock to prevent the system from going to sleep and losing the WiFi connection which would stop the download
		final WifiLock wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");	    
		// The finally block releases the lock on every exit, including the early null return and
		// thrown exceptions.
		try
		{
			// Enable the WiFi lock
			if(wifiLock != null)
			{
				// A single release frees the lock
				wifiLock.setReferenceCounted(false);
				
				// If the lock cannot be acquired, the error is only logged and the download goes
				// on without it.
				try
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}
			
			// This absolute path is the one receivers see in DOWNLOADING, and onHandleIntent sends
			// the same form in DOWNLOADED.
			final String filePath = file.getAbsolutePath();
			
			// Broadcast the DOWNLOADING event
			Intent intent = new Intent();
			intent.setAction(BROADCAST_DOWNLOADING);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, filePath);
			sendBroadcast(intent);
	
			// A new listener for each download starts with its cancel flag cleared.
			progressListener = new DownloadProgress(fromUri);
			
			HttpURLConnection connection = null;    	
			try
			{
				// Get the response
				connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				if(connection != null)
				{
					// Should we save this response?
					if( (unacceptableMimeTypes == null) || !HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
						HttpDownloader.download(connection, file, progressListener);
					else
						throw new FileNotFoundException("Unacceptable content-type.");
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				// Broadcast the ERROR event
				broadcastError(fromUri, e.getMessage());
				// Null tells onHandleIntent not to send DOWNLOADED, since ERROR has already gone
				// out.
				return null;
			}
		}
		finally
		{
			// Disable the WiFi lock
			if(wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
	    
	    return file;
	}

	
	private void broadcastCancelled(final String fromUri)
	{
		// Broadcast the CANCELLED event
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
	
	private void broadcastError(final String fromUri, final String errorMessage)
	{
		// Broadcast the ERROR event
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy()
	{
		// Setting both flags lets a running download stop at its next progress callback.
		cancelled = true;
		if(progressListener != null)
			progressListener.cancelled = true;
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// A cancel was acted on in onStartCommand. It is queued only so that the service stops
		// after the last download queued before it.
		if(ACTION_CANCEL.equals(intent.getAction()))
			return;
		// A cancel of an earlier download does not carry over to this one.
		cancelled = false;
		// Kept in a field so cancel requests in onStartCommand can be matched against the running
		// download.
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Files are overwritten unless the caller passes false.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		// Have we been passed parameters?
		if( (currentUri != null) && (toPath != null))
		{
			// Download the file and report whether it was cancelled or finished
			File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// Checked before the result so a stopped download reports CANCELLED, never DOWNLOADED.
			if(cancelled)
				broadcastCancelled(currentUri);
			else if(file != null)
			{
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				
				// Broadcast the DOWNLOADED event
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(BROADCAST_DOWNLOADED);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentBroadcast.putExtra(EXTRA_FROM_URI, currentUri);
				intentBroadcast.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
				intentBroadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(intentBroadcast);
				
			}
		}
		else
		{
			// Broadcast the ERROR event
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running download.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Is there an intent we should check out?
		if(intent != null)
		{
			// What action are we after?
			final String action = intent.getAction();
			if( (action != null) && action.equals(ACTION_CANCEL))
			{
				// Which download are we trying to cancel?
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A missing URI cancels whatever is running. An empty URI cancels nothing. Any
				// other URI must equal the current one.
				if( (fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(currentUri)))
				{
					// Cancel the current download
					cancelled = true;
					if(progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(currentUri);
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private final class DownloadProgress implements HttpDownloader.ProgressListener
	{
		private long bytesDone;
		volatile boolean cancelled;
		private String uri;
				
		DownloadProgress(final String uri)
		{
			this.uri = uri;
		}

		@Override
		public final boolean onProgress(final long totalBytes)
		{
			if(!cancelled)
			{
				// Broadcast the PROGRESS event
				FileDownloader.this.broadcastProgress(uri, bytesDone, totalBytes);
			}
			
			// Returns the cancel flag to the downloader. No PROGRESS is broadcast once it is set.
			return cancelled;
		}
		
		@Override
		public final void onBytesRead(final long bytesRead)
		{
			// Accumulates across calls, for example reads of 4096 and 1024 bytes give 5120.
			bytesDone += bytesRead;
		}
	}
	
	private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes)
	{
		// Broadcast the PROGRESS event
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(intent);
	}

}
