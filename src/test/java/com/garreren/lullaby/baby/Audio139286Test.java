/*
 * Robolectric tests of the Audio139286 screen and the two services it binds to. Before each test
 * the activity is built through setup(), the host is run 100 ms, and the track titles are read
 * from resources. Helpers pair each click with host.run(100) so that the work a click starts has
 * time to land before the checks. The tests then read the screen's views, the audio service behind
 * host.audio, the stored preferences and the shown dialogs.
 */
package com.garreren.lullaby.baby;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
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

@RunWith(RobolectricTestRunner.class)
public class Audio139286Test {

	/**
	 * Provides the application (host.app) whose service bindings are counted and the audio service
	 * (host.audio) whose state the tests check; run(ms) moves time on by that many milliseconds.
	 */
	private ServiceHost host;
	private ActivityController<Audio139286> controller;
	private Audio139286 screen;
	/**
	 * Same order as the rows, so titles[i] is the expected text of row i.
	 */
	private String[] titles;

	@Before
	public void start() {
		host = new ServiceHost();
		// setup() drives the activity through create, start, resume and visible, so its views are
		// laid out and its services bound.
		controller = Robolectric.buildActivity(Audio139286.class).setup();
		screen = controller.get();
		host.run(100);
		// Taken from the screen's resources, so the tests follow the array rather than fixed
		// strings.
		titles = screen.getResources().getStringArray(R.array.Audio139286_track_titles);
	}

