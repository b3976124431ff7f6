package com.garreren.lullaby.baby;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist set with setPlaylist through MediaPlayer. Bound by the screens to read its
 * state, and started with the actions below to control it. Every change is broadcast with
 * Intent.CATEGORY_DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PLAY = "com.garreren.lullaby.baby.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.garreren.lullaby.baby.audio.action.PAUSE";
	static final String ACTION_STOP = "com.garreren.lullaby.baby.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.garreren.lullaby.baby.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.garreren.lullaby.baby.audio.action.NEXT";

	static final String STATE_CHANGED = "com.garreren.lullaby.baby.broadcast.STATE_CHANGED";
	static final String NOW_PLAYING_TEXT_CHANGED = "com.garreren.lullaby.baby.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String POSITION_CHANGED = "com.garreren.lullaby.baby.broadcast.POSITION_CHANGED";
	static final String TRACK_CHANGED = "com.garreren.lullaby.baby.broadcast.TRACK_CHANGED";
	static final String ERROR = "com.garreren.lullaby.baby.broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = "com.garreren.lullaby.baby.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.garreren.lullaby.baby.extra.PLAYER_TYPE";
	static final String EXTRA_STATE = "com.garreren.lullaby.baby.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.garreren.lullaby.baby.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.garreren.lullaby.baby.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.garreren.lullaby.baby.extra.ERROR_MESSAGE";

	/** Where, in ms, the next track that gets prepared starts; used once. */
	public int startPosition = 0;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private boolean prepared = false;
	private boolean streaming = false;
	// Set when a loss of audio focus paused playback; the gain of focus then resumes it.
	private boolean autoResume = false;
	private int playerType = 0;

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			if (playlist != null) {
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				moveTo(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceType.MANUAL);
				moveTo(playlist.getCurrentIndex());
			}
		} // START only brings the service up.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The list to play from; what plays now goes on until PLAY, NEXT or PREVIOUS. */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	/** The track playing, paused or being prepared; null when none is. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** True when a track is prepared, so duration and position can be read. */
	public boolean isPrepared() {
		return prepared;
	}

	/** True while a track from an address (remote or live) plays. */
	public boolean isStreaming() {
		return streaming && isPlaying();
	}

	/** The prepared track's length in ms, -1 when there is none. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** The prepared track's position in ms, -1 when there is none. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The current track's title, empty when there is none. */
	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	/** Seeks the prepared track to ms and broadcasts POSITION_CHANGED. */
	public void seekTo(final int ms) {
		if (prepared) {
			player.seekTo(ms);
			Intent intent = broadcastIntent(POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			sendBroadcast(intent);
		}
	}

	public void setAutoResume(final boolean autoResume) {
		this.autoResume = autoResume;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays track index of the playlist. A paused current track resumes; one playing or being
	 * prepared goes on.
	 */
	private void play(final int index) {
		if (!playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (AudioItem.areSame(item, currentItem) && state != PlayerState.Stopped) {
			if (state == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		prepare(item);
	}

	/** After NEXT or PREVIOUS: plays the new current track unless stopped; past the end, stops. */
	private void moveTo(final int index) {
		if (!playlist.isValidIndex(index)) {
			stop();
		} else if (state == PlayerState.Stopped) {
			sendBroadcast(broadcastIntent(TRACK_CHANGED));
		} else {
			prepare(playlist.getItem(index));
		}
	}

	/** Sets item on a new MediaPlayer and prepares it asynchronously. */
	private void prepare(final AudioItem item) {
		releasePlayer();
		currentItem = item;
		streaming = !item.isAsset();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlayerState.Preparing);
		sendBroadcast(broadcastIntent(TRACK_CHANGED));
		Intent text = broadcastIntent(NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		sendBroadcast(text);
		try {
			if (streaming) {
				player.setDataSource(item.uri);
			} else {
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		prepared = true;
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * At the end of a track the playlist moves on by its modes (ONE_TRACK stays, ALL_TRACKS wraps,
	 * OFF ends after the last).
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		playlist.next(Playlist.AdvanceType.AUTOMATIC);
		moveTo(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		fail();
		return true;
	}

	/** A transient loss pauses and resumes on the gain, unless setAutoResume(false) came between. */
	@Override
	public void onAudioFocusChange(final int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && state == PlayerState.Paused) {
				autoResume = false;
				player.start();
				setState(PlayerState.Playing);
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			pause();
		} else if (state == PlayerState.Playing) {
			pause();
			autoResume = true;
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlayerState.Stopped);
	}

	/** The current track cannot be played: stops, then broadcasts ERROR. */
	private void fail() {
		String title = getNowPlayingText();
		stop();
		Intent intent = broadcastIntent(ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
	}

	private void setState(final PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = broadcastIntent(STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendBroadcast(intent);
	}

	private static Intent broadcastIntent(final String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
