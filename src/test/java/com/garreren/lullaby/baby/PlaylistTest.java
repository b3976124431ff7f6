/*
 * Checks Playlist and AudioItem directly: expanding playlist entries over http from a loopback
 * HttpServer, the resource test for expandable arrays, the repeat rules of next and previous,
 * shuffle, list comparison, and parceling. list builds a list whose uris, titles and descriptions
 * are the same strings, all of asset type, so comparisons rest only on those strings. A server,
 * when a test starts one, is stopped after that test.
 */
package com.garreren.lullaby.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list rules the screens and the service rest on, and expanding over http. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			// A delay of 0 stops at once without waiting for open exchanges.
			server.stop(0);
		}
	}

	private static Playlist list(String... uris) {
		String[] types = new String[uris.length];
		Arrays.fill(types, "asset");
		return new Playlist.PlaylistExpander("folder", "name").addTracks(uris, uris, uris, types).build();
	}

	private void serve(String path, String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, so non-ASCII bodies are framed correctly.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	@Test
	public void expandingPutsTheServedTracksInThePlaylistEntrysPlace() throws Exception {
		// Port 0 on loopback picks a free port, read back below to build the base URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The relative path is resolved against the playlist's URL and takes its title from
		// EXTINF; the absolute URL has no EXTINF and is titled by its file name.
		serve("/more.m3u", "#EXTM3U\n#EXTINF:95,Lavender's Blue\nsongs/lavender_blue.mp3\n\nhttp://127.0.0.1:1/x/sleep.ogg\n");
		// The entries are listed out of order; the asserts below show they are placed by number,
		// File1 before File2.
		serve("/more.pls", "[playlist]\nFile2=two.mp3\nTitle1=Dream\nFile1=dream.mp3\nNumberOfEntries=2\n");
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();

		Playlist p = new Playlist.PlaylistExpander("folder", "name").addTracks(
				new String[] { "a.wav", base + "/more.m3u", base + "/gone.m3u", base + "/more.pls" },
				new String[] { "A", "More", "Gone", "Pls" }, new String[] { "", "from the net", "", "" },
				new String[] { "asset", "playlist", "playlist", "playlist" }).build();

		// 5 = a.wav + two tracks from more.m3u + none from gone.m3u, which answers 404 + two from
		// more.pls.
		assertEquals(5, p.size());
		assertEquals("a.wav", p.getUri(0));
		AudioItem lavender = p.getItem(1);
		assertEquals(base + "/songs/lavender_blue.mp3", lavender.uri);
		assertEquals("Lavender's Blue", lavender.title);
		// Expanded tracks take the description of the entry they replace.
		assertEquals("from the net", lavender.description);
		assertEquals(AudioItem.TrackType.REMOTE, lavender.trackType);
		assertEquals("sleep.ogg", p.getItem(2).title);
		assertEquals(base + "/dream.mp3", p.getUri(3));
		assertEquals("Dream", p.getItem(3).title);
		assertEquals(base + "/two.mp3", p.getUri(4));
	}

	@Test
	public void onlyAPlaylistEntryMakesTheArraysExpandable() {
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
				R.array.Audio139295_track_types, R.array.Audio139295_track_files));
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
				R.array.Audio139286_track_types, R.array.Audio139286_track_files));
	}

	@Test
	public void nextAndPreviousHonourRepeat() {
		Playlist p = list("a", "b", "c");
		p.setCurrentIndex(2);
		// With repeat off, a MANUAL next from the last track leaves no current track (-1), and
		// previous from there goes to 0.
		p.next(Playlist.AdvanceType.MANUAL);
		assertEquals(-1, p.getCurrentIndex());
		p.previous();
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps the track on an AUTOMATIC advance but a MANUAL next still moves on.
		p.next(Playlist.AdvanceType.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.next(Playlist.AdvanceType.MANUAL);
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: 2 to 0 on next, 0 back to 2 on previous.
		p.next(Playlist.AdvanceType.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shufflingKeepsTheCurrentTrackAndTheContents() {
		Playlist p = list("a", "b", "c", "d", "e", "f");
		p.setCurrentIndex(3);
		AudioItem current = p.getCurrentItem();
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffle();
		assertSame(current, p.getCurrentItem());
		assertTrue(p.sameAs(list("a", "b", "c", "d", "e", "f")));

		p.setCurrentIndex(5);
		// Wrapping past the end with shuffle on starts again at 0 with the same six tracks.
		p.next(Playlist.AdvanceType.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.sameAs(list("a", "b", "c", "d", "e", "f")));
	}

	@Test
	public void comparingLists() {
		Playlist abc = list("a", "b", "c");
		// sameAs ignores order but counts duplicates, so a,a,b differs from a,b,b; hasSameOrder
		// also compares positions.
		assertTrue(abc.sameAs(list("c", "b", "a")));
		assertFalse(abc.hasSameOrder(list("c", "b", "a")));
		assertTrue(abc.hasSameOrder(list("a", "b", "c")));
		assertFalse(abc.sameAs(list("a", "b", "b")));
		assertFalse(list("a", "a", "b").sameAs(list("a", "b", "b")));
		// matches holds for the list itself but not for a separately built list of the same
		// tracks.
		assertTrue(abc.matches(abc));
		assertFalse(abc.matches(list("a", "b", "c")));
	}

	@Test
	public void itemsCrossAParcelWhole() {
		AudioItem item = new AudioItem("http://x/y.mp3", "Y", "why", AudioItem.TrackType.LIVE);
		item.year = "1999";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The parcel must be rewound to position 0 before reading back what was written.
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(back.sameAs(item));
		assertEquals("why", back.description);
		assertEquals("1999", back.year);
		assertTrue(back.trackType.isLiveStream());
	}
}
