/*
 * Robolectric tests of the Audio139295 screen, whose list comes from Audio139295_PlaylistManager.
 * On a first start no saved file exists, so the manager's arrays are expanded and saved as JSON; a
 * later start reads that file instead, and refresh expands again. The manager's loaded playlist is
 * static, so each test first clears it and starts a new host. The host is run in 100 ms steps to
 * let loading, binding and lookups advance, and the checks read the rows, the refresh spinner, the
 * saved status, the audio service and the info dialog.
 */
package com.garreren.lullaby.baby;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio139295Test {

	private ServiceHost host;
	private ActivityController<Audio139295> controller;
	private Audio139295 screen;

	@Before
	public void clearManager() {
		// The loaded playlist outlives a test; clearing it makes every test start from loading.
		Audio139295_PlaylistManager.setLoadedPlaylist(null);
		host = new ServiceHost();
	}

	/** Starts the screen; the host does the manager's LOAD (and what follows) in steps. */
	private void start() {
		controller = Robolectric.buildActivity(Audio139295.class).setup();
		screen = controller.get();
		// One step gets the screen bound and loading; firstStart needs two more.
		host.run(100);
	}

	/** The first start: no saved file, so the arrays are expanded and saved. */
	private void firstStart() {
		start();
		// Two more steps are what a first start takes to expand the arrays and save them.
		host.run(100);
		host.run(100);
	}

	private PlaylistStatus status() {
		// Reads where the playlist came from, e.g. NOT_FOUND, SAVED or FRESH.
		return Audio139295_PlaylistManager.readStatus(screen);
	}

	private boolean spinning() {
		// The refresh item carries an action view only while the spinner shows; otherwise it is
		// null.
		return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView() != null;
	}

	private View row(int index) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	private void assertRows() {
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		// The expanded playlist has two tracks, in this order.
		assertEquals(2, rows.getChildCount());
		assertEquals("Rock-a-bye Baby", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Golden Slumbers", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run(100);
	}

	private void trackInfo(int index) {
		ServiceHost.contextMenu(screen, index, R.string.audio_context_menu_track_info);
	}

	/** The text of that view in the track info dialog, once it shows ("" when hidden). */
	private String info(int id) throws InterruptedException {
		TextView view = host.info(id);
		// Hidden views read as "", so a test can expect "" for a field the dialog hides.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private void closeInfo() {
		ServiceHost.closeInfo(screen);
	}

	@Test
	public void firstStartExpandsTheArraysAndSavesThem() {
		start();
		// Right after start no file exists yet and the spinner is up; one more step saves and
		// stops it.
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertTrue(spinning());
		assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
		host.run(100);
		assertRows();
		assertTrue(!spinning());
		assertEquals(PlaylistStatus.SAVED, status());
		// The saved list lives in the app's files directory under this name.
		assertTrue(new File(screen.getFilesDir(), "Audio139295_playlist.json").isFile());
		controller.pause().stop();
		assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
	}

	@Test
	public void secondStartLoadsTheSavedFile() {
		firstStart();
		controller.pause().stop().destroy();
		// Both the old screen and the static playlist are gone, so the new start must read the
		// saved file.
		Audio139295_PlaylistManager.setLoadedPlaylist(null);
		start();
		// FRESH and no spinner: the list came from the file without expanding.
		assertEquals(PlaylistStatus.FRESH, status());
		assertTrue(!spinning());
		assertRows();
	}

	@Test
	public void refreshExpandsAgain() {
		firstStart();
		// Refresh expands the arrays again, so the spinner shows until the next step ends with
		// SAVED.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(spinning());
		host.run(100);
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(!spinning());
		assertRows();
	}

	@Test
	public void tapPlaysTheTappedRow() {
		firstStart();
		row(1).performClick();
		host.run(100);
		assertEquals("Golden Slumbers", host.audio.getCurrentItem().title);
		assertTrue(host.audio.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shareShuffleAndRepeat() {
		firstStart();
		row(1).performClick();
		host.run(100);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Golden Slumbers"), send.getStringExtra(Intent.EXTRA_TEXT));

		SharedPreferences prefs = screen.getSharedPreferences("com.garreren.lullaby.baby.AudioActivity", 0);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		click(R.id.indicator_repeat);
		// Two taps from OFF give ONE_TRACK, then ALL_TRACKS, which is stored.
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		// The button turns shuffle off on a second tap, so it is tapped twice for a new order.
		host.assertShuffledRows(screen, () -> {
			// From SHUFFLE the first tap turns shuffle off and the second turns it on again; from
			// SEQUENTIAL one tap turns it on.
			if (host.audio.getShuffleMode() == Playlist.ShuffleMode.SHUFFLE) {
				click(R.id.indicator_shuffle);
			}
			click(R.id.indicator_shuffle);
		});
		// The menu items set both modes directly, whatever they were before.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void trackInfoShowsTitleAndDescription() throws Exception {
		firstStart();
		trackInfo(1);
		// The progress dialog comes first, while the lookup runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("Golden Slumbers", info(R.id.title_text));
		assertEquals(screen.getResources().getStringArray(R.array.Audio139295_track_descriptions)[1],
				info(R.id.description_text));
	}

	/**
	 * A remote file's tags, a live stream's status, a stream without one (remembered, not asked
	 * again), a bundled file that is missing, and a lookup with nothing pending.
	 */
	@Test
	public void trackInfoOfAddressesAndFailures() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = ServiceHost.statusServer(asked);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_ARTIST, "Dekker");
		ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_ALBUM, "Patient Grissil");
		ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_YEAR, "1603");
		firstStart();
		// Replaces the expanded list with these four items; the broadcast below makes the screen
		// pick it up.
		Audio139295_PlaylistManager.setLoadedPlaylist(new Playlist(Arrays.asList(
				new AudioItem(base + "/song.mp3", "Song", "", AudioItem.TrackType.REMOTE),
				new AudioItem(base + "/on", "Radio", "", AudioItem.TrackType.LIVE),
				new AudioItem(base + "/off", "Silent", "", AudioItem.TrackType.LIVE),
				new AudioItem("missing.wav", "Missing", "Not bundled", AudioItem.TrackType.ASSET))));
		screen.sendBroadcast(new Intent("com.garreren.lullaby.baby.Audio139295.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.run(100);
		try {
			trackInfo(0);
			// Artist, album and year joined with spaces; a hidden field would show as an empty
			// part.
			assertEquals("Dekker Patient Grissil 1603",
					info(R.id.artist_text) + " " + info(R.id.album_text) + " " + info(R.id.year_text));
			closeInfo();
			trackInfo(1);
			assertTrue(info(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 5, 7)));
			assertTrue(info(R.id.title_text).endsWith("Moon Song"));
			closeInfo();
			for (int time = 0; time < 2; time++) {
				int before = asked.get();
				trackInfo(2);
				assertEquals("Silent", info(R.id.title_text));
				assertEquals("", info(R.id.shoutcast_text));
				closeInfo();
				// The stream without a status page is asked at time 0 only; at time 1 the count
				// stays the same.
				assertEquals(time == 0 ? before + 1 : before, asked.get());
			}
		} finally {
			server.stop(0);
		}
		// This runs after the server stopped; a bundled file that cannot be read still gets a
		// dialog.
		trackInfo(3);
		// Title and description still show without tags.
		assertEquals("Missing Not bundled", info(R.id.title_text) + " " + info(R.id.description_text));
		closeInfo();
		// Showing the progress dialog with no lookup pending gives the unable_to_get_track_info
		// toast instead.
		screen.showDialog(3);
		host.run(10);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** A lookup pending as the screen turns: the new screen, its list still loading, shows it. */
	@Test
	public void trackInfoPendingAcrossARotationStillShows() throws Exception {
		firstStart();
		// A no-op executor never runs the lookup, so it is still pending when the screen is
		// recreated.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		trackInfo(1);
		controller.recreate();
		// recreate must give a new activity instance, not reuse the old one.
		assertTrue(screen != controller.get());
		screen = controller.get();
		// Android shows the progress dialog again as it restores the screen; Robolectric's
		// recreate leaves that out.
		screen.showDialog(3);
		// The new screen must still open the info dialog for row 1.
		assertEquals("Golden Slumbers", info(R.id.title_text));
	}

	@Test
	public void stopBeforeTheServicesConnectReleasesThem() {
		Robolectric.buildActivity(Audio139295.class).create().start().stop();
		// Stopped before any host run, so the services never connected, yet both connections must
		// still be released.
		assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
	}

	@Test
	public void timeTextBlinksWhilePausedAndStaysWhilePlaying() {
		firstStart();
		row(0).performClick();
		host.run(100);
		// Playing: the time text shows at each of the four half-second checks.
		assertBlinks(false);
		click(R.id.pause);
		assertBlinks(true);
		controller.pause().stop();
		// Stopped while paused: the blinking halts with the text shown.
		assertBlinks(false);
		controller.start().resume();
		host.run(100);
		assertBlinks(true);
		click(R.id.play);
		assertBlinks(false);
	}

	/** Half a second at a time: the time text is hidden every other time, or shown each time. */
	private void assertBlinks(boolean blinking) {
		View time = screen.findViewById(R.id.time_current);
		for (int i = 1; i <= 4; i++) {
			host.run(500);
			// When blinking, i = 1 and 3 (500 and 1500 ms) expect hidden, i = 2 and 4 shown;
			// otherwise shown every time.
			assertEquals(blinking && i % 2 == 1 ? View.INVISIBLE : View.VISIBLE, time.getVisibility());
		}
	}
}
