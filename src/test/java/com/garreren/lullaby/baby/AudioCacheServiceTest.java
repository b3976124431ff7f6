/*
 * Tests of AudioCacheService's downloads, cache, deletes and item lists, against a local
 * HttpServer on a free port. Commands go in as action intents passed straight to onStartCommand.
 * The service hands work on by starting FileDownloader, AudioCacheSaver or AudioCacheLoader; the
 * test takes each from the shadow application's queue of started services and runs it by hand.
 * Results are checked through the broadcasts the shadow application records, which await polls,
 * and through the service's status, path and cache queries.
 */
package com.garreren.lullaby.baby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.garreren.lullaby.baby.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes of the broadcast actions and of the extra keys the service uses.
     */
    private static final String A = "com.garreren.lullaby.baby.AudioCache.broadcast.";
    private static final String X = "com.garreren.lullaby.baby.extra.";
    /**
     * The bytes served for any path other than /page, and the content a finished download must
     * hold.
     */
    private static final byte[] SONG = "RIFF lullaby".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread and read by the test's, so it is volatile.
     */
    private volatile String accept;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // /page is an html page, /slow trickles its body for seconds, anything else is SONG.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // /page answers with text/html, which the download must reject.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/wav");
            try (OutputStream out = exchange.getResponseBody()) {
                // For /slow a length of 0 makes HttpServer send the body chunked, so it can
                // trickle 500 blocks of 1 KiB at 20 ms each, about 10 s.
                exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 0 : SONG.length);
                for (int i = 0; path.startsWith("/slow") && i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
                out.write(SONG);
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Only created: commands are passed to onStartCommand by the test rather than through
        // started intents.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Idles the main looper until a broadcast with this action was sent, then once more so that its
     * receivers have run (one sent from a background thread is only recorded by then); background
     * work goes on meanwhile.
     */
    private Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep each, so about 10 s before giving up.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (int j = 0; j < sent.size(); j++) {
                if (action.equals(sent.get(j).getAction())) {
                    // One more idle, so receivers of a broadcast sent from a background thread
                    // have run before the test checks.
                    shadowOf(Looper.getMainLooper()).idle();
                    return sent.get(j);
                }
            }
            // The sleep lets the download threads move on between idles.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private void send(String action, String uri) {
        // Start id 1 is passed on each command.
        cache.onStartCommand(new Intent("com.garreren.lullaby.baby.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri), 0, 1);
    }

    /** Sends DOWNLOAD for the item and starts the FileDownloader the service asked for. */
    private FileDownloader download(String uri) {
        send("DOWNLOAD", uri);
        // DOWNLOAD makes the service start FileDownloader; the test takes that intent from the
        // queue and creates and starts the downloader with it.
        return Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /** Runs the next started IntentService with its intent carried through a Parcel, as on a device. */
    private void runNext() {
        Intent started = shadowOf(app).getNextStartedService();
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader, extras of the app's own Parcelable types could not be read
        // back from the parcel.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        // Which service to run is told by the class name: a Saver, or otherwise the loader.
        if (started.getComponent().getClassName().endsWith("Saver")) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        // Delivers the broadcasts the handled intent posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Downloads the item to the end and returns its file's path. */
    private String downloaded(String uri) throws InterruptedException {
        download(uri);
        await(A + "DOWNLOADED");
        return cache.getFilePath(uri);
    }

    @Test
    public void downloadGivesDownloadingThenTheFileAndDownloaded() throws Exception {
        String uri = base + "/song.wav";
        download(uri);
        assertEquals(uri, await(A + "DOWNLOADING").getStringExtra(X + "FROM_URI"));
        Intent done = await(A + "DOWNLOADED");
        String path = cache.getFilePath(uri);
        assertEquals(path, done.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Status.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));
        // The downloader asked for any audio type.
        assertEquals("audio/*", accept);
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() throws Exception {
        String uri = base + "/song.wav";
        String path = downloaded(uri);
        send("DOWNLOAD", uri);
        assertEquals(path, await(A + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // A cached item starts no new download, and its status moves to READY.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Status.READY, cache.getStatus(uri));
    }

    @Test
    public void htmlResponseEndsInError() throws Exception {
        String uri = base + "/page.wav";
        download(uri);
        Intent error = await(A + "ERROR");
        assertEquals(Status.ERROR, cache.getStatus(uri));
        assertEquals(uri, error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        // An error leaves no file at the item's path.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        String uri = base + "/slow.wav";
        FileDownloader downloader = download(uri);
        await(A + "DOWNLOADING");
        cache.cancelDownload(uri);
        // Cancelling queues a new intent for the running downloader; it is handed to the same
        // instance with start id 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await("com.garreren.lullaby.baby.FileDownloader.broadcast.CANCELLED");
        assertEquals(Status.CANCELLED, cache.getStatus(uri));
        String path = cache.getFilePath(uri);
        // Neither the finished file nor the partial .part file may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "/song.wav";
        String path = downloaded(uri);
        send("DELETE", uri);
        assertEquals(path, await(A + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deleteEndingAfterDestroyIsStillReported() throws Exception {
        String uri = base + "/song.wav";
        String path = downloaded(uri);
        send("DELETE", uri);
        // The service is destroyed right after DELETE, yet the DELETED broadcast must still
        // arrive.
        cache.onDestroy();
        assertEquals(path, await(A + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void requestFileSavesTheFirstFileAndLoadsTheSecond() throws Exception {
        cache.requestFile("first.dat");
        // Runs the service that the first request started.
        runNext();
        String uri = base + "/song.wav";
        String path = downloaded(uri);
        cache.requestFile("second.dat");
        // Switching files saves the current items to first.dat (SAVED), then a second run loads
        // second.dat, which lacks the item.
        runNext();
        assertEquals("first.dat", await(A + "SAVED").getStringExtra(X + "FILENAME"));
        runNext();
        assertFalse(cache.hasItem(uri));

        // A new service that loads first.dat must find the item cached at the same path.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.requestFile("first.dat");
        runNext();
        assertTrue(next.isCached(uri));
        assertEquals(path, next.getFilePath(uri));
    }
}