	private View row(int index) {
		// getChildAt counts only laid-out rows, so an index is only valid for a row on screen; all
		// three tracks fit.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	private void play(int index) {
		// The click reaches the adapter's listener, which reports the row's position to the
		// screen.
		row(index).performClick();
		host.run(100);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run(100);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	private void contextMenu(int row, int title) {
		ServiceHost.contextMenu(screen, row, title);
	}

	private TextView info(int id) throws InterruptedException {
		return host.info(id);
	}

	private void closeInfo() {
		ServiceHost.closeInfo(screen);
	}

	@Test
	public void opensWithTitleRowsAndBothServices() {
		assertEquals(screen.getString(R.string.Audio139286_activity_title), screen.getActionBar().getTitle());
		// The first screen offers no Up; its controls take the action bar's colour.
		assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// The controls bar background must be a ColorDrawable for this cast; its colour is
		// compared with the primary colour.
		assertEquals(screen.getColor(R.color.primary),
				((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		// The screen binds two services; after pause and stop both connections must be released.
		assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
		controller.pause().stop();
		assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
	}

	@Test
	public void tapOnRowTwoPlaysTrackTwo() {
		play(1);
		assertEquals(titles[1], host.audio.getCurrentItem().title);
		assertTrue(host.audio.isPlaying());
		assertTrue(shown(screen.findViewById(R.id.pause)));
		assertEquals(titles[1], text(R.id.track_title));
		// The second track lasts 60000 ms: 60 s gives 1 minute and 0 seconds, padded to "00", so
		// "1:00".
		assertEquals("1:00", text(R.id.time_total));
		// Row 1 shows the marker because its position equals the playlist's current index.
		assertTrue(shown(row(1).findViewById(R.id.row_current)));
	}

	@Test
	public void pausePlayNextAndPreviousActOnTheService() {
		play(0);
		click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertTrue(shown(screen.findViewById(R.id.play)));
		click(R.id.play);
		assertTrue(host.audio.isPlaying());
		// From track 0, next moves to titles[1] and prev back to titles[0].
		click(R.id.next);
		assertEquals(titles[1], host.audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(titles[0], host.audio.getCurrentItem().title);
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		play(0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		long now = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		// A press at a quarter of the width, a drag to half, and a release there, all with the
		// same timestamps.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
		// On the 1:00 track half the width lands near 30000 ms; the range leaves room for the
		// bar's padding.
		assertTrue(bar.getProgress() > 20000 && bar.getProgress() < 40000);
		// run(0) delivers the seek without moving time, so playback has not moved on past the 100
		// ms tolerance below.
		host.run(0);
		assertEquals(bar.getProgress(), host.audio.getPosition(), 100);
		// The current-time text is TimeFormat of the bar's progress, e.g. 30000 gives "0:30".
		assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatCycleAndAreStored() {
		// The file name the screen stores its modes under, also read by Audio139295Test.
		SharedPreferences prefs = screen.getSharedPreferences("com.garreren.lullaby.baby.AudioActivity", 0);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		// Each repeat tap moves OFF → ONE_TRACK → ALL_TRACKS → OFF, stored by the enum's name.
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		// The repeat icon must come from the repeat-one drawable while ONE_TRACK is set.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		play(0);
		// Here shuffle is turned on from the options menu rather than by the indicator button.
		host.assertShuffledRows(screen, () -> shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on));

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		// Setting repeat from the menu keeps the SHUFFLE stored just before.
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		Menu menu = shadowOf(screen).getOptionsMenu();
		// Called directly so that the checked states are computed from the stored modes before
		// they are read.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void shareSendsTheCurrentTrack() {
		play(1);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the listening_to string filled with the current track's title.
		assertEquals(screen.getString(R.string.listening_to, titles[1]), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() throws Exception {
		contextMenu(2, R.string.audio_context_menu_track_info);
		// A progress dialog is shown first, while the lookup runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// info waits until the track info dialog shows, then gives that view.
		assertEquals(titles[2], info(R.id.title_text).getText().toString());
		assertEquals(screen.getResources().getStringArray(R.array.Audio139286_track_descriptions)[2],
				info(R.id.description_text).getText().toString());
		// A bundled track has no stream status, so the status text stays hidden.
		assertTrue(!shown(info(R.id.shoutcast_text)));
	}

	@Test
	public void addressItemsShowTheirTagsAndTheStreamsStatus() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		// asked counts the requests the local server receives, to tell whether a stream was asked
		// again.
		HttpServer server = ServiceHost.statusServer(asked);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Tags are registered under the full address, so the retriever set to song.mp3 returns
		// them.
		ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_ARTIST, "Brahms");
		ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_ALBUM, "Lieder");
		ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_YEAR, "1868");
		Audio139286_PlaylistManager.setCurrentPlaylist(new Playlist(Arrays.asList(
				new AudioItem(base + "/song.mp3", "Song", "A remote song", AudioItem.TrackType.REMOTE),
				new AudioItem(base + "/on", "Radio", "Live radio", AudioItem.TrackType.LIVE),
				new AudioItem(base + "/off", "Silent", "No status page", AudioItem.TrackType.LIVE),
				new AudioItem(base + "/gone", "Gone", "Not found", AudioItem.TrackType.LIVE))));
		// The broadcast makes the screen pick up the playlist just set; run(100) lets it rebind
		// the rows.
		screen.sendBroadcast(new Intent("com.garreren.lullaby.baby.Audio139286.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.run(100);
		try {
			contextMenu(0, R.string.audio_context_menu_track_info);
			assertEquals("Brahms", info(R.id.artist_text).getText().toString());
			assertEquals("Lieder", info(R.id.album_text).getText().toString());
			assertEquals("1868", info(R.id.year_text).getText().toString());
			closeInfo();

			contextMenu(1, R.string.audio_context_menu_track_info);
			String status = info(R.id.shoutcast_text).getText().toString();
			// The status text must hold the listener counts 5 and 7 formatted as the screen does.
			assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 5, 7)));
			assertTrue(info(R.id.title_text).getText().toString().endsWith("Moon Song"));
			closeInfo();

			// A stream without a status page still gets its dialog, and is not asked again; one
			// whose page is not found (an HTTP error) is asked again.
			for (int row = 2; row < 4; row++) {
				// Row 2 expects before + 1 at time 0 and before at time 1; row 3 expects before +
				// 1 both times.
				for (int time = 0; time < 2; time++) {
					int before = asked.get();
					contextMenu(row, R.string.audio_context_menu_track_info);
					assertEquals(row == 2 ? "Silent" : "Gone", info(R.id.title_text).getText().toString());
					assertTrue(!shown(info(R.id.shoutcast_text)));
					closeInfo();
					assertEquals(row == 2 && time == 1 ? before : before + 1, asked.get());
				}
			}
		} finally {
			// In finally, so the server's port is freed even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void timeTextBlinksWhilePaused() {
		play(0);
		click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		// Paused at time 0: after 500 ms the text is hidden, after 1000 shown, after 1500 hidden
		// again.
		host.run(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		host.run(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		host.run(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		// Once stopped, the blinking halts and the text keeps its last state, hidden, for two more
		// half-seconds.
		controller.pause().stop();
		for (int i = 0; i < 2; i++) {
			host.run(500);
			assertEquals(View.INVISIBLE, time.getVisibility());
		}
		controller.start().resume();
		// After resuming, 600 ms is enough for the text to show again.
		host.run(600);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.play);
		// While playing, the text stays shown a second later.
		host.run(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void stopBeforeTheServicesConnectReleasesThem() {
		// Stopped before any run, so the services never connected, yet both connections must still
		// be released.
		Robolectric.buildActivity(Audio139286.class).create().start().stop();
		assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
	}
}
