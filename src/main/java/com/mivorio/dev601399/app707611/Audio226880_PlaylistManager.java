package com.mivorio.dev601399.app707611;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService to handle playlist loading, expansion and saving
 */
public class Audio226880_PlaylistManager extends IntentService {

private static final String TAG = "PlaylistManager";

// State information
private static final String PREFS_NAME = "com.mivorio.dev601399.app707611.Audio226880." + TAG;
private static final String STATUS = "STATUS";

/**
 * Actions supported by the PlaylistManager service
 */
public static final String
	ACTION_LOAD = "com.mivorio.dev601399.app707611.Audio226880." + TAG + ".action.LOAD",
	ACTION_SAVE = "com.mivorio.dev601399.app707611.Audio226880." + TAG + ".action.SAVE",
	ACTION_EXPAND = "com.mivorio.dev601399.app707611.Audio226880." + TAG + ".action.EXPAND",
	ACTION_CANCEL = "com.mivorio.dev601399.app707611.Audio226880." + TAG + ".action.CANCEL";
	
/**
 * Actions spoken by the PlaylistManager service
 */
public static final String
	ACTION_PLAYLIST_LOADED = "com.mivorio.dev601399.app707611.Audio226880." + TAG + ".broadcast.PLAYLIST_LOADED",
	ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev601399.app707611.Audio226880." + TAG + ".broadcast.PLAYLIST_NOT_LOADED",
	ACTION_PLAYLIST_SAVED = "com.mivorio.dev601399.app707611.Audio226880." + TAG + ".broadcast.PLAYLIST_SAVED",
	ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev601399.app707611.Audio226880." + TAG + ".broadcast.PLAYLIST_EXPANDED",
	ACTION_PLAYLIST_ERROR = "com.mivorio.dev601399.app707611.Audio226880." + TAG + ".broadcast.ERROR";
	
/**
 * Parameters used by the PlaylistManager service
 */
public static final String
	EXTRA_FILENAME = "com.mivorio.dev601399.app707611." + TAG + ".extra.FILENAME",
	EXTRA_STATUS = "com.mivorio.dev601399.app707611." + TAG + ".extra.STATUS",
	EXTRA_PLAYLIST_ID = "com.mivorio.dev601399.app707611." + TAG + ".extra.PLAYLIST_ID",
	EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev601399.app707611." + TAG + ".extra.DESCRIPTIONS_RES_ID",
	EXTRA_FILES_RES_ID = "com.mivorio.dev601399.app707611." + TAG + ".extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = "com.mivorio.dev601399.app707611." + TAG + ".extra.TITLES_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev601399.app707611." + TAG + ".extra.TRACK_TYPES_RES_ID",
	EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev601399.app707611." + TAG + ".extra.MAX_AGE_MILLISECS",
	EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev601399.app707611." + TAG + ".extra.SAVE_AFTER_EXPANDING";

/**
 * Default value for MAX_PLAYLIST_AGE_MILLISECS
 */
public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;	/* days*24*60*60*1000 = milliseconds*/

/**
 * The most recently loaded playlist
 */
private static Playlist currentPlaylist;

/**
 * Returns the most recently loaded Playlist object
 *
 * @return A reference to the current Playlist object
 */
static Playlist getCurrentPlaylist() {
	return currentPlaylist;
}

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio226880_PlaylistManager() {
		super("Audio226880_PlaylistManager");
	}

