package com.garreren.lullaby.baby;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for a screen under Robolectric: AudioService and AudioCacheService are created
 * for real and answer the screens' bindService calls; run() hands the intents the app started to
 * them, as the system would.
 */
final class ServiceHost {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;

	ServiceHost() {
		// Every track is a minute long, prepared in 10 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		ShadowApplication host = shadowOf(app);
		Intent audioIntent = new Intent("com.garreren.lullaby.baby.audio.action.START", null, app, AudioService.class);
		host.setComponentNameAndServiceForBindServiceForIntent(audioIntent,
				new ComponentName(app, AudioService.class), audio.onBind(audioIntent));
		Intent cacheIntent = new Intent("com.garreren.lullaby.baby.AudioCache.action.START", null, app, AudioCacheService.class);
		host.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
	}

	/**
	 * Starts what the app asked to start (the services' own intents), then lets ms pass on the
	 * main thread.
	 */
	void run(long ms) {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String service = intent.getComponent().getClassName();
			if (service.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			} else if (service.equals(AudioCacheService.class.getName())) {
				cache.onStartCommand(intent, 0, 1);
			} else if (service.equals(Audio139295_PlaylistManager.class.getName())) {
				manage(intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Audio139295's playlist manager does its work here, at once; what it fetches goes to a closed
	 * port on 127.0.0.1 (PlaylistManagersTest.LocalProxy), so nothing past this machine is asked.
	 */
	private static void manage(Intent intent) {
		ProxySelector before = ProxySelector.getDefault();
		try {
			ProxySelector.setDefault(new PlaylistManagersTest.LocalProxy());
			Robolectric.buildService(Audio139295_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			ProxySelector.setDefault(before);
		}
	}

	/** Long-presses a row of the screen's list and picks its context menu's item of that title. */
	static void contextMenu(Activity screen, int row, int title) {
		assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(screen.getString(title))) {
				shadowOf(items).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no menu item " + screen.getString(title));
	}

	/**
	 * Turns shuffle on (again while the playing list keeps the order the rows read), then checks
	 * that each row reads the list's item at its index and that a tap on it plays that track.
	 */
	void assertShuffledRows(Activity screen, Runnable shuffleOn) {
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		Playlist list = audio.getPlaylist();
		String[] before = new String[rows.getChildCount()];
		for (int i = 0; i < before.length; i++) {
			before[i] = rowTitle(rows, i);
		}
		boolean same = true;
		for (int tries = 0; same && tries < 30; tries++) {
			shuffleOn.run();
			run(100);
			same = true;
			for (int i = 0; i < before.length; i++) {
				same &= list.getItem(i).title.equals(before[i]);
			}
		}
		assertFalse("shuffling never changed the order", same);
		for (int i = 0; i < before.length; i++) {
			String title = rowTitle(rows, i);
			assertEquals(list.getItem(i).title, title);
			rows.getChildAt(i).performClick();
			run(100);
			assertEquals(title, audio.getCurrentItem().title);
		}
	}

	private static String rowTitle(RecyclerView rows, int index) {
		return ((TextView) rows.getChildAt(index).findViewById(R.id.row_title)).getText().toString();
	}

	/** Lets the lookups run in the background until done. */
	void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			run(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The track info dialog's view of that id, once the dialog shows. */
	TextView info(int id) throws InterruptedException {
		await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	/**
	 * Cancels the track info dialog. Robolectric's showDialog prepares a dialog only when it
	 * creates it (Android prepares it on every show), so the screen is let create it anew.
	 */
	static void closeInfo(Activity screen) {
		ShadowDialog.getLatestDialog().cancel();
		screen.removeDialog(2);
	}

	/**
	 * A server on 127.0.0.1 for live streams: /on/7.html holds a status line (5 of 7 listeners,
	 * "Moon Song"), /gone/7.html is not found, any other page holds no status line. Each request
	 * counts in asked.
	 */
	static HttpServer statusServer(AtomicInteger asked) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			byte[] page = (path.equals("/on/7.html")
					? "<html><body>5,1,9,100,7,128,Moon Song</body></html>" : "no status").getBytes();
			exchange.sendResponseHeaders(path.equals("/gone/7.html") ? 404 : 200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		return server;
	}
}
