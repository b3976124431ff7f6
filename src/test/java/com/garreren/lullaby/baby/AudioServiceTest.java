/*
 * Drives AudioService under Robolectric by handing it intents through onStartCommand and then
 * advancing the main looper, and checks its state, current item and broadcasts. setUp fakes every
 * media source as a one-second track. It records the shadow of each MediaPlayer as it is created,
 * and gives the service the playlist built from the shipped resource arrays. Each test sends an
 * action, lets simulated time pass, and then reads the service getters or the latest broadcast of
 * a kind.
 */
package com.garreren.lullaby.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Shared prefix of the service's action, extra and broadcast names, completed as P +
	 * "audio.action.", P + "extra." or P + "broadcast.".
	 */
	static final String P = "com.garreren.lullaby.baby.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced by the create listener on every MediaPlayer construction, so it always holds the
	 * newest player; the pause test compares it to tell whether PLAY reused the paused player.
	 */
	private ShadowMediaPlayer player;
	private AudioService service;
	private Playlist playlist;

	/** The Audio139286 playlist, built as the screen builds it. */
	static Playlist shippedPlaylist(Application app) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio139286/playlist_600886_617121_139286";
		// The four arrays go in as files, titles, descriptions and types, in that order.
		return expander.withResources(app, R.array.Audio139286_track_files, R.array.Audio139286_track_titles,
				R.array.Audio139286_track_descriptions, R.array.Audio139286_track_types).build();
	}

	@Before
	public void setUp() {
		// Every data source is a one-second track, prepared in 10 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 10));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
		// Only create() runs here: the START intent is attached but never delivered through
		// onStartCommand.
		service = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create().get();
		playlist = shippedPlaylist(app);
		service.setPlaylist(playlist);
	}

	private void send(String action, Integer index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index != null) {
			// The cast matters: a boxed Integer would bind to the Serializable overload of
			// putExtra, not the int one.
			intent.putExtra(P + "extra.TRACK_INDEX", (int) index);
		}
		service.onStartCommand(intent, 0, 1);
		// 20 ms outlasts the 10 ms preparation, so after a PLAY the player is prepared and started
		// before the caller asserts.
		idle(20);
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals(P + "broadcast." + action)) {
				// Every matching broadcast must carry CATEGORY_DEFAULT, or the helper fails the
				// test.
				assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
				found.add(intent);
			}
		}
		return found;
	}

	private String lastState() {
		List<Intent> states = broadcasts("STATE_CHANGED");
		// Fails with an index error if no STATE_CHANGED broadcast has been sent yet.
		return states.get(states.size() - 1).getStringExtra(P + "extra.STATE");
	}

	@Test
	public void playWithTrackIndexPlaysThatTrackAndBroadcastsIt() {
		send(service.getPlayAction(), 1);

		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals(1000, service.getDuration());
		assertEquals("Playing", lastState());
		assertEquals("Twinkle, Twinkle, Little Star",
				broadcasts("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
	}

	@Test
	public void pauseResumesOnPlayAndStopEndsTheTrack() {
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), null);
		assertEquals("Paused", lastState());
		ShadowMediaPlayer paused = player;

		// PLAY without an index takes the list's current track: the paused one goes on.
		send(service.getPlayAction(), null);
		assertEquals("Playing", lastState());
		// The same shadow means PLAY created no new MediaPlayer and resumed the paused one.
		assertSame(paused, player);

		send(service.getStopAction(), null);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals("Stopped", lastState());
		// Once stopped, the service reports -1 for both position and duration.
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void nextAndPreviousMoveTheCurrentTrack() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), null);
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());

		send(service.getPreviousAction(), null);
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void endOfLastTrackStopsWithRepeatOffAndWrapsWithAllTracks() {
		send(service.getPlayAction(), 2);
		// 1100 ms outlasts the 1000 ms track, so the completion fires and the service applies its
		// end-of-track rule.
		idle(1100);
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		idle(1100);
		// With ALL_TRACKS the completion of the last track moves to index 0 and playback
		// continues.
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackThatFailsToPrepareBroadcastsError() {
		// Preparation never ends by itself; the player reports an error instead.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, -1));
		send(service.getPlayAction(), 0);
		// The error is raised by hand on the newest player; the service must stop and put the
		// track's title in its ERROR message.
		player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

		assertTrue(service.isStopped());
		String message = broadcasts("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE");
		assertTrue(message, message.contains(playlist.getItem(0).title));
	}
}