	/**
	 * Loads the list of sound files and the associated metadata from the file with the given name. 
	 *
	 * @param inputFileName	The name of the file from which to read the playlist
	 * @param maxAgeMilliSecs	Don't load from a file more than this many milliseconds old (in milliseconds)
	 * @return	A new Playlist with members initialised according to information stored in the file, or NULL if an error occurred.
	 */
	private Playlist loadPlaylist(String inputFileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// This is stored in the field rather than a local so a cancel can mark the file CANCELLED
		// while it is being read.
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null)
		try {
			long now = System.currentTimeMillis();
			playlistFile.open(this, inputFileName);
			// A cancelled file sets no status and returns null, and the caller reports it as
			// CANCELLED_LOADING. A failed one is ERROR_LOADING.
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				long age = now - playlistFile.lastModified;
				// A maxAgeMilliSecs of zero or less turns the age check off. A negative age means
				// the file is dated in the future, and it is treated as stale like one older than
				// the limit. With the default of 86,400,000 ms, a file written 25 hours ago is
				// STALE.
				if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else if (playlistFile.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Saves the given Playlist to a given file that can be written to by the caller
	 * 
	 * @param playlist	The Playlist to be saved
	 * @param outputFileName	The (relative) name of the file to which to write the playlist
	 */
	private void savePlaylist(Playlist playlist, String outputFileName) {
		// A missing playlist or a null or empty name is reported as ERROR_SAVING, and no save is
		// attempted.
		if (playlist == null || outputFileName == null || "".equals(outputFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// This is kept in the field so cancel and onDestroy can reach the file being written.
			playlistFile = new Playlist.PlaylistFile(playlist);

			try {
				if (playlistFile != null) {
					playlistFile.write(this, outputFileName);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, outputFileName);
					sendBroadcast(intent);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(outputFileName, null);
			}
		}
	}

	/**
	 * Sets the global status of the PlaylistManager, persisting it so as to make it readable from outside the service
	 *
	 * @param newStatus	The new status of the PlaylistManager
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				// commit() writes synchronously, so readStatus and the isLoading/isSaving helpers
				// in other components see the new status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the global status of the PlaylistManager from the Preferences in which it is persisted
	 *
	 * @param context	The Context from which to read the last-stored status of the PlaylistManager
	 * @return	The status of the PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned until the service has stored a status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS)) {
			// The stored value is an enum constant name. Renaming a PlaylistStatus constant makes
			// valueOf throw for a value persisted under the old name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Broadcasts the current status of the Playlist Manager as an indication of an error condition arising from a particular source
	 *
	 * @param playlistName	(Optional) name of playlist file that is the source of the error -- can be NULL
	 * @param playlistId	(Optional) playlist ID from playlist that is the source of the error -- can be NULL
	 */
	private void broadcastError(String playlistName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status as it is at this moment, so callers set the error status before
		// calling this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistName != null) intent.putExtra(EXTRA_FILENAME, playlistName);
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}

	/**
	 * Sets the currentPlaylist object stored statically in this service
	 *
	 * @param newPlaylist	The Playlist object to put to currentPlaylist
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Determines whether the PlaylistManager service is currently expanding a playlist
	 *
	 * @param context	The Context from which to call readStatus()
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether the PlaylistManager service is busy either loading OR expanding a playlist
	 *
	 * @param context	The Context from which to call readStatus()
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether the PlaylistManager service is busy either saving OR expanding a playlist
	 *
	 * @param context	The Context from which to call readStatus()
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the file is left alone so a write is not cut short;
		// otherwise a busy file is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String inputFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age falls back to one day; loadPlaylist skips the age check when
				// the value is zero or negative.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				Playlist playlist = null;
				// A missing or empty file name fails at once with ERROR_LOADING and no read.
				if (inputFileName != null && !"".equals(inputFileName)) {
					playlist = loadPlaylist(inputFileName, maxAgeMilliSecs);
					
					// A load counts as cancelled if the cancel flag is set, the file was
					// cancelled, or an expander was cancelled. In that case nothing loaded is kept.
					if (!(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(ACTION_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist changes only on a successful load; any failure
							// leaves the previous playlist in place.
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, inputFileName);
							sendBroadcast(newIntent);
						}
						else {
							Intent newIntent = new Intent();
							newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or FRESH when the read returned null.
							newIntent.putExtra(EXTRA_STATUS, status.name());
							newIntent.putExtra(EXTRA_FILENAME, inputFileName);
							sendBroadcast(newIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inputFileName, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so a playlist must have been loaded or set
				// first. Otherwise the result is ERROR_EXPANDING with no playlist id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four resource ids must be given. A missing one reads as 0, which is not
					// a valid resource id, so getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean savePlaylistAfterLoading = (!"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					final Playlist newPlaylist;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else {
								newPlaylist = null;
							}
						}
						else {
							newPlaylist = null;
						}
					}
					else {
						newPlaylist = null;
					}
						
					// This is checked after expanding because a cancel may arrive during expand(),
					// and it wins over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = newPlaylist;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						sendBroadcast(newIntent);

						if (savePlaylistAfterLoading) {
							// Saving moves the status on through SAVING to SAVED or ERROR_SAVING,
							// so EXPANDED is not the final status when this runs.
							savePlaylist(newPlaylist, playlistFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and reports ERROR_SAVING if no playlist has been
				// loaded.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Cancel is acted on here, on the main thread, because onHandleIntent handles intents
			// one at a time on a worker thread. It would only see this one after the current load
			// or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, and intents still queued behind the current
				// one are not handled.
				stopSelf();
			}
		}

		// The superclass still queues the cancel intent; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
    }

}
