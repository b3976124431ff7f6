/*
 * Runs a playlist screen: a RecyclerView of tracks with play, pause, previous, next, shuffle and
 * repeat controls, while playback runs in a bound AudioService and download state lives in a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from
 * Audio139286_PlaylistManager, whose broadcasts deliver a loaded or expanded list that is handed
 * to the service and shown. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them. Many controls mirror the service only while
 * isPlayingCurrentPlaylist holds, and shuffle and repeat modes are kept in shared preferences and
 * read back when needed.
 */
package com.garreren.lullaby.baby;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track click and track
 * menu listener for TrackListAdapter, so onClick, onTrackClicked and onCreateTrackMenu all receive
 * events from views wired up in onCreate and refreshPlaylistView.
 */
public class Audio139286 extends AndromoActivity implements
	View.OnClickListener,
    TrackListAdapter.TrackClickListener,
    TrackListAdapter.TrackMenuListener {

	private static boolean autoStart = true;
	/**
	 * One checker is shared by every instance of this screen; isParentReachable passes it this
	 * activity and the string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Both are created in onCreate and assumed non-null afterwards; refreshPlaylistView scrolls
	 * through layoutManager, and savePlaylistPosition reads its first fully visible row.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * While true, the first of onServiceConnected or refreshPlaylistView that finds both a
	 * playlist and a service starts track 0 and clears the flag; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Decides where the playlist comes from: true sends load, expand and save work to the playlist
	 * manager service, false builds the list inline in onCreate. It is kept in the saved instance
	 * state and guards the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStore cacheSession;
	/**
	 * The refresh menu item found in onCreateOptionsMenu, or null when that item was removed or
	 * the menu does not exist yet; the spinner methods do nothing to the menu while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can start
	 * the spinner once the item is found; it is also kept across instance saves.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it from playlistExpandable or
	 * restores it from the saved state.
	 */
	private boolean needRefreshAction;
	
	/**
	 * -1 means not yet read; onCreate fills it from ThemeHelper, and the share actions use it to
	 * get a fallback title when a track gives no text.
	 */
	int themeIndex = -1;
	/**
	 * The list this screen shows. It can be replaced by a loaded or expanded list, or by the
	 * service's own instance when onServiceConnected finds both lists the same.
	 */
	private Playlist playlist;
	
	/**
	 * The view fields below are looked up lazily on first use; onStop and playTrack null some of
	 * them so the next use finds them again.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private int toolbarColor;
	
	/**
	 * Both stay -1 while nothing is pending. They carry the menu type (1 to 3) and the track index
	 * across the permission dialog, the write settings screen and the permission request callback,
	 * and every path clears them when it ends.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * The last text given to setTitleText, stored even when the title view is missing so
	 * onSaveInstanceState can keep it; the receiver compares it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;
	
	/**
	 * Created on first use by showToast and reused, so repeated messages update one Toast.
	 */
	private Toast toast = null;
	/**
	 * Both colors stay at these values until applyThemeColors replaces them from the toolbar theme
	 * or the swatch color.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	// Audio service and related stuff
	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set just before
	 * bindService, so onStop can release a binding whose connection has not arrived yet and
	 * onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Receives the audio service binding started by onStart or playTrack.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance is taken from the binder's reference field; from here on the UI
			// reads position, state and playlist straight from it.
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;
			
			// The seek bar can only be filled now that a service is available.
			updateSeekBar();
			
			// A service that is already paused makes the position text blink as soon as the screen
			// attaches.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			
			// Decides which playlist the service and the screen share. An empty or missing service
			// list takes ours with no auto resume. A list that is sameAs ours is adopted in place
			// of ours and handed to the adapter, so the screen and the service hold one instance
			// and one current index. Any other list in the service is left playing.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null ||
					p.size() == 0) {
					// Use our playlist as an initial one for the service.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.sameAs(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					} // Else different playlist and service already has one.
				}
				// A refresh that was waiting for the service starts track 0 now.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The icons are redrawn from the stored modes, since the service may have changed the
			// colors' meaning for this list.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	
	// Cache service and related stuff
	private AudioCacheService cacheService;
	private boolean cacheBound;
	// Set with the bind request, like bindRequested, so onStop releases a pending bind too.
	private boolean cacheBindRequested;
	/**
	 * Receives the cache service binding started in onStart.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheBound = true;
			// The cache data file name is passed before the refresh task below reads cache
			// entries.
			cacheService.requestFile("Audio139286_cache.dat");
			// Reconciles the cache entries with the playlist and with playback.
			cacheTask = new CacheRefreshTask();
			// The task reaches the playlist and both services through this reference, so it has to
			// be set before execute.
			cacheTask.activity = Audio139286.this;
			cacheTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	
	/**
	 * Builds the share text. For example, title "Lullaby" with album "Nights" gives "Lullaby
	 * (Nights)". A shareable uri is appended after a space. With no title, the uri alone is used.
	 * A null track, or one with neither title nor uri, gives an empty text.
	 */
	private String describeTrack(AudioItem track) {
		String msg = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// With artist "B", no album and year "2", title "A" becomes "A (B, 2)"; a missing
				// artist leaves album and year, and a lone year gives "A (2)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// The link is added after the details whenever the track allows sharing it, for
				// example "A (B) " followed by the uri.
				if (track.isLinkShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.uri;
				}
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					title = track.uri;
				} else {
					title = "";
				}
			}
			msg = title;
		}
		// Only a non-empty text is wrapped in the listening_to string resource; an empty result
		// lets callers put in their own fallback.
		if (msg.length() > 0) {
			msg = getString(R.string.listening_to, msg);
		}
		return msg;
	}
	
	// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
	private void checkPermissionThenSet(int type, int index) {
		// Stored first because the permission answer arrives later in onRequestPermissionsResult
		// or a dialog callback, which read the type and index from these fields.
		pendingType = type;
		pendingTrackIndex = index;
		
		// Writing a track as a system sound needs external storage write access, so that is
		// checked before anything is set.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says an explanation should be shown, the request is made only after
			// the user presses OK in this dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								// Any other button drops the pending request.
								case DialogInterface.BUTTON_POSITIVE:
									// The menu type doubles as the request code, so
									// onRequestPermissionsResult can tell which sound type to set.
									ActivityCompat.requestPermissions(Audio139286.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);
									break;
								default:
									pendingType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, // OnClickListener
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingTrackIndex = -1;
						}
					} // OnCancelListener
				);
			} else {
				// No explanation is needed, so the permission is requested straight away with the
				// type as request code.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		} else {
			// Menu types 1 to 3 map onto the ringtone, notification and alarm types, the only ones
			// getRingtoneTypeName accepts.
			switch (type) {
				case 1:
					setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAs(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request is finished, so nothing stays pending for a later permission or settings
			// result.
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Starts the playlist manager with a LOAD action for this screen's json file; a saved list
	 * older than maxAge milliseconds counts as stale. PlaylistManagerReceiver handles the LOADED
	 * and NOT_LOADED broadcasts, the second of which leads to expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.garreren.lullaby.baby.Audio139286.PlaylistManager.action.LOAD",
				null,
				this,
				Audio139286_PlaylistManager.class);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME", "Audio139286_playlist.json");
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Looks the view up on first use and does nothing when the layout has no such view;
	 * setTotalTimeText below works the same way for the total time.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * The trackInfo fields hold the texts of the track info dialog. They are written by
	 * showTrackInfo, read by updateTrackInfoViews, and carried across recreation through
	 * onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True while the info dialog is open; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Volatile because it may be read from threads other than the main one; it is saved and
	 * restored under the "LastBad7Html" key and compared in isNewStreamUri.
	 */
	volatile String lastBadStreamUri;
	/**
	 * The track whose info is being fetched; non-null means a fetch is in progress, and it is
	 * saved as a Parcelable so a recreated screen can fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info loader, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * The inflated layout of the info dialog, set in onCreateDialog and searched by
	 * updateTrackInfoViews.
	 */
	private View infoView;
	
	/**
	 * The fetch state is cleared at once, and the dialog work is posted to the handler, which was
	 * created with the activity, so the dialogs are changed from the handler's thread whatever
	 * thread called in. With no handler nothing is shown.
	 */
	void showTrackInfo(final AudioItem trackItem, final LoadedTrack loaded) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just hidden, so a later fetch builds it
					// again.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Without stream data only the track title is shown and the stream section
					// text is blanked, which hides that section.
					if (loaded == null ||
						loaded == LoadedTrack.empty()) {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						// A loaded song title goes two line breaks under the track title, for
						// example "Radio", blank line, "Tune".
						if (loaded.getSongTitle().length() > 0) {
							trackInfoTitle = trackItem.title + newLine + newLine + loaded.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						String status;
						// A non-zero status counts as online; the listener counts and bitrate are
						// put one per line under it.
						if (loaded.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = status + newLine +
								getString(R.string.metadata_current_listeners,
										loaded.currentListeners,
										loaded.listenerSlots) + newLine +
								getString(R.string.metadata_peak_listeners, loaded.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, loaded.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, loaded.bitrate);
					}
					// Artist, album and year are blanked here, which hides those sections in
					// updateTrackInfoViews, and the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					// A new dialog opens at the top, not at a scroll position saved for an earlier
					// track.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStreamUri(trackItem.uri);
				}
			});
		}
	}
	
	/**
	 * True only when url is non-null and differs from lastBadStreamUri, which is kept across
	 * instance saves.
	 */
	private boolean isNewStreamUri(String url) {
		boolean result = false;
		if (url != null) {
			if (!url.equals(lastBadStreamUri)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the service gives for that uri; an unbound cache service gives false.
	 */
	private boolean isCachedFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}
	
	// Hands the freshly loaded playlist to the service, keeping the
	// current track when the service is already playing the same list.
	private void syncServicePlaylist(Playlist newList) {
		// Without a service or a new list nothing happens; a service with no list of its own just
		// receives the new one.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service list matches the screen's old list, the index step is skipped.
				// Otherwise a service playing a list that is not sameAs the new one is left
				// untouched by returning.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.sameAs(newList)) {
						return;
					}
					// The service's index is trusted only when the item there is the service's
					// current item; otherwise the current item is searched in the new list, first
					// by item and then by uri. For example, a current item found at 4 in the new
					// list makes 4 the new current index.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's own current
					// index.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state before replacing the service
				// list, and playback restarts from position 0 when a track is next started.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Runs one background pass over the playlist that brings cache entries in line with the disk
	 * and with playback, and returns a Boolean telling whether any entry changed. It is started
	 * when the cache service connects and cancelled in onStop; onPostExecute redraws the list only
	 * after a change.
	 */
	final class CacheRefreshTask extends AsyncTask {

		Audio139286 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null &&
					activity.cacheService != null) {
				// Storage and wifi state are read once per pass, not per track.
				boolean storageAvailable = NetworkUtil.isStorageAvailable();
				boolean onWifi = NetworkUtil.isOnWifi();
				if (activity.audioService != null) {
					// For a list the service is not playing, the empty item makes no track count
					// as current, so every playing or streaming status in it is stopped below.
					boolean isCurrentPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
					AudioItem current;
					if (isCurrentPlaylist) {
						current = activity.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					int c = activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled, keeping the changes already
					// made.
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.sameAs(current);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem ci = activity.cacheService.getCacheItem(uri);
								// Downloaded items are marked not downloaded unless usable and still on disk
								if (ci.downloaded && !(storageAvailable && activity.isCachedFilePresent(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.Status s = ci.status;
								// Queued entries start downloading only on wifi, and only for
								// cacheable tracks that are not live streams.
								if (onWifi &&
										s == CacheItem.Status.QUEUED) {
									if (track.isCacheable() && !track.trackType.isLiveStream()) {
										activity.cacheService.startDownload(track.uri, false, false);
									}
								} else if ((s == CacheItem.Status.PLAYING ||
											s == CacheItem.Status.STREAMING) &&
										(!isCurrentPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: streaming, playing
							// or paused; a stopped service leaves the entry as it is.
							if (isCurrentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded flag is checked against the
					// disk.
					int c = activity.playlist.size();
					changed = false;
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.hasItem(uri)
									&& activity.cacheService.getCacheItem(uri).downloaded
									&& !(storageAvailable && activity.isCachedFilePresent(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}
	
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or one that changed nothing leaves the list as it is.
			if (!isCancelled() &&
					changed &&
					activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Mirrors the audio service's broadcasts on the controls, but only while the service plays
	 * this screen's list; broadcasts about any other list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.garreren.lullaby.baby.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.garreren.lullaby.baby.extra.STATE");
					intent.getIntExtra("com.garreren.lullaby.baby.extra.PLAYER_TYPE", 0);
					// The state extra has to be the name of a PlayerState; Enum.valueOf throws for
					// any other text and for null.
					switch (AudioService.PlayerState.valueOf(stateString)) {
						// Preparing shows the now playing text and the pause button, stops the
						// blink and resets the position to 0:00.
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
						// The seek bar may have been nulled in onStop, so it is looked up again
						// before the reset.
						case Stopped:
							if (progressBar == null) {
								progressBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked only when it does not already show no_track.
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						default:
							break;
					}
					// Rows are redrawn after every state change so each row can show its track's
					// playback state.
					RecyclerView.Adapter adapter = playlistView.getAdapter(); 
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garreren.lullaby.baby.broadcast.POSITION_CHANGED".equals(action)) {
					// Update seekbar position
					if (progressBar != null) {
						// A missing position counts as 0.
						int position = intent.getIntExtra("com.garreren.lullaby.baby.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.garreren.lullaby.baby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.garreren.lullaby.baby.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows the no_track string instead.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						if (audioService != null &&
								audioService.getState() == AudioService.PlayerState.Stopped) {
							// But only if we've not already cleared the text.
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
					setTitleText(title);
				} else if (!"com.garreren.lullaby.baby.broadcast.TRACK_CHANGED".equals(action)
						&& "com.garreren.lullaby.baby.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.garreren.lullaby.baby.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTitleText(msg);
					}
				}
			} // Else nothing to do - service is playing something else 
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		} 
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.garreren.lullaby.baby.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.garreren.lullaby.baby.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results for this screen and replaces the playlist field with
	 * the manager's current list, handing it to the audio service and the list view.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: true when the service has no
				// list or one sameAs the old list, meaning the service may be switched to the new
				// list.
				boolean sameList = audioService != null && (audioService.getPlaylist() == null ||
								  audioService.getPlaylist().sameAs(playlist));
				// The stored modes are read first so the loaded list keeps the user's shuffle and
				// repeat choices instead of its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the list through its static current playlist, not through the
				// broadcast.
				Playlist loaded = Audio139286_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the view is refreshed, so refreshPlaylistView
					// sees the service's list when it decides whether to auto-play.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back to the json file.
					savePlaylist();
					if (sameList) {
						// Switch the service to our new playlist
						// without interrupting whatever it's playing.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// A paused service playing this list makes the position text blink.
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED without the save, since expandPlaylist already
				// asked the manager to save after expanding; the spinner stops even when no list
				// came back.
				boolean sameList = audioService != null && (audioService.getPlaylist() == null ||
								  audioService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio139286_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (sameList) {
						// Switch the service to our new playlist
						// without interrupting whatever it's playing.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra has to be a PlaylistStatus name; only an expanding error stops
				// the spinner, other errors change nothing.
				String statusString = intent.getStringExtra("com.garreren.lullaby.baby.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus validStatus = PlaylistStatus.valueOf(statusString);
					switch (validStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Only the three RingtoneManager types have a name; any other value throws
	 * IllegalArgumentException, so callers pass just those three.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * A color of -1 means the active color is derived from the toolbar theme's foreground, and
	 * without such a theme it keeps its earlier value. The inactive color equals the active one
	 * unless the theme yields a separate one, and the buttons, times and title are then tinted
	 * with them.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// Derive the icon color from the toolbar theme.
			int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeResId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
		}
		
		// Main play and pause buttons
		ImageView iconPlay = (ImageView) findViewById(R.id.play);
		if (iconPlay != null) {
			iconPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView iconPause = (ImageView) findViewById(R.id.pause);
		if (iconPause != null) {
			iconPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackText = (TextView) findViewById(R.id.track_title);
		if (trackText != null) {
			trackText.setTextColor(activeColor);
		}
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView iconPrev = (ImageView) findViewById(R.id.prev);
		if (iconPrev != null) {
			iconPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView iconNext = (ImageView) findViewById(R.id.next);
		if (iconNext != null) {
			iconNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat switches start out in the inactive color.
		ImageView iconShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconShuffle != null) {
			iconShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView iconRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconRepeat != null) {
			iconRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}
	
	/**
	 * A background of -1 leaves the controls' background alone; the text color goes to
	 * applyThemeColors, where -1 again means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}
	
	/**
	 * True when the phone type is anything but PHONE_TYPE_NONE, and also when no TelephonyManager
	 * is available; it hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Null or empty messages are ignored; otherwise the one reused Toast gets the new text and is
	 * shown.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other mode
	 * reset the shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (mode) {
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * The screen's list is reshuffled and redrawn for SHUFFLE. The service list is reshuffled only
	 * when the screen has no list or the two orders differ, so a list already in the screen's
	 * order is not shuffled a second time. The mode is stored under PLAYLIST_MODE, and commit
	 * writes it synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = playlist == null || !serviceList.hasSameOrder(playlist);
				if (needsShuffle) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffle);
		SharedPreferences prefs = getSharedPreferences("com.garreren.lullaby.baby.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * OFF and unknown modes use the plain repeat drawable with the inactive tint; ONE_TRACK
	 * switches to the repeat-one drawable, and ONE_TRACK and ALL_TRACKS end with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * The mode goes to the service, the screen's list, the icon and the REPEAT_MODE preference, in
	 * that order; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefPl = getSharedPreferences("com.garreren.lullaby.baby.AudioActivity", MODE_PRIVATE);
		if (prefPl != null) {
			SharedPreferences.Editor plEditor = prefPl.edit();
			if (plEditor != null) {
				plEditor.putString("REPEAT_MODE", mode.name());
				plEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // 50 is the request code of the write settings screen
	    if (requestCode == 50) {
	        // Returning from the settings screen with write access retries the request from the
	        // start, which then checks the storage permission; without write access the request is
	        // dropped.
	        if (canWriteSettings()) {
	            if (pendingType != -1 && pendingTrackIndex != -1) {
	            	checkPermissionThenSet(pendingType, pendingTrackIndex);
	            }
	        } else {
	            pendingType = -1;
	            pendingTrackIndex = -1;
	        }
	    }
	    // The base class sees every result, including this request code.
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The checks run in this order: storage mounted, a playlist, a valid index, a non-live track,
	 * and telephony for a ringtone. Each failure shows a long toast, for example an alarm on a
	 * live stream names the alarm sound in the message. Only when all pass is SetRingtoneService
	 * started with the item, the playlist folder and the type.
	 */
	private void setTrackAs(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (!item.trackType.isLiveStream()) {
						if (!hasTelephony() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garreren.lullaby.baby.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garreren.lullaby.baby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.garreren.lullaby.baby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Before Android 6.0 (API 23) there is no per-app write settings permission, so it counts as
	 * granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        canWrite = Settings.System.canWrite(this);
	    }
	    return canWrite; 
	}
	
	/**
	 * Stores the pending request and, on OK, opens the system write settings screen for this
	 * package with request code 50, whose result onActivityResult handles; the negative button and
	 * cancelling drop the request.
	 */
	private void showWriteSettingsDialog(int type, int index) {
		pendingType = type;
		pendingTrackIndex = index;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
					        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					        intent.setData(Uri.parse("package:com.garreren.lullaby.baby"));
					        startActivityForResult(intent, 50);
							break;
						default:
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, // OnClickListener
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			} // OnCancelListener
		);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu types 1 to 3; case 3 sets an alarm sound.
        // The pending fields are cleared afterwards whatever the outcome.
        switch (requestCode) {
            case 1: {
                // Only one permission is requested, so the first result decides.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
            }
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }
	
	/**
	 * The text is stored before the view is looked up, so it survives in statusText even when the
	 * layout has no title view.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}
	
	/**
	 * Looks the seek bar up again each time, because onStop nulls it. The bar is enabled only
	 * while the service plays this list; its maximum is the track duration and its progress the
	 * service position, with -1 shown as 0:00.
	 */
	private void updateSeekBar() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null &&
					isPlayingCurrentPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					progressBar.setMax(duration);
					// The title is set from the service only when titleView is null, which is
					// after onStop or playTrack cleared it.
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// While playing, progressUpdater is scheduled a second later and keeps
					// rescheduling itself.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}
				// Dragging the bar seeks the service only while it plays this list, but the time
				// text follows the thumb whenever a service exists.
				progressBar.setOnSeekBarChangeListener( 
					new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
						    	if (isPlayingCurrentPlaylist()) {
						    		audioService.seekTo(progress);
						    	}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
			}
			
		}
	}
	
	/**
	 * True when a service exists and its list is sameAs the screen's list, which may be a
	 * different instance.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.sameAs(audioService.getPlaylist()));
	}
	
	/**
	 * The pause button shows only while the service is playing and plays this list; in every other
	 * case the play button shows instead.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isCurrent = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The index is set on the screen's list first. Only when the adapter has an item there and a
	 * service exists is the list handed to the service and a play intent sent with the index, for
	 * example TRACK_INDEX 3 for the fourth row. An unbound service is bound now; a bound one
	 * refreshes the seek bar at once.
	 */
	private void playTrack(int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		RecyclerView.Adapter adapter = playlistView.getAdapter(); 
		AudioItem item;
		if (adapter != null) {
			item = ((TrackListAdapter) adapter).getItem(trackNumber);
			if (item != null && audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent service = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				service.putExtra("com.garreren.lullaby.baby.extra.TRACK_INDEX", trackNumber);
				startService(service);
				// Nulled so the next updateSeekBar also refreshes the title from the service.
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	/**
	 * The list is published through the manager's static current playlist before the SAVE intent
	 * for the json file is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.garreren.lullaby.baby.Audio139286.PlaylistManager.action.SAVE",
			null,
			this,
			Audio139286_PlaylistManager.class);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME", "Audio139286_playlist.json");
		Audio139286_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio139286_activity_title);
	}

	/**
	 * With the three set flags false, onCreateTrackMenu adds no ringtone, notification or alarm
	 * entries and their handlers return at once; canShare adds the share entry, and
	 * showShareAction keeps the share item in the options menu.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	
	@Override
	public final void onTrackClicked(int trackNumber) {
		// Negative positions are ignored.
		if (trackNumber >= 0) {
			playTrack(trackNumber);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int adapterPosition) {
		// Only a valid position gets entries, and each entry's item id is the track position so
		// onContextItemSelected can find the track again. Track info needs a non-null item, and
		// the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			AudioItem item = playlist.getItem(adapterPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone) {
				if (hasTelephony()) {
					menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (canSetNotification) {
				menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Play hands the screen's list to the service and starts the current track. Previous and next
	 * go to the service while it plays this list; otherwise they only move the screen's current
	 * index and redraw the rows. The shuffle button toggles, and the repeat button cycles OFF to
	 * ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent service = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					int trackNumber = 0;
					// Without a playlist, track 0 is requested.
					if (playlist != null) {
						trackNumber = playlist.getCurrentIndex();
					}
					service.putExtra("com.garreren.lullaby.baby.extra.TRACK_INDEX", trackNumber);
					service.putExtra("com.garreren.lullaby.baby.extra.PLAYER_TYPE", 0);
					startService(service);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(service);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(service);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode current = getShuffleMode();
				if (current == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode current = getRepeatMode();
				switch (current) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * The first call creates the adapter; later calls give the existing one the new list. The view
	 * then scrolls to the saved listIndex, 0 by default.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			RecyclerView.Adapter adapterCheck = playlistView.getAdapter();
			if (adapterCheck == null) {
				// First time here
				adapterCheck = new TrackListAdapter(this, 
						this,
						this, 
						playlist,
						R.layout.audio_list_row_audio139286);
				playlistView.setAdapter(adapterCheck);
			} else {
				TrackListAdapter adapter = (TrackListAdapter) adapterCheck;
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// A pending refresh auto-plays track 0 when the service is stopped, or paused on
			// another list; in either case the flag is cleared.
			if (refreshPending && playlist != null &&
					audioService != null) {
				boolean sameList = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && (!sameList))) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * cancelling the dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Called from onPause and before a refresh; it stores the first fully visible row, the player
	 * state name and the current track in this activity's preferences.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				// Show from top in the case that no item is fully
				// displayed.
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The item id is the track position set in onCreateTrackMenu and the group id picks the
	 * action; an id of -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int menuItemIndex = item.getItemId();
		boolean handleMenu = (menuItemIndex != -1);
		if (handleMenu) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 6: // Track info
					if (playlist != null) {
						AudioItem pia = playlist.getItem(menuItemIndex);
						if (pia != null) {
							pia.trackType.isLiveStream();
							// The item is stored first, because showing dialog 3 runs
							// onPrepareDialog, which starts the loader for pendingTrackItem.
							pendingTrackItem = pia;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 4: // Share
					if (canShare) {
						Intent sendIntent = null;
						String msg = "";
						if (playlist != null) {
							AudioItem pia = playlist.getItem(menuItemIndex);
							if (pia != null) {
								msg = describeTrack(pia);
								if (msg.length() == 0) {
									// A track that gives no share text falls back to the theme
									// title.
									msg = getString(R.string.listening_to, ThemeHelper.getTitle(this, themeIndex));
								}
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 1: // Ringtone
					// Disabled actions still report the item as handled.
					if (!canSetRingtone) {
						return true;
					}
					// Write settings access is sought first and the storage permission afterwards,
					// both for the same type and position.
					if (!canWriteSettings()) {
						showWriteSettingsDialog(1, menuItemIndex);
					} else {
						checkPermissionThenSet(1, menuItemIndex);
					}
					break;
				case 2: // Notification sound
					if (!canSetNotification) {
						return true;
					}
					if (!canWriteSettings()) {
						showWriteSettingsDialog(2, menuItemIndex);
					} else {
						checkPermissionThenSet(2, menuItemIndex);
					}
					break;
				case 3: // Alarm sound
					if (!canSetAlarm) {
						return true;
					}
					if (!canWriteSettings()) {
						showWriteSettingsDialog(3, menuItemIndex);
					} else {
						checkPermissionThenSet(3, menuItemIndex);
					}
					break;
				// Cacheable, non-live tracks only. A bound cache service starts the download
				// directly; otherwise a DOWNLOAD intent with AUTOPLAY true is sent to it.
				case 11: // Download and play
					if (playlist != null) {
						AudioItem pia = playlist.getItem(menuItemIndex);
						if (pia != null &&
								pia.isCacheable() &&
								!pia.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(pia.uri, false, true);
							} else {
								Intent cache = new Intent("com.garreren.lullaby.baby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cache.putExtra("com.garreren.lullaby.baby.extra.FROM_URI", pia.uri);
								cache.putExtra("com.garreren.lullaby.baby.extra.AUTOPLAY", true);
								startService(cache);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Same as above without autoplay: AUTOPLAY false, or the last startDownload flag
				// false.
				case 12: // Download only
					if (playlist != null) {
						AudioItem pia = playlist.getItem(menuItemIndex);
						if (pia != null &&
								pia.isCacheable()) {
							if (!pia.trackType.isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(pia.uri, false, false);
								} else {
									Intent cache = new Intent("com.garreren.lullaby.baby.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cache.putExtra("com.garreren.lullaby.baby.extra.FROM_URI", pia.uri);
									cache.putExtra("com.garreren.lullaby.baby.extra.AUTOPLAY", false);
	          						startService(cache);
								}
							}
						}
					}
					break;
				case 13: // Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem pia = playlist.getItem(menuItemIndex);
						if (pia != null) {
							cacheService.cancelDownload(pia.uri);
						}
					}
					break;
				case 14: // Play now
					playTrack(menuItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15: // Play now
					playTrack(menuItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only on the current track of the list the service is playing.
				case 16: // Pause
					if (audioService != null &&
						playlist != null &&
						isPlayingCurrentPlaylist() &&
						playlist.isCurrentIndex(menuItemIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(service);
					}
					break;
				case 17: // Stop
					if (audioService != null &&
						playlist != null &&
						isPlayingCurrentPlaylist() &&
						playlist.isCurrentIndex(menuItemIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(service);
					}
					break;
				// The current track of the playing list seeks to 0 and its cached progress is
				// reset; any other track only has its cached progress reset, which needs a bound
				// cache service. Rows are redrawn if either reset happened.
				case 18: // Rewind to start
					if (audioService != null &&
						playlist != null) {
						boolean positionReset = (isPlayingCurrentPlaylist() &&
										playlist.isCurrentIndex(menuItemIndex));
						if (positionReset) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								String uri = playlist.getUri(menuItemIndex);
								cacheService.setProgress(uri, 0); 
							}
						} else if (cacheService != null) {
							String uri = playlist.getUri(menuItemIndex);
							cacheService.setProgress(uri, 0); 
							positionReset = true;
						}
						if (positionReset) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// A bound cache service deletes the item directly; otherwise a DELETE intent for
				// the uri is sent.
				case 19: // Delete download
					if (playlist != null) {
						AudioItem pia = playlist.getItem(menuItemIndex);
						if (pia != null) {
							if (cacheService != null) {
								cacheService.deleteItem(pia.uri);
							} else {
								Intent cache = new Intent("com.garreren.lullaby.baby.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cache.putExtra("com.garreren.lullaby.baby.extra.FROM_URI", pia.uri);
								startService(cache);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Dialog 2 shows the gathered track info and dialog 3 is the progress dialog shown while it is
	 * fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * The info view is kept in infoView so updateTrackInfoViews can fill it; OK and cancel clear
	 * showingTrackInfo. Cancelling the progress dialog with a task running cancels it, clears the
	 * fetch state and removes the dialog so the next fetch creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				infoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(infoView)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int whichButton) {
							showingTrackInfo = false;
						}
				    })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				ret = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				ret = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				ret = super.onCreateDialog(id);
				break;
		}
		return ret;
	}
	
	/**
	 * Runs each time a managed dialog is shown, so each showing of dialog 3 starts a fresh fetch
	 * for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			updateTrackInfoViews();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			if (pendingTrackItem != null) {
				final AudioItem pi = pendingTrackItem;
				// A live stream is queried only when isNewStreamUri allows it. Otherwise the info
				// dialog opens straight away with no stream data.
				if (pi.trackType.isLiveStream()) {
					if (isNewStreamUri(pi.uri)) {
						pendingTrackItem = pi;
						TrackLoadListener listener = new TrackLoadListener(this, pi);
						TrackLoader loader = new TrackLoader(listener);
						infoTask = loader;
						loader.execute(pi.uri);
					} else {
						showTrackInfo(pi, LoadedTrack.empty());
					}
				} else {
					pendingTrackItem = pi;
					TrackInfoCallback callback = new TrackInfoCallback(this, pi);
					// Asset tracks are opened from the app's assets, prefixed with the playlist
					// folder when it is set: folder "f" and uri "a.mp3" give "f/a.mp3".
					if (pi.isAsset()) {
						AssetInfoTask aTask = new AssetInfoTask(callback);
						infoTask = aTask;
						try {
							String audioFile = pi.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								audioFile = folder + "/" + audioFile;
							}
							AssetFileDescriptor afd = getAssets().openFd(audioFile);
							aTask.execute(new AssetFileDescriptor[]{ afd });
						} catch (IOException e) {
							// A missing asset clears the fetch state and posts a TrackInfoApplier
							// for the item instead of running the task.
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackInfoApplier(this, pi));
							}
						}
					} else {
						// Tracks that are neither live streams nor assets are read by
						// RemoteInfoTask from their uri.
						RemoteInfoTask rTask = new RemoteInfoTask(callback);
						infoTask = rTask;
						rTask.execute(pi.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new TrackInfoErrorHandler(this));
			}
		}
	}
	
	/**
	 * Clears infoTask and pendingTrackItem, as the top of showTrackInfo does.
	 */
	void resetTrackInfoState() {
		infoTask = null;
		pendingTrackItem = null;
	}
	
	/**
	 * Puts the trackInfo* fields into the open track info dialog's views (dialog 2), when it is
	 * showing.
	 */
	void updateTrackInfoViews() {
			if (showingTrackInfo &&
				infoView != null) {
				TextView infoTitleText = (TextView) infoView.findViewById(R.id.title_text);
				if (infoTitleText != null) {
					// A missing or empty title shows the track_has_no_title text.
					if (trackInfoTitle == null ||
							trackInfoTitle.length() <= 0) {
						infoTitleText.setText(getString(R.string.track_has_no_title));
					} else {
						infoTitleText.setText(trackInfoTitle);
					}
				}
            	// Each section's heading, divider and text are hidden together when its field is
            	// empty and shown together otherwise; the album, year, stream and description
            	// sections below follow the same pattern.
            	View heading = infoView.findViewById(R.id.artist_heading);
            	View line = infoView.findViewById(R.id.artist_line);
                TextView infoArtistText = (TextView) infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null ||
                		trackInfoArtist.length() <= 0) {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (infoArtistText != null) {
                		infoArtistText.setVisibility(View.GONE);
                	}
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (infoArtistText != null) {
                		infoArtistText.setText(trackInfoArtist);
                		infoArtistText.setVisibility(View.VISIBLE);
                	}
                }
            	heading = infoView.findViewById(R.id.album_heading);
            	line = infoView.findViewById(R.id.album_line);
                TextView infoAlbumText = (TextView) infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null ||
                		trackInfoAlbum.length() <= 0) {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (infoAlbumText != null) {
                		infoAlbumText.setVisibility(View.GONE);
                	}
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (infoAlbumText != null) {
                		infoAlbumText.setText(trackInfoAlbum);
                		infoAlbumText.setVisibility(View.VISIBLE);
                	}
                }
            	heading = infoView.findViewById(R.id.year_heading);
            	line = infoView.findViewById(R.id.year_line);
                TextView infoYearText = (TextView) infoView.findViewById(R.id.year_text);
                if (trackInfoYear == null ||
                		trackInfoYear.length() <= 0) {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (infoYearText != null) {
                		infoYearText.setVisibility(View.GONE);
                	}
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (infoYearText != null) {
                		infoYearText.setText(trackInfoYear);
                		infoYearText.setVisibility(View.VISIBLE);
                	}
                }
            	heading = infoView.findViewById(R.id.shoutcast_heading);
            	line = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null ||
                		trackInfoShoutcast.length() <= 0) {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (shoutcastText != null) {
                		shoutcastText.setVisibility(View.GONE);
                	}
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (shoutcastText != null) {
                		shoutcastText.setText(trackInfoShoutcast);
                		shoutcastText.setVisibility(View.VISIBLE);
                	}
                }
            	heading = infoView.findViewById(R.id.description_heading);
            	line = infoView.findViewById(R.id.description_line);
                TextView infoDescriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null ||
                		trackInfoDescription.length() <= 0) {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (infoDescriptionText != null) {
                		infoDescriptionText.setVisibility(View.GONE);
                	}
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                	if (infoDescriptionText != null) {
                		infoDescriptionText.setText(trackInfoDescription);
                		infoDescriptionText.setVisibility(View.VISIBLE);
                		// The scroll position is restored in a posted runnable, after layout, and
                		// only when a description is shown.
                		final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                		if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
                		}
                	}
                }
			}
	}
	
	/**
	 * The controls stub is inflated before any control is looked up, since the buttons live in it;
	 * the list view is then set up, saved state read, and the playlist either built or requested.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio139286_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id of its own root view instead of taking a
			// new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		if (themeIndex == -1) {
			themeIndex = ThemeHelper.getIndex(this);
		}

		boolean gettingTrackInfo;
		// Restores the track info texts and flags saved by onSaveInstanceState; a pending item or
		// an open info dialog counts as getting track info.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		
		refreshPending = false;
		// When the manager is neither loading nor expanding, an expandable list is loaded from the
		// file, and a fixed one is built from the resource arrays and shown at once.
		if (!Audio139286_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio139286_track_types, R.array.Audio139286_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to a day old is reused, unless track
				// info is being shown or fetched.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo ||
						gettingTrackInfo) {
					maxAge = 0L;
				}
				loadPlaylistFile(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio139286/playlist_600886_617121_139286";
				Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio139286_track_files, R.array.Audio139286_track_titles, R.array.Audio139286_track_descriptions, R.array.Audio139286_track_types); 
				builder.kind = Playlist.Kind.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, a fresh start works the flags out again, a restored
			// screen keeps its saved ones, and an expansion in progress shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio139286_track_types, R.array.Audio139286_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio139286_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ad);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes the icon colors come from the toolbar theme until onToolbarSwatchReady supplies
		// a color.
		applyThemeColors(-1);
	}
	
	private int lastRotation = -1;
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private boolean retainingInstance;
	
	/**
	 * Set here and cleared in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The keys match those read in onCreate. The pending item is saved only when a fetch is
	 * running, and the info scroll position only while the dialog and its view exist.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
			infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio service once per start, with bindRequested preventing a second bind, and
	 * binds the cache service when it is not bound yet. It registers the three receivers, each
	 * guarded by its null field, and fills the seek bar. After onStop has cleared the flags and
	 * fields, the next onStart does all of this again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.garreren.lullaby.baby.audio.action.START",
				null,
				this,
				AudioService.class);
			serviceIntent.putExtra("com.garreren.lullaby.baby.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.garreren.lullaby.baby.AudioCache.action.START",
				null,
				this,
				AudioCacheService.class);
			cacheBindRequested = true;
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.garreren.lullaby.baby.broadcast.STATE_CHANGED");
	        filter.addAction("com.garreren.lullaby.baby.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.garreren.lullaby.baby.broadcast.POSITION_CHANGED");
	        filter.addAction("com.garreren.lullaby.baby.broadcast.TRACK_CHANGED");
	        filter.addAction("com.garreren.lullaby.baby.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	            registerReceiver(audioReceiver, filter);
	        }
		}
		if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.garreren.lullaby.baby.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.garreren.lullaby.baby.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	            registerReceiver(ringtoneReceiver, filter);
	        }
		}
		if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	            registerReceiver(playlistReceiver, filter);
	        }
		}
		updateSeekBar();
	}
	
	@Override 
	protected void onPause() {
		// The list's scroll row and player state are saved whenever the screen leaves the
		// foreground.
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}
	
	/**
	 * An expandable list is saved unless the manager is already saving or expanding. The cache
	 * task is cancelled before the cache service is unbound. The receivers are unregistered and
	 * their fields nulled so onStart registers fresh ones, and the cached views are nulled so they
	 * are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio139286_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// A bind still pending, or one whose service disconnected, is released too.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		titleView = null;
		progressBar = null;
		
		stopRefreshAnimation();
		// onServiceConnected starts it again on the next start while paused.
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
	}
	
	/**
	 * Share is always placed on the action bar while showShareAction holds. The refresh item is
	 * kept only when needRefreshAction holds, and a spinner requested earlier starts now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu); 
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Before the menu exists the request is only recorded, and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_spinner);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears any recorded request, so a later menu creation does not start the spinner.
	 */
	void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		} 
		startProgressWhenReady = false;
	}
	
	/**
	 * Publishes a list built from the asset path and the stored modes as the manager's current
	 * list, then asks the manager to EXPAND it from the four resource arrays and save it to the
	 * json file afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.garreren.lullaby.baby.Audio139286.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio139286_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio139286/playlist_600886_617121_139286";
		expander.kind = Playlist.Kind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio139286_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio139286_track_files);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio139286_track_titles);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio139286_track_descriptions);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio139286_track_types);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME", "Audio139286_playlist.json");
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	private CacheRefreshTask cacheTask;
	
	/**
	 * The stored name wins, with OFF as the default; the playlist, the service and OFF are
	 * consulted only when the preferences object is null, and an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefPl = getSharedPreferences("com.garreren.lullaby.baby.AudioActivity", MODE_PRIVATE);
		if (prefPl != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefPl.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefPl = getSharedPreferences("com.garreren.lullaby.baby.AudioActivity", MODE_PRIVATE);
		if (prefPl != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefPl.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Shuffle choices set the mode and still report unhandled, so the base class also sees them;
	 * repeat choices count as handled only when a playlist exists. Unhandled items go to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.goto_current_track:
				// This entry only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// With a prepared service the text is the now playing text plus a shareable uri, for
			// example listening_to of "Song" then a space and the link; otherwise the current
			// playlist track is described. An empty result falls back to the theme title.
			case R.id.share:
				String msg = "";
				if (audioService != null &&
						audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							msg = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null &&
						track.isLinkShareable()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += track.uri;
					}
				} else {
					if (playlist != null &&
							playlist.getCurrentIndex() != -1) {
						AudioItem track = playlist.getCurrentItem();
						msg = describeTrack(track);
					}
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, ThemeHelper.getTitle(this, themeIndex));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes; unknown repeat
	 * modes reach the default label and check OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;
		MenuItem subMenuItem;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable lists are refreshed on restart: an EXPANDED status expands again, and a
	 * SAVED one reloads the file if it is under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio139286_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	/**
	 * A running info fetch is cancelled and the service reference dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
	
	/**
	 * Updates the bar and time text from the service and reposts itself a second later while
	 * playing; a position of -1 shows 0:00, and a missing service or bar ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						progressBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	// Toggled by the blinker to show and hide the position text.
	private boolean blinkOn = false;
	
	/**
	 * Created with the activity, so its posts run on the main thread.
	 */
	private final Handler handler = new Handler();
	
	// Makes the current position text blink while playback is paused.
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the text's visibility, and runs before the view is found do nothing.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
}
