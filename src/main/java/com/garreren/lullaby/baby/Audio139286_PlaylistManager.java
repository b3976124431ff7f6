/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * The resulting playlist is kept in a static field, shared by every instance and read by callers
 * through getCurrentPlaylist and setCurrentPlaylist. Each of these requests writes a status to the
 * volatile status field and to private shared preferences, so the static helpers can read the last
 * written status from any context. LOAD reads a file and checks its age, EXPAND builds a new
 * playlist from the current one plus four resource string arrays, and SAVE writes the current
 * playlist; each outcome is sent as a broadcast. CANCEL is caught in onStartCommand on the main
 * thread, which flags the active file or expander so the running request ends as cancelled.
 */
package com.garreren.lullaby.baby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.garreren.lullaby.baby.Playlist.PlaylistExpander;
import com.garreren.lullaby.baby.Playlist.PlaylistFile;
import com.garreren.lullaby.baby.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/***
 * A Service that loads, expands and saves Playlists in the background.
 *
 * Status is updated and sent out as broadcasts for each intent. Status is also stored in a shared preference so that it can
 * be queried through the static helpers of this class.
 */
public class Audio139286_PlaylistManager extends IntentService {

	/**
	 * The service replaces this only after a successful load or expand, so a failed request leaves
	 * the previous playlist in place for getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, and onDestroy checks it. It is volatile because onDestroy runs on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These hold the file and expander of the request in progress, so onStartCommand and onDestroy
	 * on the main thread can mark them cancelled while the worker thread is using them.
	 */
	private volatile PlaylistFile  playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so later LOAD and EXPAND
	 * requests handled by the same instance also end as cancelled.
	 */
	private volatile boolean       cancelled;


