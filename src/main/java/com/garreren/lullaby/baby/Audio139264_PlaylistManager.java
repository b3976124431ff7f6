/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. The working playlist is a static field shared with the
 * rest of the app: load fills it from a file, expand replaces it with a copy built from resource
 * string arrays, and save writes it out. Every status change goes through setStatus, which also
 * commits the status name to shared preferences so the static query methods can read it from other
 * components. Cancel requests are caught in onStartCommand on the main thread and flag the running
 * loader or expander. onHandleIntent checks those flags after the work and sends an error
 * broadcast with a cancelled status instead of the result.
 */
package com.garreren.lullaby.baby;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio139264_PlaylistManager extends IntentService {
	
	/**
	 * Intent actions; CANCEL takes effect in onStartCommand, the other three in onHandleIntent.
	 */
	static final String ACTION_LOAD = "com.garreren.lullaby.baby.Audio139264.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.garreren.lullaby.baby.Audio139264.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.garreren.lullaby.baby.Audio139264.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.garreren.lullaby.baby.Audio139264.PlaylistManager.action.EXPAND";
	
	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS plus the filename
	 * or playlist ID when known.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.garreren.lullaby.baby.Audio139264.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garreren.lullaby.baby.Audio139264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.garreren.lullaby.baby.Audio139264.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.garreren.lullaby.baby.Audio139264.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.garreren.lullaby.baby.Audio139264.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The four *_RES_ID extras are string-array resource ids used only by the expand action.
	 */
	static final String EXTRA_STATUS = "com.garreren.lullaby.baby.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.garreren.lullaby.baby.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.garreren.lullaby.baby.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garreren.lullaby.baby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.garreren.lullaby.baby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.garreren.lullaby.baby.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garreren.lullaby.baby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * When absent, the load action uses one day (DateUtils.DAY_IN_MILLIS) as the max age.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.garreren.lullaby.baby.PlaylistManager.extra.MAX_AGE_MILLISECS";

	//shared storage:
	static final String SHARED_STORE = "com.garreren.lullaby.baby.Audio139264.PlaylistManager";
	/**
	 * setStatus stores the enum name under this key; readStatus parses it back with valueOf.
	 */
	static final String KEY_STATUS = "STATUS";

	//the current playlist:
	private static Playlist currentPlaylist = null;
	
	//the playlist file loader:
	private volatile Playlist.PlaylistFile playlistStore;
	
	//the playlist expander:
	private volatile Playlist.PlaylistExpander playlistExpander;

	//playlist status:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//cancelled flag:
	private volatile boolean cancelled = false;
		
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio139264_PlaylistManager() {
		super("Audio139264_PlaylistManager");
	}

	
	/**
	 * Null until a load or expand has succeeded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * Returns null when the file is stale, missing, unreadable, or when the read reports cancelled
	 * or failed. A cancelled read leaves the status as it was; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long pMaxAge) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// Taken before read so that time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!playlistStore.isCancelled()) {
					// Example: with pMaxAge 86,400,000 (one day) and a file written 25 hours ago,
					// age is 90,000,000, so status becomes STALE and null is returned; a timestamp
					// in the future gives a negative age and is also treated as stale.
					long playlistAge = now - playlistStore.timestamp;
					//a max age of zero or less means the playlist never goes stale:
					if (pMaxAge > 0 && (playlistAge < 0 || playlistAge > pMaxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The only path in this method that returns a non-null playlist.
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper pWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = pWrapper.getSharedPreferences(SHARED_STORE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	static void setCurrentPlaylist(Playlist cp) {
		currentPlaylist = cp;
	}

	
	/**
	 * Needs a non-null playlist and a non-empty filename; either missing, or an IOException from
	 * write, ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			//save status:
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);			
				// Skips the error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		} 
		//got here, so there's been an error:
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * Keeps the field and the persisted copy in step; commit writes synchronously, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		SharedPreferences settings = getSharedPreferences(SHARED_STORE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, pStatus.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * The status extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);			
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(errorIntent);			
	}

	
	static boolean isExpanding(ContextWrapper pWrapper) {
		PlaylistStatus status = readStatus(pWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * These static checks read the persisted status, so any component holding a ContextWrapper can
	 * ask without binding to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper pWrapper) {
		PlaylistStatus status = readStatus(pWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper pWrapper) {
		PlaylistStatus status = readStatus(pWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}



	/*
	 * Lifecycle methods:
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	/**
	 * Unless a save is under way, a store that is still loading or saving is marked CANCELLED; a
	 * pending or running expander is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		//release resources where necessary:
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();		
	}


	/**
	 * 
	 * The IntentService implementation method
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent aIntent) {
		// IntentService delivers queued intents here one at a time on its worker thread.
		if (aIntent != null) {
			final String action = aIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				long maxAge = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					//only broadcast if neither the service, the loader nor the expander was cancelled:
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) 
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							//broadcast the loaded playlist:
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only by a successful,
								// uncancelled load, before the broadcast, so receivers can fetch
								// it with getCurrentPlaylist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);			
							}
						} else {
							//broadcast not loaded:
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// One of STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);			
						}
					} else {
						// A cancel overrides the result even if the file was read; the current
						// playlist stays as it was.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
				} else {
					// A null or empty filename is reported as a load error without touching the
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is current; if that is null, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				//get resources:
				final Playlist playlist = currentPlaylist;
				final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				//save the playlist to device/SD card:
				savePlaylist(playlist, filename);				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//expand the current playlist using string arrays in resources:
				Playlist playlist = null;
				if (currentPlaylist != null) {
					// Captured before expansion so that error broadcasts name the playlist that
					// was being expanded.
					String playlistID = currentPlaylist.id;
					//get resources:
					int filesResID = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);							
					String filename = aIntent.getStringExtra(EXTRA_FILENAME);
					boolean toBeSaved = false;
					// A null filename also passes this test, so toBeSaved can be true with no
					// filename; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						//save on expansion completion:
						toBeSaved = aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before this point stops the work before anything is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// build() runs.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);						
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.version = currentPlaylist.version;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.created = currentPlaylist.created;
								// Metadata is copied onto the expander so the built playlist keeps
								// the original description, version, author and creation date;
								// addTracks returns the expander, so build() can be chained.
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								//not expanded
								playlist = null;
							}
						} else {
							//not expanded
							playlist = null;
						}
					} else {
						//not expanded
						playlist = null;
					}
					// Checked after build() because a cancel can arrive from the main thread
					// during expansion.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							//broadcast the expanded playlist:
							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Swapped in before the broadcast so receivers reading
								// getCurrentPlaylist get the expanded copy.
								currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
								sendBroadcast(expandedIntent);			
							} 
							//save the playlist to device/SD card:
							if (toBeSaved) {
								// Chains into the save path, so the status moves on from EXPANDED
								// to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}						
					} else {
						//cancelled expansion has taken place so broadcast as such:
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// There was no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel is already handled in onStartCommand when the intent arrives; the queued
				// copy does nothing here.
				;
			}
		}
	}
	
	
	/**
	 * Runs on the main thread when the intent arrives, so a cancel can flag the loader or expander
	 * while an earlier intent is still working in onHandleIntent; stopSelf then asks the service
	 * to stop, which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent aIntent, int flags, int startId) {
		if (aIntent != null && ACTION_CANCEL.equals(aIntent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(aIntent, flags, startId);
	}
	
	
}
