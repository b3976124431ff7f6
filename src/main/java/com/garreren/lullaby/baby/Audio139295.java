/*
 * Shows a fixed set of audio tracks as a list with player controls, and drives playback through a
 * separately running audio service that it binds to and sends intents to. The playlist is either
 * built at once from resource arrays or requested from a playlist-manager service, which loads,
 * expands and saves a JSON file and replies by broadcast. The shared fields playlist and
 * audioService tie the paths together: clicks send intents to the service, and service broadcasts
 * update the seek bar, title and buttons. A background task reconciles cache entries with files on
 * disk. Shuffle and repeat modes persist in shared preferences, and setting a ringtone first
 * passes a write-settings check and then a storage-permission check.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
 * Listens for clicks on the player buttons, and for row clicks and row context menus raised by
 * TrackListAdapter.
 */
public class Audio139295 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	/**
	 * Sent as the PLAYER_TYPE extra when binding in onStart and when the play button sends its
	 * intent.
	 */
	private final static int AUDIO_PLAYER = 0;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * ringtone flow.
	 */
	private final static int SET_RINGTONE_REQUEST = 50;
	/**
	 * Each ACTION_ value serves as the context-menu group id, the runtime-permission request code
	 * and the pendingPermissionRequest value, so it must stay distinct from the other group ids
	 * (4, 6 and 11 to 19) handled in onContextItemSelected.
	 */
	private final static int ACTION_SET_RINGTONE_IN_STORAGE = 1;
	private final static int ACTION_SET_NOTIFICATION_SOUND_IN_STORAGE = 2;
	private final static int ACTION_SET_ALARM_SOUND_IN_STORAGE = 3;
	/**
	 * Compile-time aliases of the RingtoneManager types, so getTypeName can use them as switch
	 * case labels.
	 */
	private final static int RINGTONE = RingtoneManager.TYPE_RINGTONE;
	private final static int NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private final static int ALARM = RingtoneManager.TYPE_ALARM;
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeHelper, and the share actions use it
	 * to get a fallback title.
	 */
	int themeId = -1;
	private AudioService audioService;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Both colors keep this starting value until applyThemeColors replaces them from the toolbar
	 * theme or swatch.
	 */
	private int accentColor = 0xdfffffff, inactiveColor = 0xdfffffff,
			swatchColor;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Mirrors the text last put in the title view, so it can be saved in instance state and
	 * compared against the no_track placeholder.
	 */
	private String statusText;
	/**
	 * A single Toast is reused, so a new message replaces the one on screen rather than queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop; serviceBinding is
	 * set when a bind is requested, so onStart and playTrackAt do not bind a second time while a
	 * connection is still pending.
	 */
	private boolean serviceBound = false, serviceBinding = false,
			ringtoneAllowed = false, notificationAllowed = false,
			alarmAllowed = false, shareAllowed = true, shareVisible = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SeekBar seekBar;
	/**
	 * Flipped on every blinker tick; it starts false, so the first tick hides the time label.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; background metadata
	 * callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * When true, the next service connection or list refresh starts track 0 and then clears the
	 * flag.
	 */
	private boolean pendingRefresh;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service instance through its reference field; audioService
			// must be set before bindSeekBar, which checks isPlayingPlaylist.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			bindSeekBar();
			// When playback is paused the blinker is started, so the time label flashes until
			// playback goes on.
			if (audioService.getState() == AudioService.PlayerState.Paused && blinker != null) {
				blinker.start();
			}
			// Reconciles the two playlists: a service with no or empty list is handed this list
			// with playback at position 0 and no auto-resume; a service already playing the same
			// tracks has its instance adopted, so activity, adapter and service share one object
			// with its current index and state. Any other list is left playing in the service.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.sameAs(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Redraws both indicators from the persisted modes now that the service can act as a
			// fallback source.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	// Set with the bind request, like serviceBinding, so onStop releases a pending bind too.
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Asks the cache service to read its data file, then starts a CacheSyncTask that reads
			// this activity's fields directly to reconcile cache entries.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheBound = true;
			audioCacheService.requestFile("Audio139295_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio139295.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Only the bound flag and the pending loader are reset; audioCacheService keeps its
			// last value.
			pendingCacheLoader = null;
		}
	};
	/**
	 * Refreshes the seek bar and time label, then posts itself again after 1000 ms only while the
	 * service is playing, so updates stop by themselves on pause or stop until bindSeekBar starts
	 * them again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none; the label shows 0:00 and the
				// progress bar clamps the value to its minimum.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Each time the blinker runs this, the current-time label alternates between visible and
	 * invisible.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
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
	/**
	 * Content view of the track-info dialog (id 2); the trackInfo* fields below hold its text so
	 * it can be rebuilt after recreation from instance state.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata fetch behind the progress dialog (id 3); it is cancelled when that
	 * dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * The item whose info is being fetched; saved as a Parcelable so onPrepareDialog can start the
	 * fetch again after recreation.
	 */
	AudioItem pendingInfoItem;
	/**
	 * A stream URL for which metadata is not requested; isNewStreamUri compares against it. Being
	 * volatile, a write from any thread is seen by later reads.
	 */
	volatile String lastBadStreamUri;
	boolean showingTrackInfo;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; saved across recreation.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it once the refresh item is there.
	 */
	private boolean progressWhenReady;
	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	private CacheStore pendingCacheLoader;
	private CacheSyncTask cacheSyncTask;
	/**
	 * -1 in both pending fields means no ringtone action is waiting for a permission result.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Below API 23 the write-settings permission is granted at install time, so no runtime check
	 * is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API level 23
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	/**
	 * First step of the ringtone flow: it remembers the action and track, then explains why access
	 * is needed. OK opens the system screen; the answer returns through onActivityResult, which
	 * checks again and continues with requestStoragePermission. Cancel or dismissal clears the
	 * pending state.
	 */
	private void requestWriteSettingsPermission(int actionRequest, int trackIndex) {
		pendingPermissionRequest = actionRequest;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI makes the settings screen open on this app's own toggle.
					Uri uri = Uri.parse("package:com.garreren.lullaby.baby");
					intent.setData(uri);
					startActivityForResult(intent, SET_RINGTONE_REQUEST);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Step two: make sure external storage can be written, then set the sound. The second argument
	 * is the track index chosen in the context menu.
	 */
	private void requestStoragePermission(int actionRequest, int trackIndex) {
		pendingPermissionRequest = actionRequest;
		pendingTrackIndex = trackIndex;
		// Three outcomes: not granted with a rationale due shows an explanation and then requests;
		// not granted otherwise requests at once; already granted sets the sound right away. The
		// request code is the action, so onRequestPermissionsResult can tell which sound was
		// meant.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio139295.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								actionRequest);
			}
		} else {
			// On the granted path no permission callback will arrive, so the pending state is
			// cleared here.
			switch (actionRequest) {
			case ACTION_SET_RINGTONE_IN_STORAGE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case ACTION_SET_NOTIFICATION_SOUND_IN_STORAGE:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ACTION_SET_ALARM_SOUND_IN_STORAGE:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Builds share text. For example, title "Song", artist "Band" and year "2001" give "Song
	 * (Band, 2001)". Streams get their URL appended, and an item with no title uses only the URL.
	 * With neither, the text is empty.
	 */
	private String describeTrack(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			if (title != null && title.length() > 0) {
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// For example title "Song", album "A", no artist and year "1999" give "Song (A,
				// 1999)"; with album present, artist and year are added inside the same brackets.
				if (hasAlbum || hasArtist || hasYear) {
					s = title + " ";
					if (hasAlbum) {
						s += "(" + album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasYear) {
							s += ", " + year;
						}
						s += ")";
					} else if (hasArtist) {
						s += "(" + artist;
						if (hasYear) {
							s += ", " + year;
						}
						s += ")";
					} else if (hasYear) {
						s += "(" + year + ")";
					}
				} else {
					s = title;
				}
				// Only link-shareable items get their URI appended, separated by one space.
				if (item.isLinkShareable()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					s = item.uri;
				}
			}
		}
		// Non-empty text is wrapped in the listening_to format; empty text is returned as is, so
		// callers can test its length and fall back to the app title.
		return s.length() > 0 ? getString(R.string.listening_to, s) : s;
	}

	/**
	 * Asks the manager service to load the saved JSON list no older than maxAgeMillis; onCreate
	 * passes 0 when restoring. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.garreren.lullaby.baby.Audio139295.PlaylistManager.action.LOAD",
				null, this, Audio139295_PlaylistManager.class);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME",
				"Audio139295_playlist.json");
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives fetched metadata, or LoadedTrack.empty() when there is none. It clears infoTask and
	 * pendingInfoItem first, so a later cancel of the progress dialog does nothing, then posts to
	 * the main thread to swap the progress dialog for the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final LoadedTrack track) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The empty-track sentinel is compared by identity and treated as no metadata.
					if (track != null && track != LoadedTrack.empty()) {
						String newline = System.getProperty("line.separator");
						// For example item title "Radio" with song title "Tune" gives "Radio", a
						// blank line, then "Tune".
						if (track.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline
									+ track.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online; the listener counts and bitrate
						// follow, one per line.
						trackInfoShoutcast = (track.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ newline
								+ getString(R.string.metadata_current_listeners,
										track.currentListeners,
										track.listenerSlots)
								+ newline
								+ getString(R.string.metadata_peak_listeners,
										track.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners,
										track.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate,
										track.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so updateTrackInfoViews hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					//noinspection deprecation
					showDialog(2);
					isNewStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffles the activity's list and redraws its rows, then sets the mode on the service's list,
	 * shuffling it only when its order differs from this list. When both are the same adopted
	 * object, it is not shuffled a second time. The mode is saved by enum name for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastmsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist ps = null;
		if (audioService != null) {
			ps = audioService.getPlaylist();
		}
		if (ps != null) {
			ps.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!ps.hasSameOrder(playlist)) {
						ps.shuffle();
					}
				} else {
					ps.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.garreren.lullaby.baby.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so an immediate getShuffleMode call sees the new
				// mode.
				edit.commit();
			}
		}
		if (toastmsg != null && toastmsg.length() > 0) {
			showToast(toastmsg);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the activity list, redraws the icon and saves the name
	 * under REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastmsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.garreren.lullaby.baby.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastmsg != null && toastmsg.length() > 0) {
			showToast(toastmsg);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				repeat.setColorFilter(color);
				repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when the service is playing this list; in every other case
		// play shows, even if the service is playing another list.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or a URL; otherwise it checks whether the file at the
	 * cache service's path for this URL exists.
	 */
	private boolean hasCachedFile(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	private boolean isNewStreamUri(String url) {
		// A null URL is never new; any other URL counts as new unless it equals lastBadStreamUri.
		return url != null && !url.equals(lastBadStreamUri);
	}

	/**
	 * Hands a freshly loaded list to the service while keeping its place. If the service's list
	 * neither matches the current list nor has the new list's tracks, it is another screen's list
	 * and is left alone. Otherwise the service's current index is kept if it still points at the
	 * service's current item, or else the item is looked up in the new list by identity and then
	 * by URI.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.sameAs(newPlaylist)) {
						return;
					}
					// For example, a service index of 3 whose item now sits at 5 is found by
					// indexOf, and the new list is set to 5; a track found nowhere leaves the new
					// list's own index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state before it replaces the service's
				// list; a service with no list gets the new one without index syncing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarThemeAttr = ThemeUtils.getAttrResId(this,
					R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				Resources.Theme toolbarTheme = ThemeUtils.resolveTheme(this,
						toolbarThemeAttr);
				accentColor = ThemeUtils.getForegroundColor(toolbarTheme);
			}
		} else {
			accentColor = toolbarColor;
		}
		inactiveColor = accentColor;
		int toolbarThemeAttr = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			Resources.Theme toolbarTheme = ThemeUtils.resolveTheme(this, toolbarThemeAttr);
			inactiveColor = ThemeUtils.getInactiveColor(toolbarTheme, accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in order that storage is mounted, a list exists, the index is valid and the item is
	 * not a live stream, then that a ringtone is only set on a device with telephony.
	 * SetRingtoneService does the actual work, and its result comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						String message = getString(
								R.string.unable_to_set_live_stream,
								getTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// Without telephony only the ringtone type is refused; notification and
						// alarm sounds still go through.
						if (!hasTelephony()
								&& type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.garreren.lullaby.baby.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"com.garreren.lullaby.baby.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.garreren.lullaby.baby.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * The item comes from the adapter, so nothing plays until an adapter exists. The play intent
	 * is sent with startService, so the service outlives the binding, and the track index rides as
	 * an extra. titleView is cleared so bindSeekBar looks it up again and reloads the now-playing
	 * text.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index)
				: null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.garreren.lullaby.baby.extra.TRACK_INDEX", index);
				startService(intent);
				titleView = null;
				// Binds once if no binding exists; an already bound service only needs the seek
				// bar rebound.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					bindSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, which callers avoid by passing those constants.
	 */
	private String getTypeName(int type) {
		String name;
		switch (type) {
		case NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setTrackTitle(String s) {
		// Saved first, so the text survives recreation even when the view is not found.
		statusText = s;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(s);
		}
	}

	/**
	 * Builds a base list with the persisted modes and hands it to the manager through its static
	 * setter, then sends EXPAND with the resource-array ids and a request to save afterwards. The
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.garreren.lullaby.baby.Audio139295.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio139295_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio139295/playlist_600886_617121_139295";
		expander.kind = Playlist.Kind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist p = expander.build();
		Audio139295_PlaylistManager.setLoadedPlaylist(p);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio139295_track_files);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio139295_track_titles);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio139295_track_descriptions);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio139295_track_types);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME", "Audio139295_playlist.json");
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list. The scroll position is
	 * restored from the activity's private preferences, which savePosition writes.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				TrackListAdapter adapter = new TrackListAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio139295);
				recyclerView.setAdapter(adapter);
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				Playlist ps = audioService.getPlaylist();
				boolean sameTracks = playlist.sameAs(ps);
				// Auto-start happens when the service is stopped, or when it is paused on a
				// different list.
				if (audioService.isStopped() ||
						audioService.isPaused() && !sameTracks) {
						playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads the persisted name and defaults to OFF; a stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException. The list, then the service, are asked
	 * only when no mode was read.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.garreren.lullaby.baby.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF
					.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.garreren.lullaby.baby.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is, for example with an empty list; it
	 * also stores the list's player state and current index when a list exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState",
								playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when both exist and the service holds a list with the same tracks; a null
		// service list counts as different.
		return audioService != null && playlist != null
				&& playlist.sameAs(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
		// device without it.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the menu item does not exist yet, the request is only recorded, and onCreateOptionsMenu
	 * starts the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_spinner);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears it. The bar is enabled only
	 * while the service plays this list; with no prepared track the progress just resets to 0.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded only after playTrackAt or onStop has cleared the
					// cached view.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second position updates.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// nothing to do
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service plays this list;
						// the label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat
									.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// nothing to do
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the current list to the manager through its static setter, then asks it to write the
	 * JSON file; the PLAYLIST_SAVED reply is not acted on.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.garreren.lullaby.baby.Audio139295.PlaylistManager.action.SAVE",
				null, this, Audio139295_PlaylistManager.class);
		intent.putExtra("com.garreren.lullaby.baby.PlaylistManager.extra.FILENAME", "Audio139295_playlist.json");
		Audio139295_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onTrackClicked(int index) {
		// Negative indexes, such as a position no longer bound to a row, are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action and the item id encodes the track index;
	 * onContextItemSelected reads both back. Group 4 is share and 6 is track info.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, matching the check in setRingtone.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(ACTION_SET_RINGTONE_IN_STORAGE, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(ACTION_SET_NOTIFICATION_SOUND_IN_STORAGE, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ACTION_SET_ALARM_SOUND_IN_STORAGE, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio139295_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared parentChecker for the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's result code says nothing about the permission, so it is checked
		// again; only with both pending values still set does the flow go on to the storage
		// permission.
		if (requestCode == SET_RINGTONE_REQUEST) {
			if (canWriteSettings()) {
				if (this.pendingPermissionRequest != -1
						&& this.pendingTrackIndex != -1) {
					requestStoragePermission(this.pendingPermissionRequest,
							this.pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this list to the service and plays its current index, or 0 with no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.garreren.lullaby.baby.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garreren.lullaby.baby.extra.PLAYER_TYPE", AUDIO_PLAYER);
					this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list it moves to the previous track; otherwise only
				// the list's current index moves and the rows redraw, without starting playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles based on the persisted mode, not the list's field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track index from onCreateTrackMenu, and -1 goes straight to the
	 * superclass. Every known group returns true even when its action was not allowed, so the
	 * selection is consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case ACTION_SET_RINGTONE_IN_STORAGE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(
								ACTION_SET_RINGTONE_IN_STORAGE, trackIndex);
					} else {
						requestWriteSettingsPermission(
								ACTION_SET_RINGTONE_IN_STORAGE, trackIndex);
					}
				}
				handled = true;
				break;
			case ACTION_SET_NOTIFICATION_SOUND_IN_STORAGE:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(
								ACTION_SET_NOTIFICATION_SOUND_IN_STORAGE,
								trackIndex);
					} else {
						requestWriteSettingsPermission(
								ACTION_SET_NOTIFICATION_SOUND_IN_STORAGE,
								trackIndex);
					}
				}
				handled = true;
				break;
			case ACTION_SET_ALARM_SOUND_IN_STORAGE:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(
								ACTION_SET_ALARM_SOUND_IN_STORAGE, trackIndex);
					} else {
						requestWriteSettingsPermission(
								ACTION_SET_ALARM_SOUND_IN_STORAGE, trackIndex);
					}
				}
				handled = true;
				break;
			case 4: // share with
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							// An item with neither title nor address falls back to the theme name.
							if (text.length() == 0) {
								String app = ThemeHelper.getTitle(this, themeId);
								text = getString(R.string.listening_to, app);
							}
							intent = new Intent(
									Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				handled = true;
				break;
			case 6: {
				// track info
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					// The pending item is read by onPrepareDialog, which starts the fetch when
					// dialog 3 is shown.
					this.pendingInfoItem = audioItem;
					// noinspection deprecation
	    			showDialog(3);
				}
				handled = true;
				break;
			}
			// Group 11 downloads a cacheable non-live track with autoplay: directly through the
			// bound cache service, or through an explicit DOWNLOAD intent that starts the service
			// when it is not bound.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false,
									true);
						} else {
							Intent intent = new Intent(
									"com.garreren.lullaby.baby.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garreren.lullaby.baby.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.garreren.lullaby.baby.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;
			}
			// Group 12 is the same download without autoplay.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false,
									false);
						} else {
							Intent intent = new Intent(
									"com.garreren.lullaby.baby.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garreren.lullaby.baby.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.garreren.lullaby.baby.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
			// Cancelling needs the bound cache service; without it the action does nothing.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			}
			case 14:
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 15:
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Groups 16 and 17 pause or stop only when the service plays this list and the index
			// is the current one, so another screen's playback is left alone.
			case 16: {
				if (audioService != null && playlist != null) {
					Playlist ps = audioService.getPlaylist();
					boolean isPlaying = playlist.sameAs(ps)
							&& playlist.isCurrentIndex(trackIndex);
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					Playlist ps = audioService.getPlaylist();
					boolean isPlaying = playlist.sameAs(ps)
							&& playlist.isCurrentIndex(trackIndex);
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			}
			// Restart from the beginning: the current track of this list is sought to 0, and its
			// cache progress reset if possible; for any other track only the cache progress
			// resets, which needs the cache service. Rows redraw only when something was reset.
			case 18: {
				if (audioService != null && playlist != null) {
					Playlist ps = audioService.getPlaylist();
					boolean isPlaying = playlist.sameAs(ps)
							&& playlist.isCurrentIndex(trackIndex);
					boolean forceListRefresh = false;
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(trackIndex), 0);
						}
						forceListRefresh = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService
									.setProgress(playlist.getUri(trackIndex), 0);
							forceListRefresh = true;
						}
					}
					if (forceListRefresh) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			}
			// Deletes the cached copy, through the bound service or a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.garreren.lullaby.baby.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garreren.lullaby.baby.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return handled;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio139295_activity_title);
		// The player controls are inflated from a stub; NO_ID lets the inflated view keep the id
		// from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = ThemeHelper.getIndex(this);
		}
		boolean restoring = false;
		// Restores the state written by onSaveInstanceState; the keys must match the ones used
		// there.
		if (savedInstanceState != null) {
			// Restoring is true when the info dialog was open or a fetch was pending, and it makes
			// the list load below ignore the age limit.
			restoring = showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				restoring = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// When the manager is idle, an expandable list goes through it, with a one-day age limit
		// or 0 when restoring; a fixed list is built at once from resource arrays and shown. When
		// the manager is busy, its coming broadcast delivers the list, and only an expansion in
		// progress shows the spinner.
		if (!Audio139295_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean expandable = Playlist
					.isExpandable(this, R.array.Audio139295_track_types, R.array.Audio139295_track_files);
			playlistExpandable = expandable;
			if (expandable) {
				refreshNeeded = true;
				// A saved list older than this is not reused.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoring) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = "Audio139295/playlist_600886_617121_139295";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio139295_track_files, R.array.Audio139295_track_titles,
						R.array.Audio139295_track_descriptions, R.array.Audio139295_track_types);
				resourceExpander.kind = Playlist.Kind.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this,
						R.array.Audio139295_track_types, R.array.Audio139295_track_files);
				playlistExpandable = expandable;
				refreshNeeded = expandable;
			}
			if (Audio139295_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Initial colors from the theme, until onToolbarSwatchReady supplies others.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			// Managed dialog 2 is created once; onPrepareDialog fills it on each show. Either way
			// of closing it clears showingTrackInfo, so it is not reopened after recreation.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			// Dialog 3 is the indeterminate wait while metadata loads; cancelling it stops the
			// task and removes the dialog, so the next show creates a fresh one.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists; its reference lets the spinner
		// replace its action view.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fetch is cancelled so it does not post results to a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// When a track is prepared, the message is built from the service's now-playing text,
		// skipping the no_track placeholder, plus a shareable link; otherwise from the list's
		// current item; otherwise from the app title.
		case R.id.share:
			String message = "";
			if (audioService != null && audioService.isPrepared()) {
				String now = audioService.getNowPlayingText();
				if (now != null && now.length() > 0 && !now.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, now);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isLinkShareable()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeTrack(playlist.getCurrentItem());
			}
			Intent intent;
			if (message.length() == 0) {
				String app = ThemeHelper.getTitle(this, themeId);
				message = getString(R.string.listening_to, app);
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				this.startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, so refreshList can restore it once the expanded
			// list arrives.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The shuffle items leave handled false, so the superclass also receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row, player state and current index whenever the screen leaves the
		// foreground.
		savePosition();
		retainingConfig = false;
	}

	/**
	 * Puts the trackInfo* fields into the open track-info dialog's views (dialog 2), when it is
	 * showing; a section with no text is hidden.
	 */
	void updateTrackInfoViews() {
			if (this.showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText
									.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistRule = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					// Each section (artist, album, year, stream status, description) shows its
					// heading, rule and text only when its field is non-empty, and is hidden
					// entirely otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistRule != null) {
							artistRule.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistRule != null) {
							artistRule.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView
							.findViewById(R.id.album_heading);
					View albumRule = trackInfoView
							.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumRule != null) {
							albumRule.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumRule != null) {
							albumRule.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView
							.findViewById(R.id.year_heading);
					View yearRule = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearRule != null) {
							yearRule.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearRule != null) {
							yearRule.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastRule = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastRule != null) {
							shoutcastRule.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastRule != null) {
							shoutcastRule.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionRule = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionRule != null) {
							descriptionRule.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the saved
								// offset can take effect.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionRule != null) {
							descriptionRule.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled from the fields on every show, which also covers a dialog recreated
		// after rotation.
		if (id == 2) {
			updateTrackInfoViews();
		} else if (id == 3) {
			final AudioItem item = this.pendingInfoItem;
			if (item != null) {
				// Live items are queried with TrackLoader unless their URL equals lastBadStreamUri. In
				// that case the info dialog opens at once with no metadata.
				if (item.trackType.isLiveStream()) {
					if (isNewStreamUri(item.uri)) {
						this.pendingInfoItem = item;
						infoTask = new TrackLoader(
								new TrackLoadAdapter(this, item));
						infoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, LoadedTrack.empty());
					}
				} else {
					this.pendingInfoItem = item;
					TrackInfoListener stationClient = new TrackInfoAdapter(this, item);
					// Assets are opened from the playlist folder, for example folder "tracks" and
					// url "a.mp3" give "tracks/a.mp3"; there is no folder while the list is still
					// loading after a rotation. A failed open still shows the dialog, with empty
					// metadata.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(stationClient);
						infoTask = task;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = filename;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + filename;
							}
							AssetManager am = getAssets();
							AssetFileDescriptor afd = am.openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(stationClient);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else if (handler != null) {
				// With no pending item, for example when the dialog is shown again without a fetch
				// in progress, an error runnable is posted.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the persisted modes, with an unknown repeat mode
		// shown as off.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = shuffleModeMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = repeatModeMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the ACTION_ constant passed to requestPermissions. The pending state is
	 * cleared whether the permission was granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case ACTION_SET_RINGTONE_IN_STORAGE:
			// An empty result array, as from an interrupted request, counts as refused, so nothing
			// is set.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case ACTION_SET_NOTIFICATION_SOUND_IN_STORAGE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ACTION_SET_ALARM_SOUND_IN_STORAGE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists reload: EXPANDED re-runs the expansion, SAVED reloads the file
		// with a one-day limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio139295_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears it
		// again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only when set, so onCreate can treat a non-null item as a pending fetch.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the dialog is showing; otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding, not starting, keeps the service alive only while bound; playTrackAt and the
		// play button use startService for actual playback.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.garreren.lullaby.baby.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.garreren.lullaby.baby.extra.PLAYER_TYPE", AUDIO_PLAYER);
			bindService(startIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Only cacheBound is checked, so a cache bind still pending from an earlier start is
		// requested again.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.garreren.lullaby.baby.AudioCache.action.START", null,
					this, AudioCacheService.class);
			cacheBinding = true;
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start; onStop unregisters it and nulls the field,
		// so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.garreren.lullaby.baby.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.garreren.lullaby.baby.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.garreren.lullaby.baby.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.garreren.lullaby.baby.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.garreren.lullaby.baby.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, stateFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter failFilter = new IntentFilter(
					"com.garreren.lullaby.baby.SetRingtoneService.RINGTONE_SET");
			failFilter.addAction("com.garreren.lullaby.baby.SetRingtoneService.ERROR");
			failFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, failFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
					"com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, receiverFilter);
			}
		}
		// The service may not be connected yet; onServiceConnected calls bindSeekBar again once it
		// is.
		bindSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio139295_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still in flight, or one whose service disconnected, is released too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are looked up again after restart, since the setters find them lazily.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
		// onServiceConnected starts it again on the next start while paused.
		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantSwatchColor, int textColor) {
		// -1 means no swatch was found, so the controls keep their background; the text color is
		// applied either way.
		if (vibrantSwatchColor != -1) {
			swatchColor = vibrantSwatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this list, so playback started
			// elsewhere does not drive this screen.
			if (isPlayingPlaylist()) {
				if ("com.garreren.lullaby.baby.broadcast.STATE_CHANGED".equals(action)) {
					String stateFromBroadcast = intent
							.getStringExtra("com.garreren.lullaby.baby.extra.STATE");
					intent.getIntExtra(
							"com.garreren.lullaby.baby.extra.PLAYER_TYPE",
							AUDIO_PLAYER);
					// valueOf throws if the state extra is missing or is not a PlayerState name.
					AudioService.PlayerState serviceState = AudioService.PlayerState.valueOf(stateFromBroadcast);
					switch (serviceState) {
					// Playing rebinds the seek bar, which restarts the position updates, and stops
					// blinking with the label left visible.
					case Playing:
						bindSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// Stopped resets progress and time, and clears the title unless it already
					// shows the no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
	    					setTrackTitle("");
	    				}
	    				break;
					// Preparing shows the new track's text and the pause button at once, before
					// playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
    				// Rows redraw on every state change so their per-track indicators follow the
    				// service.
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
				} else if ("com.garreren.lullaby.baby.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int newPosition = intent.getIntExtra(
								"com.garreren.lullaby.baby.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormat.format(newPosition));
					}
				} else if ("com.garreren.lullaby.baby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent
							.getStringExtra("com.garreren.lullaby.baby.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the placeholder; non-empty text arriving while stopped is
					// blanked unless the title already shows the placeholder.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null &&
								audioService.getState() == AudioService.PlayerState.Stopped &&
								        statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.garreren.lullaby.baby.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.garreren.lullaby.baby.broadcast.ERROR".equals(action)) {
					String msg = intent
							.getStringExtra("com.garreren.lullaby.baby.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garreren.lullaby.baby.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garreren.lullaby.baby.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, so it compares the service with the old
				// list: true when the service has no list or plays the old one's tracks.
				boolean servicePlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio139295_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					// The persisted modes override whatever modes the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through the manager after it is adopted.
					savePlaylist();
					if (servicePlaying) {
    					audioService.setPlaylist(playlist);
    					audioService.startPosition = 0;
    				}
    				bindSeekBar();
    				if (audioService != null && isPlayingPlaylist() &&
    						audioService.getState() == AudioService.PlayerState.Paused && blinker != null) {
    					blinker.start();
    				}
				}
			} else if ("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved list, the list is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as for a loaded list, without saving, since the expansion request
				// asked the manager to save; the spinner stops even when no list came back.
				boolean servicePlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio139295_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (servicePlaying) {
    					audioService.setPlaylist(playlist);
    					audioService.startPosition = 0;
    				}
				}
				stopRefreshSpinner();
			} else if ("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.garreren.lullaby.baby.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING has an
					// effect, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs off the main thread and reads the activity's fields and both services directly. It
	 * reports back whether any cache entry changed, and onPostExecute redraws the rows on the main
	 * thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio139295 activity;
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean someChange = false;
			// With no list or no cache service there is nothing to reconcile and no change is
			// reported.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean available = NetworkUtil.isStorageAvailable();
				boolean networkAllowed = NetworkUtil.isOnWifi();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.sameAs(
							activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands as the current
					// item for the sameAs checks below.
					AudioItem currentItem = playingPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						// Checked on each item, so a cancel from onStop ends the loop early.
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean thisOneIsPlaying = item.sameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(url);
								if (cacheItem.downloaded) {
									// Unavailable storage counts as a missing file, so with
									// storage unmounted every downloaded entry is marked not
									// downloaded.
									boolean fileFound = available
											&& activity.hasCachedFile(url);
									if (!fileFound) {
										activity.audioCacheService
												.setDownloaded(url, false);
										someChange = true;
									}
								}
								CacheItem.Status cacheStatus = cacheItem.status;
								// Queued entries start downloading only on Wi-Fi, and only for
								// cacheable, non-live tracks.
								if (networkAllowed && cacheStatus == CacheItem.Status.QUEUED) {
        							if (item.isCacheable() && !item.trackType.isLiveStream()) {
        								activity.audioCacheService.startDownload(
        										item.uri, false, false);
        							}
        						} else if (cacheStatus == CacheItem.Status.PLAYING ||
        								cacheStatus == CacheItem.Status.STREAMING) {
        							// An entry still marked playing or streaming that is not the
        							// service's current track of this list is set back to STOPPED.
        							if (!playingPlaylist || !thisOneIsPlaying) {
        								activity.audioCacheService.setStatus(
        										url, CacheItem.Status.STOPPED);
                						someChange = true;
        							}
        						}
							}
							// The current track's status is set on every run, whether or not it
							// has a cache entry: STREAMING or PLAYING while playing, PAUSED while
							// paused.
							if (playingPlaylist && thisOneIsPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url,
												CacheItem.Status.STREAMING);
				    				} else {
				    					activity.audioCacheService.setStatus(url,
				    							CacheItem.Status.PLAYING);
				    				}
            						someChange = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url,
											CacheItem.Status.PAUSED);
            						someChange = true;
    							}
							}
						}
					}
				} else {
					// Without the audio service only missing files are reconciled; playback
					// statuses are left as they are.
					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(url);
								if (cacheItem.downloaded) {
									boolean fileFound = available
											&& activity.hasCachedFile(url);
									if (!fileFound) {
										activity.audioCacheService
												.setDownloaded(url, false);
										someChange = true;
									}
								}
							}
						}
					}
				}
			} else {
				someChange = false;
			}
			return new Boolean(someChange);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean someItemsChanged = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && someItemsChanged.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