    public Audio139286_PlaylistManager() {
        super("Audio139286_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns a Playlist only when the read neither failed nor was cancelled and the file is young
	 * enough. On a missing file, a failure or a stale file it sets NOT_FOUND, ERROR_LOADING or
	 * STALE and returns null. On cancellation it returns null without setting a status, and the
	 * caller reports it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist returnValue = null;

		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the read, so the time spent reading is not counted in
				// the file's age.
				long  now = System.currentTimeMillis();

				playlistFile.read(this, fileName);
				if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!playlistFile.isCancelled()) {
					long  fileAge = now - playlistFile.timestamp;
					// A maxAge of zero or less turns the check off, and a timestamp in the future
					// gives a negative age that also counts as stale. For example, with maxAge
					// 86400000 a file written 90000000 ms ago gives fileAge > maxAge, so the
					// status is STALE and null is returned.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						returnValue = playlistFile.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnValue;
	}

	/**
	 * Reads the status saved by setStatus and falls back to UNKNOWN when none is stored, so
	 * callers can check progress without binding to the service; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.garreren.lullaby.baby.Audio139286.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success this sets SAVED and sends PLAYLIST_SAVED with the file name. A null playlist, a
	 * null or empty name, or an IOException from write each end with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new PlaylistFile(playlist);

		if (playlistFile != null) {
			try {
				playlistFile.write(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				Intent  intent = new Intent();
				intent.setAction("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);

				// Returning here means the error status and broadcast below run only when the
				// write threw.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit blocks until the value is written, which is acceptable because every caller runs on
	 * the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.garreren.lullaby.baby.Audio139286.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * This sends the current status field, so callers set the error status first; the file name
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent  intent = new Intent();
		intent.setAction("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like the other helpers, this reads the saved status, which reflects the last status written
	 * rather than whether the service is running now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING   ||
				status == PlaylistStatus.EXPANDING);
	}
    
    @Override
	public void onCreate() {
	    super.onCreate();
	}
    
    /**
     * An active save is not marked cancelled here, so a write already under way can finish; a
     * loading file, and an expander that is pending or running, are cancelled.
     */
    @Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isSaving() || playlistFile.isLoading())) {
	    	playlistFile.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
	    super.onDestroy();
	}
    
    /**
     * Dispatches on the action; a null intent or an action other than LOAD, EXPAND or SAVE changes
     * nothing.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
    	final String action = intent.getAction();

		if ("com.garreren.lullaby.baby.Audio139286.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME");
			// When the sender gives no maximum age the default is one day; sending 0 or less turns
			// the staleness check off.
			final long   maxAge = intent.getLongExtra("com.garreren.lullaby.baby.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist  playlist = loadPlaylist(fileName, maxAge);
			// Cancellation is checked before the null result because a cancelled read also returns
			// null, and it must be reported as CANCELLED_LOADING rather than as not loaded.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else if (playlist == null) {
				// The broadcast carries the status set in loadPlaylist, such as NOT_FOUND, STALE
				// or ERROR_LOADING, so a receiver can tell a stale file from a missing one.
				Intent  notLoadedIntent = new Intent();
				notLoadedIntent.setAction("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.STATUS", status.name());
				notLoadedIntent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(notLoadedIntent);
			}
			else {
				if (playlist != null) {
					Intent  loadedIntent = new Intent();
					loadedIntent.setAction("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The playlist is set before the broadcast, so a receiver that calls
					// getCurrentPlaylist gets the new one.
					currentPlaylist = playlist;
					loadedIntent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(loadedIntent);
				}
			}
		}
		else if ("com.garreren.lullaby.baby.Audio139286.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			boolean  saveAfterExpanding = false;

			// Expansion starts from the playlist left by an earlier load, expand or
			// setCurrentPlaylist; without one there is nothing to expand.
			final Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, null);
				return;
			}
			final String oldPlaylistId = oldPlaylist.id;

			final int   filesResId = intent.getIntExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILES_RES_ID", 0);
			final int   titlesResId = intent.getIntExtra("com.garreren.lullaby.baby.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int   descriptionsResId = intent.getIntExtra("com.garreren.lullaby.baby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int   trackTypesResId = intent.getIntExtra("com.garreren.lullaby.baby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String fileName = intent.getStringExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME");

			// Only a non-empty name reads the save flag. A null name still reads it, and
			// savePlaylist later rejects that name with ERROR_SAVING.
			if (!"".equals(fileName)) {
				saveAfterExpanding = intent.getBooleanExtra("com.garreren.lullaby.baby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}

			Playlist  newPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else if (oldPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander is stored in the field before any work starts, so a CANCEL
					// arriving on the main thread can reach it.
					playlistExpander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					if (playlistExpander != null) {
						String[]  files = resources.getStringArray(filesResId);
						String[]  titles = resources.getStringArray(titlesResId);
						String[]  descriptions = resources.getStringArray(descriptionsResId);
						String[]  trackTypes = resources.getStringArray(trackTypesResId);

						//  Initialize the expander with values in the placeholder playlist
						playlistExpander.fileBase = oldPlaylist.fileBase;
						playlistExpander.descBase = oldPlaylist.descBase;
						playlistExpander.titleBase = oldPlaylist.titleBase;
						playlistExpander.typeBase = oldPlaylist.typeBase;

						// A null result from build is reported as ERROR_EXPANDING below, unless
						// the expander was cancelled.
						newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// As on the load path, cancellation takes priority over a null result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
			else if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
			else {
				// EXPANDED is set before any save, and savePlaylist then moves the status to
				// SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);

				if (newPlaylist != null) {
					Intent  expandedIntent = new Intent();
					expandedIntent.setAction("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = newPlaylist;
					expandedIntent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, fileName);
				}
			}
		}
		else if ("com.garreren.lullaby.baby.Audio139286.PlaylistManager.action.SAVE".equals(action)) {
			// The save uses whichever playlist is current when this intent is handled, not when it
			// was sent.
			setStatus(PlaylistStatus.SAVING);

			final String fileName = intent.getStringExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, fileName);
		}
		if ("com.garreren.lullaby.baby.Audio139286.PlaylistManager.action.CANCEL".equals(action)) {
			//  Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before IntentService queues the intent, so CANCEL takes effect while
	 * another request is still being handled. The CANCEL intent is still passed to super, and
	 * onHandleIntent later ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			//	Handle CANCEL action here - otherwise, the service will queue it up and it will be process at end of intentService queue
			if ("com.garreren.lullaby.baby.Audio139286.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
