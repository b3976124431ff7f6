/*
 * Runs the same LOAD, EXPAND, SAVE and CANCEL checks against three playlist manager services, one
 * parameter row per manager, each giving its class and its static playlist getter, setter and
 * status reader as functional values. setUp clears that static playlist and creates the service.
 * handle then calls onHandleIntent by reflection on the test thread, so the work is done when it
 * returns. CANCEL instead goes through onStartCommand. Outcomes are read from the app's
 * broadcasts, whose action names embed the manager's name, and from the status reader. LocalProxy
 * is made the default ProxySelector for each test, so fetches made while expanding go to a closed
 * local port and can be held at a latch.
 */
package com.garreren.lullaby.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each manager's LOAD, EXPAND, SAVE and CANCEL, started with its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Extra names share one prefix for all three managers; only the action and broadcast names
	 * carry the manager's name.
	 */
	private static final String EXTRA = "com.garreren.lullaby.baby.PlaylistManager.extra.";
	private static final String FOLDER = "Audio139295/playlist_600886_617121_139295";

	/**
	 * "{0}" labels each run with the manager name from the row.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(
				row("Audio139264", Audio139264_PlaylistManager.class, Audio139264_PlaylistManager::getCurrentPlaylist,
						Audio139264_PlaylistManager::setCurrentPlaylist, Audio139264_PlaylistManager::readStatus),
				row("Audio139286", Audio139286_PlaylistManager.class, Audio139286_PlaylistManager::getCurrentPlaylist,
						Audio139286_PlaylistManager::setCurrentPlaylist, Audio139286_PlaylistManager::getStatus),
				row("Audio139295", Audio139295_PlaylistManager.class, Audio139295_PlaylistManager::getLoadedPlaylist,
						Audio139295_PlaylistManager::setLoadedPlaylist, Audio139295_PlaylistManager::readStatus));
	}

	/**
	 * The array order must match the constructor's parameter order, since the runner passes each
	 * row positionally.
	 */
	private static Object[] row(String name, Class<? extends Service> type, Supplier<Playlist> get,
			Consumer<Playlist> set, Function<ContextWrapper, PlaylistStatus> status) {
		return new Object[] { name, type, get, set, status };
	}

	private final String name;
	private final Class<? extends Service> type;
	private final Supplier<Playlist> get;
	private final Consumer<Playlist> set;
	private final Function<ContextWrapper, PlaylistStatus> status;
	private final Application app = RuntimeEnvironment.getApplication();
	private Service service;
	private LocalProxy proxy;
	/**
	 * Captured when the instance is built, before setUp replaces it, so restoreProxy puts the
	 * earlier selector back.
	 */
	private final ProxySelector defaultProxy = ProxySelector.getDefault();

	public PlaylistManagersTest(String name, Class<? extends Service> type, Supplier<Playlist> get,
			Consumer<Playlist> set, Function<ContextWrapper, PlaylistStatus> status) {
		this.name = name;
		this.type = type;
		this.get = get;
		this.set = set;
		this.status = status;
	}

	@Before
	public void setUp() throws IOException {
		proxy = new LocalProxy();
		ProxySelector.setDefault(proxy);
		// The playlist lives in static state reached through the manager's own setter, so it is
		// cleared or a previous test's list would leak in.
		set.accept(null);
		service = Robolectric.buildService(type).create().get();
	}

	@After
	public void restoreProxy() {
		ProxySelector.setDefault(defaultProxy);
	}

	private Intent intent(String action, String filename) {
		return new Intent("com.garreren.lullaby.baby." + name + ".PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private void handle(Intent intent) throws Exception {
		// getDeclaredMethod sees only methods declared on that class itself, and setAccessible
		// lets the test call it whatever its access; a failure inside arrives wrapped in
		// InvocationTargetException.
		Method m = type.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(service, intent);
	}

	/** The last broadcast of the kind, checked to carry the status extra when one is given. */
	private Intent broadcast(String kind, PlaylistStatus extraStatus) {
		// Keeps the last match, so earlier broadcasts of the same kind in the test are skipped.
		Intent found = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().equals("com.garreren.lullaby.baby." + name + ".PlaylistManager.broadcast." + kind)) {
				found = i;
			}
		}
		assertNotNull(kind, found);
		if (extraStatus != null) {
			// The status extra carries the enum constant's name as a string.
			assertEquals(extraStatus.name(), found.getStringExtra(EXTRA + "STATUS"));
		}
		return found;
	}

	/** EXPAND with the four Audio139295 arrays. */
	private Intent expandIntent() {
		// expanded.json is the file a save after expanding writes.
		return intent("EXPAND", "expanded.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio139295_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio139295_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio139295_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio139295_track_types);
	}

	private static Playlist twoTracks() {
		// Every field set here differs from what a fresh list would hold, so the round trip in
		// savedFileLoadsBackFresh proves each one is written and read back, as is current index 1
		// and the second track's remote type.
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(FOLDER, "Lullabies");
		e.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		e.description = "for the night";
		e.typeBase = "asset";
		Playlist p = e.addTracks(new String[] { "a.wav", "b.wav" }, new String[] { "A", "B" },
				new String[] { "", "" }, new String[] { "asset", "remote" }).build();
		p.setCurrentIndex(1);
		return p;
	}

	@Test
	public void savedFileLoadsBackFresh() throws Exception {
		Playlist saved = twoTracks();
		set.accept(saved);
		handle(intent("SAVE", "list.json"));
		broadcast("PLAYLIST_SAVED", null);
		// Cleared again so whatever get returns afterwards can only have come from LOAD.
		set.accept(null);

		handle(intent("LOAD", "list.json"));
		assertEquals("list.json", broadcast("PLAYLIST_LOADED", null).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.FRESH, status.apply(app));
		Playlist loaded = get.get();
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(AudioItem.TrackType.REMOTE, loaded.getItem(1).trackType);
		assertEquals(FOLDER, loaded.folder);
		assertEquals("for the night", loaded.description);
		assertEquals("asset", loaded.typeBase);
	}

	@Test
	public void missingInvalidOrOldFileIsNotLoaded() throws Exception {
		handle(intent("LOAD", "none.json"));
		broadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));

		// Mode 0 is MODE_PRIVATE; the file holds text that is not a saved playlist.
		try (OutputStream out = app.openFileOutput("bad.json", 0)) {
			out.write("not a playlist".getBytes());
		}
		handle(intent("LOAD", "bad.json"));
		broadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
		assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));

		set.accept(twoTracks());
		handle(intent("SAVE", "old.json"));
		// Sleeping 30 ms against a 10 ms limit makes the saved file older than MAX_AGE_MILLISECS
		// allows, so LOAD reports STALE.
		Thread.sleep(30);
		handle(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		broadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		assertEquals(PlaylistStatus.STALE, status.apply(app));
	}

	@Test
	public void expandsTheArraysAndSavesAfter() throws Exception {
		// A list built from the app with only a path, which EXPAND replaces with the arrays'
		// tracks.
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
		placeholder.path = FOLDER;
		set.accept(placeholder.build());
		handle(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		assertEquals(0, proxy.fetching.getCount()); // the playlist entry was fetched, and left out
		// The expanded list is identified by its folder in PLAYLIST_ID.
		assertEquals(FOLDER, broadcast("PLAYLIST_EXPANDED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = get.get();
		// The playlist entry yields no tracks because its fetch cannot connect, so only the two
		// other entries remain.
		assertEquals(2, expanded.size());
		assertEquals("rock_a_bye_baby.wav", expanded.getUri(0));
		assertEquals("golden_slumbers.wav", expanded.getUri(1));
		assertEquals(FOLDER, expanded.folder);
		broadcast("PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		assertTrue(new File(app.getFilesDir(), "expanded.json").isFile());
	}

	@Test
	public void savingWithoutPlaylistIsAnError() throws Exception {
		// No playlist was set since setUp cleared it, so SAVE has nothing to write.
		handle(intent("SAVE", "list.json"));
		broadcast("ERROR", PlaylistStatus.ERROR_SAVING);
		assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app));
	}

	@Test
	public void cancelEndsLoadAndExpand() throws Exception {
		set.accept(twoTracks());
		// Saved first so the LOAD at the end has a file it could otherwise read.
		handle(intent("SAVE", "list.json"));
		// Expanding runs on its own thread because its fetch will block in the proxy while this
		// thread sends CANCEL.
		Thread expand = new Thread(() -> {
			try {
				handle(expandIntent());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Set before the thread starts, so the very first select waits for release.
		proxy.hold = true;
		expand.start();
		// Returns once select is entered, meaning the expansion is in the middle of its fetch.
		assertTrue(proxy.fetching.await(5, TimeUnit.SECONDS));
		// Sent through onStartCommand, the path a real cancel takes while the handler is busy.
		service.onStartCommand(intent("CANCEL", null), 0, 1);
		proxy.release.countDown();
		// A bounded join: if the expansion hangs, the broadcast check below fails instead of
		// blocking the run.
		expand.join(5000);
		broadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));

		// The same CANCEL also ends this later LOAD, so a cancel stays in force after ending the
		// expand.
		handle(intent("LOAD", "list.json"));
		broadcast("ERROR", PlaylistStatus.CANCELLED_LOADING);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
	}

	@Test
	public void cancelBeforeAnyExpandEndsTheNextExpand() throws Exception {
		set.accept(twoTracks());
		// Cancelling with no work running still makes the next EXPAND end cancelled.
		service.onStartCommand(intent("CANCEL", null), 0, 1);
		handle(expandIntent());
		broadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
	}

	/**
	 * Sends every fetch to a closed port on 127.0.0.1, so no test reaches past this machine; when
	 * holding, a fetch first waits for release.
	 */
	static final class LocalProxy extends ProxySelector {
		/**
		 * Each latch starts at one: fetching opens on the first select, release when the test
		 * opens it.
		 */
		final CountDownLatch fetching = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		volatile boolean hold;
		private final int closedPort;

		LocalProxy() throws IOException {
			// Binding port 0 on loopback takes a free port; the socket closes on leaving the
			// block, so nothing listens there and connections are refused.
			try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				closedPort = s.getLocalPort();
			}
		}

		@Override
		public List<Proxy> select(URI uri) {
			// Every select counts down, but only the first changes the count, from 1 to 0.
			fetching.countDown();
			try {
				if (hold) {
					// Waits at most five seconds, then returns the proxy even if never released.
					release.await(5, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await cleared when it threw.
				Thread.currentThread().interrupt();
			}
			// Routes the request through an HTTP proxy at the closed port, so the connection fails
			// on this machine.
			return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
		}

		/**
		 * Failed connections are ignored; the caller sees its own IOException.
		 */
		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
		}
	}
}
